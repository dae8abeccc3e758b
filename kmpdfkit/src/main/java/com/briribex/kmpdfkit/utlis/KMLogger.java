package com.briribex.kmpdfkit.utlis;

import android.util.Log;

import com.briribex.kmpdfkit.globaldata.Config;

/**
 * Log wrapper that is silent unless Config.DEBUG_ENABLE is set.
 */
public class KMLogger {

    public static void e(String tag, String msg) {
        if (Config.DEBUG_ENABLE) Log.e(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        if (Config.DEBUG_ENABLE) Log.d(tag, String.valueOf(msg));
    }
}
