/*
 * Hosts the browser settings fragment and opens nested preference screens by swapping them into
 * the same container and pushing each onto the back stack. The action bar title tracks the visible
 * screen: it is set from the tapped preference, saved and restored across recreation, and in the
 * Standard edition reset to the top-level title when the back stack empties.
 */
package jp.co.obranix.consumer.ifilter.preference;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import jp.co.obranix.business.ifilter.gpr.R;

import variant.BuildVariant;

public class BrowserPreferencesActivity
    extends WrapPreferenceActivity
    implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback
{
    /**
     * Bundle key under which the current title survives activity recreation.
     */
    private final String titleKey="browser_preferences_activity_title";

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        // Builds the child screen through the fragment factory from the class name in the
        // preference's fragment attribute.
        Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), pref.getFragment());

        // PreferenceFragment から fragment を呼び出す際に必要
        fragment.setArguments(pref.getExtras());
        // Makes the calling screen the child's target, so the child can send results back to it.
        fragment.setTargetFragment(caller, 0);

        getSupportFragmentManager().beginTransaction()
            .replace(R.id.settings, fragment)
            .addToBackStack(null)
            .commit();
        setTitle(pref.getTitle());

        // Returning true tells the preference library that navigation was handled here.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences_layout);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.settings, new BrowserSettingsFragment()).commit();
        } else {
            // Recreation resets the title to the activity label, so the saved child title is put
            // back.
            setTitle(savedInstanceState.getCharSequence(titleKey));
        }

        if (BuildVariant.isStandardEdition()) {
            // バックスタックが変化したときのリスナ
            getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    // A count of zero means the root screen is showing again.
                    if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                      setTitle(R.string.menu_browser_preferences);
                    }
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putCharSequence(titleKey, getTitle());
    }
}
