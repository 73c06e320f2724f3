package settings;

import jp.co.obranix.consumer.ifilter.custom_settings.tablet.MainPreference;

/**
 * The app's own settings screen that the watcher opens over the system settings app on Nfp builds.
 */
public class SettingsActivity extends MainPreference {
}
