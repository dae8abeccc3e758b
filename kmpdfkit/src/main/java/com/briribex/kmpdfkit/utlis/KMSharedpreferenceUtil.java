package com.briribex.kmpdfkit.utlis;

import android.content.Context;

import com.briribex.kmpdfkit.globaldata.Config;

/**
 * String values in the kit's private SharedPreferences file.
 */
public class KMSharedpreferenceUtil {

    /**
     * Returns "" when the key was never set.
     */
    public static String getStringData(Context context, String key) {
        return context.getSharedPreferences(Config.KIT_NAME, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void setStringData(Context context, String key, String value) {
        context.getSharedPreferences(Config.KIT_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
