/*
 * Builds the offered search engines by pairing each name with the label at the same index in two
 * resource arrays.
 */
package jp.co.obranix.consumer.ifilter.browser.search;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

import jp.co.obranix.business.ifilter.gpr.R;

/**
 * The search engines the browser offers, from the resource arrays search_engines (names) and
 * search_engine_labels.
 */
public class SearchEngines {

    public static List<SearchEngineInfo> getSearchEngineInfos(Context context) {
        Resources res = context.getResources();
        String[] names = res.getStringArray(R.array.search_engines);
        String[] labels = res.getStringArray(R.array.search_engine_labels);
        List<SearchEngineInfo> infos = new ArrayList<SearchEngineInfo>();
        // The arrays are parallel: labels needs at least as many entries as names, or labels[i]
        // throws; extra labels are ignored.
        for (int i = 0; i < names.length; i++) {
            infos.add(new SearchEngineInfo(names[i], labels[i]));
        }
        return infos;
    }
}
