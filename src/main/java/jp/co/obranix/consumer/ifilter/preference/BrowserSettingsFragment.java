package jp.co.obranix.consumer.ifilter.preference;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import jp.co.obranix.business.ifilter.gpr.R;

/**
 * Root of the browser settings: the home page (its button takes the page the browser passed as
 * "currentPage") and the client certificates screen.
 */
public class BrowserSettingsFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.browser_preferences, rootKey);
        ((HomepagePreference) findPreference("homepage"))
                .setHomepage(getActivity().getIntent().getStringExtra("currentPage"));
    }
}
