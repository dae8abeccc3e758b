/*
 * Style record for a circle annotation: an outline given by colour, width and alpha, plus a fill
 * colour and fill alpha, tagged as CIRCLE.
 */
package com.briribex.kmpdfkit.annotation.bean;

public class KMPDFCircleAnnotationBean extends KMPDFAnnotationBean {

    public int lineColor;
    public int fillColor;
    public float lineWidth;
    public int lineAlpha;
    public int fillAlpha;

    /**
     * Arguments come as line colour, width, alpha, then fill colour, fill alpha. This differs from
     * the order the fields are declared in. Several of these arguments are ints, so a swapped pair
     * still compiles.
     */
    public KMPDFCircleAnnotationBean(String content, int lineColor, float lineWidth, int lineAlpha, int fillColor, int fillAlpha) {
        super(AnnotationType.CIRCLE, content);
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
