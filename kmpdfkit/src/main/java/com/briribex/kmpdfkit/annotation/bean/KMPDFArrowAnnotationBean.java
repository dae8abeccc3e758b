/*
 * Style record for an arrow annotation: line colour, width and alpha, tagged as ARROW.
 */
package com.briribex.kmpdfkit.annotation.bean;

public class KMPDFArrowAnnotationBean extends KMPDFAnnotationBean {

    public int lineColor;
    public float lineWidth;
    public int lineAlpha;

    public KMPDFArrowAnnotationBean(String content, int lineColor, float lineWidth, int lineAlpha) {
        super(AnnotationType.ARROW, content);
        this.lineColor = lineColor;
        this.lineWidth = lineWidth;
        this.lineAlpha = lineAlpha;
    }

    /**
     * Overwrites content and all three line fields in place, so one instance can be reused. The
     * type tag and createTime are left unchanged.
     */
    public void resetAttr(String content, int lineColor, float lineWidth, int lineAlpha) {
        this.content = content;
        this.lineColor = lineColor;
        this.lineWidth = lineWidth;
        this.lineAlpha = lineAlpha;
    }
}
