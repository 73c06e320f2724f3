package jp.co.obranix.consumer.ifilter.browser.search;

/**
 * One search engine: the name stored in the preference and the label shown for it.
 */
public class SearchEngineInfo {
    private final String mName;
    private final String mLabel;

    SearchEngineInfo(String name, String label) {
        mName = name;
        mLabel = label;
    }

    public String getName() {
        return mName;
    }

    public String getLabel() {
        return mLabel;
    }
}
