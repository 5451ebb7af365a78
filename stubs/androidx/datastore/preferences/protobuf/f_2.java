package androidx.datastore.preferences.protobuf;

/**
 * Stand-in for another maker's cast helper: the flush in ViewTask type 4 hands it an item of a
 * type it cannot take, so it always throws.
 */
public final class f_2 {
    private f_2() {
    }

    public static void i(Object item) {
        throw new ClassCastException(item == null ? "null" : item.getClass().getName());
    }
}
