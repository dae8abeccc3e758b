package com.briribex.kmpdfkit.annotation;

import android.graphics.RectF;

/**
 * An annotation's rectangle on the page and its kind.
 */
public class Annotation extends RectF {

    /**
     * The kinds in the order of the PDF specification's annotation table, with UNKNOWN last. The
     * engine numbers kinds by ordinal, so the order must not change.
     */
    public enum Type {
        TEXT, LINK, FREETEXT, LINE, SQUARE, CIRCLE, POLYGON, POLYLINE, HIGHLIGHT, UNDERLINE, SQUIGGLY,
        STRIKEOUT, STAMP, CARET, INK, POPUP, FILEATTACHMENT, SOUND, MOVIE, WIDGET, SCREEN, PRINTERMARK,
        TRAPNET, WATERMARK, A3D, UNKNOWN
    }

    public Type type;

    /**
     * @param _type ordinal of the annotation's Type
     */
    public Annotation(float x0, float y0, float x1, float y1, int _type) {
        super(x0, y0, x1, y1);
        type = Type.values()[_type];
    }
}
