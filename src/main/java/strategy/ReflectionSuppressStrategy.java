package strategy;

/**
 * The default SuppressStrategy, used with the reflection-based SuppressingThrowableHelper.
 */
public class ReflectionSuppressStrategy implements SuppressStrategy {}
