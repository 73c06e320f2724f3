package component;

/**
 * Marks a component type.
 */
public interface ComponentMarker {}
