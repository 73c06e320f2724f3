/*
 * Inherits the whole splash flow unchanged, adding no behaviour of its own.
 */
package jp.co.obranix.consumer.ifilter.browser;

public final class SplashBrowsableActivity extends SplashActivity {
	
}
