package core;

/**
 * Marker parameter type of constructors that ignore it; callers pass null.
 */
public final class ContextHolder {
    private ContextHolder() {}
}
