package strategy;

/**
 * Strategy returned by SuppressingThrowableHelper.createStrategy().
 */
public interface SuppressStrategy {}
