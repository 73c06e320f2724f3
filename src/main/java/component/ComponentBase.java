package component;

/**
 * Base class of components.
 */
public abstract class ComponentBase {}
