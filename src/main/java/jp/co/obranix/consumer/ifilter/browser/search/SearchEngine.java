package jp.co.obranix.consumer.ifilter.browser.search;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

/**
 * Base interface for search engines.
 */
public interface SearchEngine {

    /**
     * Google search engine name.
     */
    static final String GOOGLE = "google";

    /**
     * Returns the search engine's name.
     */
    String getName();


    /**
     * Returns the search engine's label.
     */
    CharSequence getLabel();


    /**
     * Returns whether the search engine supports search suggestions.
     */
    boolean supportsSuggestions();

    /**
     * Performs a search.
     */
    void startSearch(Context context, String query, Bundle appData, String extraData);

    /**
     * Gets a list of suggestions for a given query.
     *
     * @param context The context to use during the query.
     * @param query   The user's query.
     * @return A cursor pointing to a list of suggested terms for the query.
     */
    Cursor getSuggestions(Context context, String query);

    /**
     * Gets the query string for the engine.
     *
     * @param query The user's query.
     */
    String getQuery(String query);

}
