package app.util;

/**
 * Argument checks for the app's helpers.
 */
public final class NullChecks {
    private NullChecks() {}

    /**
     * Throws NullPointerException with the given message when the object is null.
     */
    public static void checkNotNull(Object object, String message) {
        if (object == null) {
            throw new NullPointerException(message);
        }
    }
}
