/*
 * Holds what a PDF push button does when pressed: its action type, a target page for jumps, a URL
 * for links, and a named navigation action. A new instance defaults to BUTTON_ERROR, page -1, an
 * empty URL and NextPage. The package-private constructor converts a numeric type code with
 * ButtonType.valueOf, which maps any code outside the enum's range to BUTTON_ERROR.
 */
package com.briribex.kmpdfkit.form.pushbutton;

import com.briribex.kmpdfkit.utlis.KMLogger;

/**
 * PDF编辑状态下获取PushButton信息
 */
public class PushButtonActionInfo {

    private static final String TAG = "PushButtonActionInfo";

    /**
     * Values expected in action_name for page-navigation buttons.
     */
    public static final String PDF_ACTION_NEXT_PAGE = "NextPage";
    public static final String PDF_ACTION_PREV_PAGE = "PrevPage";
    public static final String PDF_ACTION_FIRST_PAGE = "FirstPage";
    public static final String PDF_ACTION_LAST_PAGE = "LastPage";
    // 按钮的类型
    public enum ButtonType {
        BUTTON_ERROR(0),
        BUTTON_URL(1),//网页
        BUTTON_NO_FORMAT(2),//不设格式
        BUTTON_GOTO(3),//PDF页面跳转
        BUTTON_NAMED_ACTION(4),//点击按钮执行的函数
        BUTTON_JS(5),//执行js语句
        BUTTON_SUBMIT(6),//提交表单
        BUTTON_RESET(7),//重制表单数据
        BUTTON_LAUNCH(8);//启动地址

        /**
         * The argument is ignored, so codes map to types by declaration order: each constant's
         * ordinal is its code, and reordering the constants would change the mapping.
         */
        ButtonType(int ButtonFormat) {

        }

        public static ButtonType valueOf(int ButtonFormat) {
            // For example, -1 or 9 is logged and treated as 0, giving BUTTON_ERROR.
            if (ButtonFormat < 0 || ButtonFormat >= values().length) {
                KMLogger.e(TAG, "ButtonType : IndexOutOfBoundsException");
                ButtonFormat = 0;
            }

            return values()[ButtonFormat];
        }
    }

    //按钮类型
    public ButtonType buttonType = ButtonType.BUTTON_ERROR;
    //当按钮存在指向页面跳转时，存放跳转页面的pageIndex
    public int pageIndex = -1;
    //当按钮存在超链接时，存放超链接的URL
    public String url = "";
    //当按钮存在指向页面浏览时，存放浏览的方式，如：NextPage、PrevPage
    public String action_name = PDF_ACTION_NEXT_PAGE;

    public PushButtonActionInfo() {

    }

    PushButtonActionInfo(int buttonType, int pageIndex, String url, String action_name) {
        this.buttonType = ButtonType.valueOf(buttonType);
        this.pageIndex = pageIndex;
        this.url = url;
        this.action_name = action_name;
    }
}
