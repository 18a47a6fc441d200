/*
 * Reads go straight to the "settings" preferences file, with false or null as defaults, while
 * writes go through one shared Editor and reach the file only when save() commits them.
 */
package com.renvolia.framework.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's settings, kept in SharedPreferences; set() changes are kept by save().
 */
public class Settings {

    private final SharedPreferences preferences;
    private final SharedPreferences.Editor editor;

    public Settings(Context context) {
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // One Editor serves every set call, so changes pile up until save and reads before then do
        // not see them.
        editor = preferences.edit();
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    public void set(String key, boolean value) {
        editor.putBoolean(key, value);
    }

    public void set(String key, String value) {
        editor.putString(key, value);
    }

    public void save() {
        // commit writes synchronously on the calling thread.
        editor.commit();
    }
}
