package maps;

import java.util.LinkedHashMap;
import java.util.Map;

import tuples.KeyValue;

public final class MapBuilderKt {
    private MapBuilderKt() {
    }

    /**
     * The map keeps the pairs' order. A later pair with the same key replaces the earlier value.
     */
    public static Map buildMap(KeyValue[] pairs) {
        Map map = new LinkedHashMap<>(pairs.length);
        for (KeyValue pair : pairs) {
            map.put(pair.key, pair.value);
        }
        return map;
    }
}
