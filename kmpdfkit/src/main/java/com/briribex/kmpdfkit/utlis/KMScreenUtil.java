package com.briribex.kmpdfkit.utlis;

import android.content.Context;
import android.content.res.Resources;

/**
 * dp, px and sp conversions.
 */
public class KMScreenUtil {

    /**
     * Uses the system display metrics, so it works in static initializers before any Context exists.
     */
    public static float dp2px(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static float dp2px(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float px2sp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }
}
