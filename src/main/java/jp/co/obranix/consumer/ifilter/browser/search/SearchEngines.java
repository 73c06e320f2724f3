package jp.co.obranix.consumer.ifilter.browser.search;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.obranix.business.ifilter.gpr.R;

/**
 * The search engines the browser offers, from the resource arrays search_engines (names),
 * search_engine_labels and search_engine_urls (search URL templates, the query as %s).
 */
public class SearchEngines {

    public static List<SearchEngineInfo> getSearchEngineInfos(Context context) {
        Resources res = context.getResources();
        String[] names = res.getStringArray(R.array.search_engines);
        String[] labels = res.getStringArray(R.array.search_engine_labels);
        List<SearchEngineInfo> infos = new ArrayList<SearchEngineInfo>();
        for (int i = 0; i < names.length; i++) {
            infos.add(new SearchEngineInfo(names[i], labels[i]));
        }
        return infos;
    }

    /** The search URL of the engine stored under name (the first, Google, when unknown) for query. */
    public static String getSearchUrl(Context context, String name, String query) {
        Resources res = context.getResources();
        int index = Math.max(0, Arrays.asList(res.getStringArray(R.array.search_engines)).indexOf(name));
        return String.format(res.getStringArray(R.array.search_engine_urls)[index], Uri.encode(query));
    }
}
