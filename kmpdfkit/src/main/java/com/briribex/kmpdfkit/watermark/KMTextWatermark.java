package com.briribex.kmpdfkit.watermark;

/**
 * A line of text drawn in a base font (e.g. "Helvetica") at a font size.
 */
public class KMTextWatermark extends KMWatermark {
    private String text;
    private String fontname;
    private float fontsize;

    public KMTextWatermark(String id, float[] rect, String text, String fontname, float fontsize) {
        super(id, TYPE_TEXT, rect);
        this.text = text;
        this.fontname = fontname;
        this.fontsize = fontsize;
    }

    public String getText() {
        return text;
    }

    public String getFontname() {
        return fontname;
    }

    public float getFontsize() {
        return fontsize;
    }
}
