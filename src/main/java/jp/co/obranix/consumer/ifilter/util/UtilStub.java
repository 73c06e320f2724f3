/*
 * Empty abstract class with no members or behaviour.
 */
package jp.co.obranix.consumer.ifilter.util;

public abstract class UtilStub {
}
