/*
 * Empty abstract class; it adds no state or behavior to subclasses.
 */
package jp.co.obranix.consumer.ifilter.util;

public abstract class AbstractSupportStub {}
