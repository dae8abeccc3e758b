/*
 * Style record for a straight-line annotation: colour, width and alpha, tagged as LINE.
 */
package com.briribex.kmpdfkit.annotation.bean;

public class KMPDFLineAnnotationBean extends KMPDFAnnotationBean {

    public int lineColor;
    public float lineWidth;
    public int lineAlpha;

    public KMPDFLineAnnotationBean(String content, int lineColor, float lineWidth, int lineAlpha) {
        super(AnnotationType.LINE, content);
        this.lineColor = lineColor;
        this.lineWidth = lineWidth;
        this.lineAlpha = lineAlpha;
    }

    /**
     * Overwrites content and the three line fields in place, so one instance can be reused. The
     * type tag and createTime are left unchanged.
     */
    public void resetAttr(String content, int lineColor, float lineWidth, int lineAlpha) {
        this.content = content;
        this.lineColor = lineColor;
        this.lineWidth = lineWidth;
        this.lineAlpha = lineAlpha;
    }
}
