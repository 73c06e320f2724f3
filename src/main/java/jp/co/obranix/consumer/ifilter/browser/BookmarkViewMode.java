package jp.co.obranix.consumer.ifilter.browser;

/**
 * bookmark view mode.
 */
enum BookmarkViewMode {

    /**
     * ブックマーク無し.
     */
    NONE,

    /**
     * ブックマークGrid リスト表示.
     */
    GRID,

    /**
     * ブックマークList リスト表示.
     */
    LIST
}
