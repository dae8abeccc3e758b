/*
 * Holds the fixed stamp catalogue and style constants. STANDARD_STAMP_RES pairs each standard
 * stamp's name with its drawable, data lists those stamps in declaration order, the two small
 * enums supply integer style and shape codes through their ordinals, and StandardColor holds the
 * background, text and line colors for the colored stamp styles.
 */
package com.briribex.kmpdfkit.annotation.stamp;

import android.graphics.Color;

import com.briribex.kmpdfkit.R;

/**
 * 描述：印章ittem配置
 * <p/>
 */
public class StampConfig {

    /**
     * Each array index equals the constant's ordinal, as the trailing comments show, so adding or
     * reordering enum constants has to be mirrored here to keep that match.
     */
    public static STANDARD_STAMP_RES[] data = {
        STANDARD_STAMP_RES.PDF_STAMP_APPROVED //0
        , STANDARD_STAMP_RES.PDF_STAMP_NOTAPPROVED //1
        , STANDARD_STAMP_RES.PDF_STAMP_DRAFT //2
        , STANDARD_STAMP_RES.PDF_STAMP_FINAL //3
        , STANDARD_STAMP_RES.PDF_STAMP_COMPLETED//4
        , STANDARD_STAMP_RES.PDF_STAMP_CONFIDENTIAL//5
        , STANDARD_STAMP_RES.PDF_STAMP_FORPUBLICRELEASE //6
        , STANDARD_STAMP_RES.PDF_STAMP_NOTFORPUBLICRELEASE //7
        , STANDARD_STAMP_RES.PDF_STAMP_FORCOMMENT //8
        , STANDARD_STAMP_RES.PDF_STAMP_VOID//9
        , STANDARD_STAMP_RES.PDF_STAMP_PRELIMINARYRESULTS//10
        , STANDARD_STAMP_RES.PDF_STAMP_INFORMATIONONLY//11
        , STANDARD_STAMP_RES.PDF_STAMP_WITNESS//12
        , STANDARD_STAMP_RES.PDF_STAMP_INITIALHERE//13
        , STANDARD_STAMP_RES.PDF_STAMP_SIGNHERE//14
        , STANDARD_STAMP_RES.PDF_STAMP_REVISED//15
        , STANDARD_STAMP_RES.PDF_STAMP_ACCEPTED //16
        , STANDARD_STAMP_RES.PDF_STAMP_REJECTED //17
        , STANDARD_STAMP_RES.PDF_STAMP_PRIVATEACCEPTED //18
        , STANDARD_STAMP_RES.PDF_STAMP_PRIVATEREJECTED //19
        , STANDARD_STAMP_RES.PDF_STAMP_PRIVATERADIOMARK //20
    };

    /**
     * TextStampConfig.getStyleColor returns these ordinals as color codes, so declaration order
     * fixes the values: BLACK 0, RED 1, GREEN 2, BLUE 3.
     */
    enum PDF_STAMP_STYLE {
        PDF_STAMP_STYLE_BLACK  //0
        , PDF_STAMP_STYLE_RED //1
        , PDF_STAMP_STYLE_GREEN //2
        , PDF_STAMP_STYLE_BLUE
    }

    /**
     * Ordinals serve as shape codes in TextStampConfig.getStyleShape: RECT 0, ARLEFT 1, ARRIGHT 2.
     */
    enum PDF_STAMP_SHAPE {
        PDF_STAMP_SHAPE_RECT  //0
        , PDF_STAMP_SHAPE_ARLEFT //1
        , PDF_STAMP_SHAPE_ARRIGHT //2
    }

    /**
     * Each constant carries a name string and the id of its stamp drawable.
     */
    public enum STANDARD_STAMP_RES {
        PDF_STAMP_APPROVED("Approved", R.drawable.stamp_01_2x),
        PDF_STAMP_NOTAPPROVED("NotApproved", R.drawable.stamp_02_2x),
        PDF_STAMP_DRAFT("Draft", R.drawable.stamp_03_2x),
        PDF_STAMP_FINAL("Final", R.drawable.stamp_04_2x),
        PDF_STAMP_COMPLETED("Completed", R.drawable.stamp_05_2x),
        PDF_STAMP_CONFIDENTIAL("Confidential", R.drawable.stamp_06_2x),
        PDF_STAMP_FORPUBLICRELEASE("ForPublicRelease", R.drawable.stamp_07_2x),
        PDF_STAMP_NOTFORPUBLICRELEASE("NotForPublicRelease", R.drawable.stamp_08_2x),
        PDF_STAMP_FORCOMMENT("ForComment", R.drawable.stamp_09_2x),
        PDF_STAMP_VOID("Void", R.drawable.stamp_10_2x),
        PDF_STAMP_PRELIMINARYRESULTS("PreliminaryResults", R.drawable.stamp_11_2x),
        PDF_STAMP_INFORMATIONONLY("InformationOnly", R.drawable.stamp_12_2x),
        PDF_STAMP_WITNESS("Witness", R.drawable.stamp_13_2x),
        PDF_STAMP_INITIALHERE("InitialHere", R.drawable.stamp_14_2x),
        PDF_STAMP_SIGNHERE("SignHere", R.drawable.stamp_15_2x),
        PDF_STAMP_REVISED("revised", R.drawable.stamp_16_2x),
        /**
         * Drawable numbering is not sequential here; the id comes only from the constructor
         * argument, never from the ordinal.
         */
        PDF_STAMP_ACCEPTED("Accepted", R.drawable.stamp_20_2x),
        PDF_STAMP_REJECTED("Rejected", R.drawable.stamp_18_2x),
        PDF_STAMP_PRIVATEACCEPTED("PrivateMark#1", R.drawable.stamp_chick_2x),
        PDF_STAMP_PRIVATEREJECTED("PrivateMark#2", R.drawable.stamp_cross_2x),
        PDF_STAMP_PRIVATERADIOMARK("PrivateMark#3", R.drawable.stamp_circle_01_2x);

        private int resId;
        private String name;

        STANDARD_STAMP_RES(String name, int resId) {
            this.name = name;
            this.resId = resId;
        }

        public int getResId() {
            return resId;
        }

        public String getName(){
            return name;
        }
    }




    /**
     * Interface fields are implicitly public static final; TextStampConfig compares text colors
     * against them with ==, so a stamp's text color must equal one exactly to be recognised.
     */
    public interface StandardColor {
        /**
         * Eight hex digits are parsed as ARGB, so an alpha byte of 00 makes this background and
         * line_white fully transparent; the six-digit values parse as opaque.
         */
        int bg_white = Color.parseColor("#00ffffff");
        int bg_green = Color.parseColor("#ffCFE0C7");
        int bg_red = Color.parseColor("#ffFEC7C7");
        int bg_blue = Color.parseColor("#ffCBCFE2");

        /**
         * Written as a literal ARGB int rather than parsed; it is opaque black.
         */
        int text_black = 0xff000000;
        int text_green = Color.parseColor("#325413");
        int text_blue = Color.parseColor("#09144a");
        int text_red = Color.parseColor("#77140b");

        int line_white = Color.parseColor("#00ffffff");
        int line_green = Color.parseColor("#567335");
        int line_blue = Color.parseColor("#313968");
        int line_red = Color.parseColor("#8c3022");
    }
}
