package app.device;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Typed key/value store kept in one private file. Every value is held as a string, so getInt and
 * getLong read what putString wrote; an absent or unparsable value gives the default, and
 * getString gives "" for an absent key. Changes reach the file only on commit.
 */
public class SettingsFile {
    private final String fileName;
    private final Properties values = new Properties();

    protected SettingsFile(String fileName) {
        this.fileName = fileName;
        try (FileInputStream in = new FileInputStream(getFile())) {
            values.load(in);
        } catch (IOException e) {
            // no file yet: the store starts empty
        }
        initCryption();
    }

    private File getFile() {
        return new File(AppState.appContext.getFilesDir(), fileName);
    }

    /** Called once the file is loaded; subclasses read their keys from here on. */
    public void initCryption() {
    }

    public String getString(String key) {
        return values.getProperty(key, "");
    }

    public String getValue(String key) {
        return getString(key);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int def) {
        try {
            return Integer.parseInt(values.getProperty(key));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public int getIntOrDefault(String key, int def) {
        return getInt(key, def);
    }

    public long getLong(String key) {
        return getLong(key, 0);
    }

    public long getLong(String key, long def) {
        try {
            return Long.parseLong(values.getProperty(key));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public void putString(String key, String value) {
        values.setProperty(key, value);
    }

    public void putInt(String key, int value) {
        putString(key, String.valueOf(value));
    }

    public void putLong(String key, long value) {
        putString(key, String.valueOf(value));
    }

    public void clear() {
        values.clear();
    }

    public void commit() {
        try (FileOutputStream out = new FileOutputStream(getFile())) {
            values.store(out, null);
        } catch (IOException e) {
            Log.e("SettingsFile", "commit " + fileName, e);
        }
    }
}
