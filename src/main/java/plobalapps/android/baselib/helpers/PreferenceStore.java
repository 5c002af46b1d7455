/*
 * Opens the named SharedPreferences file in private mode once, then reads and writes string and
 * boolean values in it. Reads return the given default when the key is absent.
 */
package plobalapps.android.baselib.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's shared preferences, stored under the package name.
 */
public class PreferenceStore {
    private final SharedPreferences preferences;

    public PreferenceStore(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a read right after
        // it already sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }
}
