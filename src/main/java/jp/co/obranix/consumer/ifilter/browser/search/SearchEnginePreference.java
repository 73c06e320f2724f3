package jp.co.obranix.consumer.ifilter.browser.search;

import android.content.Context;
import androidx.preference.ListPreference;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * A list preference whose choices are the search engines from SearchEngines, with each engine's
 * name as the stored value and its label as the shown entry. It sits on the browser settings
 * screen (key search_engine); the browser searches typed words with the chosen engine.
 */
public class SearchEnginePreference extends ListPreference {

    private static final String TAG = "SearchEnginePreference";

    public SearchEnginePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        List<CharSequence> names = new ArrayList<CharSequence>();
        List<CharSequence> labels = new ArrayList<CharSequence>();
        for (SearchEngineInfo searchEngines : SearchEngines.getSearchEngineInfos(context)) {
            names.add(searchEngines.getName());
            labels.add(searchEngines.getLabel());
        }

        // Both arrays come from the same loop, so index i of values and labels refers to the same
        // engine.
        setEntryValues(names.toArray(new CharSequence[names.size()]));
        setEntries(labels.toArray(new CharSequence[labels.size()]));
    }
}
