package app.device;

/**
 * The four settings stores, one per file, loaded when this class is first used (after the
 * application has set AppState.appContext). Every caller reaches a store through these fields, so
 * a key written in one place is read from the same object everywhere.
 */
public final class SettingsStore {
    public static final CommonSettings commonStore = new CommonSettings();
    public static final FilterSettings filterStore = new FilterSettings();
    public static final BookmarkSettings bookmark = new BookmarkSettings();
    public static final ExceptAuthoritySettings exceptStore = new ExceptAuthoritySettings();
}
