/*
 * Holds only an empty static init, so calling it does nothing.
 */
package jp.co.obranix.consumer.ifilter.util;

public abstract class Helpers {

    public static void init() {}
}
