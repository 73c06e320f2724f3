/*
 * Declares an empty abstract base type with no fields or methods.
 */
package jp.co.obranix.consumer.ifilter.browser.search;

public abstract class BaseSearchHelper {
}
