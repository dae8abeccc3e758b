package com.briribex.kmpdfkit.utlis;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class KMTimeUtil {

    /**
     * The current local time as yyyyMMddHHmmss, e.g. "20240131235959".
     */
    public static String getCurrentTimeString() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }
}
