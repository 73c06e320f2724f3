package settings;

import jp.co.obranix.consumer.ifilter.custom_settings.tablet.MainPreference;

/**
 * The app's own settings screen opened over the system settings app on the special Nfp models.
 */
public class NfpSettingsActivity extends MainPreference {
}
