package compat;

import java.lang.reflect.Field;

public final class ViewCompat {
    /** A view field looked up by reflection; null until one is looked up. */
    public static Field reflectedField;

    private ViewCompat() {
    }
}
