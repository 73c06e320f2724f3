/*
 * Static guards that throw NullPointerException with a message naming the parameter or expression,
 * plus an equality test that tolerates null on either side.
 */
package lang;

/**
 * Null and equality checks in the form of Kotlin's Intrinsics.
 */
public class Checks {
    public static void checkNotNull(Object value) {
        if (value == null) throw new NullPointerException();
    }

    public static void checkNotNullParam(Object value, String name) {
        // Delegates, so both spellings throw the same message for the same name.
        checkNotNullParameter(value, name);
    }

    public static void checkNotNullParameter(Object value, String name) {
        if (value == null) throw new NullPointerException("Parameter specified as non-null is null: " + name);
    }

    public static void checkNotNullExpressionValue(Object value, String expression) {
        if (value == null) throw new NullPointerException(expression + " must not be null");
    }

    public static boolean areEqual(Object first, Object second) {
        // Two nulls are equal, and a null first argument never calls equals, so areEqual(null,
        // "x") returns false instead of throwing.
        return first == null ? second == null : first.equals(second);
    }
}
