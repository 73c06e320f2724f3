package jp.co.obranix.consumer.ifilter.browser;

/**
 * ブックマークデータ.
 */
public class BookmarkData {

    /**
     * url.
     */
    private final String mUrl;

    /**
     * title.
     */
    private final String mTitle;

    /**
     * index（ブックマークの並び順）.
     */
    private final int mIndex;

    /**
     * constructor.
     *
     * @param url   url
     * @param title title
     * @param index index（ブックマークの並び順）
     */
    public BookmarkData(final String url, final String title, final int index) {
        // Values are kept as passed; null url or title is not rejected here.
        this.mUrl = url;
        this.mTitle = title;
        this.mIndex = index;
    }

    /**
     * index（ブックマークの並び順）.
     *
     * @return index（ブックマークの並び順）
     */
    public int getIndex() { return this.mIndex; }

    /**
     * title.
     *
     * @return title
     */
    public String getTitle() {
        // May be null if null was passed to the constructor.
        return this.mTitle;
    }

    /**
     * url.
     *
     * @return url
     */
    public String getUrl() {
        // May be null if null was passed to the constructor.
        return this.mUrl;
    }

}
