package jp.co.obranix.consumer.ifilter.browser;

import jp.co.obranix.consumer.ifilter.preference.WrapPreferenceActivity;

/**
 * Base activity of the browser screens: the same clipboard, secure-window, reference-count and
 * reset-event handling as the settings screens.
 */
public class WrapActivity extends WrapPreferenceActivity {
}
