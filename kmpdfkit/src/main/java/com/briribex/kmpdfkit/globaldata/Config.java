/*
 * Holds process-wide static settings and state: the read mode, feature switches, screen size and
 * density, and the author name for annotations. init(Context) must run first, because
 * getScreenWidth and getScreenHeight use the stored context; init fills SCREEN_WIDTH,
 * SCREEN_HEIGHT and DENSITY and then loads or seeds the author. The author is persisted through
 * KMSharedpreferenceUtil under "userName" and mirrored in the static author field. After destroy()
 * clears the context, getAuthor returns null and setAuthor updates only the field.
 */
package com.briribex.kmpdfkit.globaldata;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.view.WindowManager;

import com.briribex.kmpdfkit.R;
import com.briribex.kmpdfkit.utlis.KMSharedpreferenceUtil;

public class Config {

    public enum ReadMode {
        READ_MODE_DAY, READ_MODE_NIGHT, READ_MODE_SOFT, USER_DEFINED
    }

    /**
     * These int constants match the first three ReadMode values; the current mode itself is stored
     * as the enum in READ_MODE.
     */
    public static final int READ_MODE_DAY = 0x00;
    public static final int READ_MODE_NIGHT = 0x01;
    public static final int READ_MODE_SOFT = 0x02;

    /**
     * A mutable static, so one change applies to every document the process shows.
     */
    public static ReadMode READ_MODE = ReadMode.READ_MODE_DAY;

    /*绘制注释开关*/
    public static boolean DEAW_ANNOT = true;

    /*长按文档资源id*/
    public static int contextMenuResId = R.layout.km_optionitem_layout_menu_item;

    public enum PDFViewMode {
        HORIZONTAL_SINGLE_PAGE,//自适应页面宽度，单页模式
        VERTICAL_SINGLE_PAGE,//自适应页面高度，单页模式
        VERTICAL_SINGLE_PAGE_CONTINUES//自适应页面宽度，继续模式
    }

    /*是否使用裁剪模式*/
    public static boolean cropMode = false;

    public static int SCREEN_WIDTH;
    public static int SCREEN_HEIGHT;
    public static float DENSITY;
    public static boolean hasSdcard = true;

    /** 是否自适应屏幕展示 */
    public static boolean isDocuemntFitScreen = true;
    /* mVivew可视范围*/
    public static int usingViewCount = 5;
    /* 是否显示调试信息*/
    public static boolean DEBUG_ENABLE = true;
    /* 是否开启绘制显示链接框功能*/
    public static boolean enableDrawLink = true;
    public static String takePhoto_tampPicPath = "";

    public static final String KIT_NAME = "KMPDFKit";

    public static final int annot_default_width = 100;
    public static final int annot_default_height = 100;

    public static int annotViewFrameLineColor = Color.parseColor("#FF0071EE");

    /**
     * Kept in a static field until destroy() clears it, so the Context passed to init stays
     * referenced for that whole time.
     */
    private static Context mContext;

    public static String author = "";

    public static void init(Context context) {
        mContext = context;
        SCREEN_WIDTH = getScreenWidth();
        SCREEN_HEIGHT = getScreenHeight();
        DENSITY = context.getResources().getDisplayMetrics().density;

        // If the stored name is null or empty, "admin" is used and written back so the next init
        // finds it; otherwise the stored name is copied into author. Storage is read twice on the
        // found path.
        if (getAuthor() != null && !"".equals(getAuthor())) {
            author = getAuthor();
        } else {
            author = "admin";
            setAuthor(author);
        }
    }

    // 用户名称
    public static String getAuthor() {
        // Returns null before init or after destroy instead of touching storage.
        if (null == mContext) return null;
        return KMSharedpreferenceUtil.getStringData(mContext, "userName");
    }

    public static void setAuthor(String authorName) {
        // The field is updated before the context check, so the in-memory name changes even when
        // it cannot be persisted.
        author = authorName;
        if (null == mContext) return;
        KMSharedpreferenceUtil.setStringData(mContext, "userName", authorName);
    }

    public static boolean isAllowLongPressToShowContextMenu = true;     // 是否允许长按显示上下文菜单

    // 长按是否允许选择文字
    public static boolean isAllowLongPressToShowSelectText = true;

    /*是否使用在此签字模式*/
    public static boolean isSignHere = false;

    public static boolean isEnableTTS = false;             // 是否允许使用TTS


    public static void destroy() {
        mContext = null;
    }

    /*获取设备显示屏宽度*/
    public static int getScreenWidth() {
        // Requires init to have stored a context; with a null mContext this throws
        // NullPointerException.
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getWidth();
    }

    /**
     * 获取设备显示屏高度
     */
    public static int getScreenHeight() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getHeight();
    }

    /**
     * 判断设备是否可以使用内外置存储设备
     */
    public static boolean hasSdcard() {
        // Rewrites the cached hasSdcard field on every call; it is true only when the state equals
        // MEDIA_MOUNTED.
        hasSdcard = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        return hasSdcard;
    }

}
