/*
 * Style record for a free-text annotation, tagged as FREETEXT. It holds a text colour and alpha,
 * an integer text size, a font name and bold and italic flags.
 */
package com.briribex.kmpdfkit.annotation.bean;

public class KMPDFFreetextAnnotationBean extends KMPDFAnnotationBean {

    public int lineColor;
    public int lineAlpha;
    public int textSize;
    public String font_name;
    public boolean bold;
    public boolean italic;

    /**
     * textSize sits between lineColor and lineAlpha, and all three are ints. Swapping any of them
     * compiles silently, so callers must keep this exact order. font_name is stored as given, even
     * when it is null.
     */
    public KMPDFFreetextAnnotationBean(String content, int lineColor, int textSize, int lineAlpha, String font_name, boolean bold, boolean italic) {
        super(AnnotationType.FREETEXT, content);
        this.lineColor = lineColor;
        this.textSize = textSize;
        this.lineAlpha = lineAlpha;
        this.font_name = font_name;
        this.italic = italic;
        this.bold = bold;
    }

    /**
     * Overwrites content and every style field in place, using the constructor's order. The type
     * tag and createTime are left unchanged.
     */
    public void resetAttr(String content, int lineColor, int textSize, int lineAlpha, String font_name, boolean bold, boolean italic) {
        this.content = content;
        this.lineColor = lineColor;
        this.textSize = textSize;
        this.lineAlpha = lineAlpha;
        this.font_name = font_name;
        this.italic = italic;
        this.bold = bold;
    }
}
