/*
 * Style record for an ink annotation: stroke colour, width and alpha, tagged as INK.
 */
package com.briribex.kmpdfkit.annotation.bean;

public class KMPDFInkAnnotationBean extends KMPDFAnnotationBean {

    public int lineColor;
    public float lineWidth;
    public int lineAlpha;

    public KMPDFInkAnnotationBean(String content, int lineColor, float lineWidth, int lineAlpha) {
        super(AnnotationType.INK, content);
        this.lineColor = lineColor;
        this.lineWidth = lineWidth;
        this.lineAlpha = lineAlpha;
    }

    /**
     * Overwrites content and the three stroke fields in place, so one instance can be reused. The
     * type tag and createTime are left unchanged.
     */
    public void resetAttr(String content, int lineColor, float lineWidth, int lineAlpha) {
        this.content = content;
        this.lineColor = lineColor;
        this.lineWidth = lineWidth;
        this.lineAlpha = lineAlpha;
    }
}
