/*
 * Holds one process-wide PreferencesManager built from the application context;
 * getPreferencesManagerInstance returns null until init has run.
 */
package com.tm.datamanager;

import android.content.Context;

import com.tm.datamanager.preferencesmanager.PreferencesManager;

public class DataManager {

    private static PreferencesManager preferencesManager;

    public static void init(Context context) {
        preferencesManager = new PreferencesManager(context.getApplicationContext());
    }

    public static PreferencesManager getPreferencesManagerInstance() {
        return preferencesManager;
    }
}
