/*
 * Reads and writes int values in a private SharedPreferences file named DATAMANAGER. A key that
 * was never saved reads as 0, and setValue writes with commit, so the value is on disk before it
 * returns.
 */
package com.tm.datamanager.preferencesmanager;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesManager {

    private static final String PREFERENCES_NAME = "DATAMANAGER";
    private SharedPreferences preferences;

    public PreferencesManager(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public int getIntValue(String key) {
        return preferences.getInt(key, 0);
    }

    public void setValue(int value, String key) {
        preferences.edit().putInt(key, value).commit();
    }
}
