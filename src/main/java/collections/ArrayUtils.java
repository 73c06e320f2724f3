package collections;

/**
 * Array helpers.
 */
public final class ArrayUtils {
    private ArrayUtils() {}

    /**
     * The first element, or null for an empty array.
     */
    public static Object first(Object[] array) {
        return array.length == 0 ? null : array[0];
    }
}
