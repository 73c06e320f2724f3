/*
 * Defines the key names for the settings file "bookmark_settings.dat", each starting with "soho_"
 * when BuildVariant.isBusinessEdition() is true and "ars3_" otherwise; formatting
 * bookmarkDataKeyFormat with 7 gives "ars3_bookmark_data_007".
 */
package app.device;

import variant.BuildVariant;

public class BookmarkSettings extends SettingsFile {

    private static final String PREFIX = BuildVariant.isBusinessEdition() ? "soho_" : "ars3_";

    public static final String bookmarkVersionKey = PREFIX + "bookmark_version_m";
    public static final String bookmarkKeyPrefix = PREFIX + "bookmark_";
    public static final String bookmarkCountKey = PREFIX + "bookmark_count";
    public static final String bookmarkDataKeyFormat = PREFIX + "bookmark_data_%03d";

    BookmarkSettings() {
        super("bookmark_settings.dat");
    }

}
