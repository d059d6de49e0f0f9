package com.fenvidex.businesscardreader;

import android.content.Context;
import android.preference.PreferenceManager;

/** The settings screen's values, in the default shared preferences. */
public class PreferenceUtils {
    public static void setBooleanFlag(Context context, String key, boolean value) {
        // commit writes synchronously, so the flag is stored when this returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
    }

    /** The chosen recognition languages as ListPreferenceMultiSelect stores them. */
    public static String getRecognitionLanguages(Context context, String key) {
        // With nothing saved, "English" is the only chosen language.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "English");
    }
}
