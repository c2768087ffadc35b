/*
 * Keeps one lazily made wrapper over the private "SHARED_PREFERENCES_FILE" preferences, the same
 * file the crash handler writes. Only the Context of the first caller is used; later calls get
 * that same instance back.
 */
package com.lansario.pref;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
    /**
     * Singleton Pattern
     */
    private static AppPreferences sInstance;

    public static AppPreferences getInstance(Context aContext) {
        if (sInstance == null) {
            sInstance = new AppPreferences(aContext);
        }
        return sInstance;
    }

    private SharedPreferences mPreferences;

    private AppPreferences(Context aContext) {
        mPreferences = aContext.getSharedPreferences("SHARED_PREFERENCES_FILE", Context.MODE_PRIVATE);
    }
}
