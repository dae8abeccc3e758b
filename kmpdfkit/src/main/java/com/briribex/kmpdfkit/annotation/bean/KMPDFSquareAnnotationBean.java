/*
 * Style record for a rectangle annotation: an outline given by colour, width and alpha, plus a
 * fill colour and fill alpha, tagged as SQUARE.
 */
package com.briribex.kmpdfkit.annotation.bean;

public class KMPDFSquareAnnotationBean extends KMPDFAnnotationBean {

    public int lineColor;
    public int fillColor;
    public float lineWidth;
    public int lineAlpha;
    public int fillAlpha;

    /**
     * Arguments come as line colour, width, alpha, then fill colour, fill alpha. This differs from
     * the order the fields are declared in. Swapping int arguments still compiles.
     */
    public KMPDFSquareAnnotationBean(String content, int lineColor, float lineWidth, int lineAlpha, int fillColor, int fillAlpha) {
        super(AnnotationType.SQUARE, content);
        this.lineColor = lineColor;
        this.lineWidth = lineWidth;
        this.lineAlpha = lineAlpha;
        this.fillColor = fillColor;
        this.fillAlpha = fillAlpha;
    }

    /**
     * Overwrites content and all five style fields in place, using the constructor's argument
     * order. The type tag and createTime are left unchanged.
     */
    public void resetAttr(String content, int lineColor, float lineWidth, int lineAlpha, int fillColor, int fillAlpha) {
        this.content = content;
        this.lineColor = lineColor;
        this.lineWidth = lineWidth;
        this.lineAlpha = lineAlpha;
        this.fillColor = fillColor;
        this.fillAlpha = fillAlpha;
    }
}
