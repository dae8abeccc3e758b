/*
 * Style record for a highlight annotation: only a colour and alpha, with no width, tagged as
 * HIGH_LIGHT.
 */
package com.briribex.kmpdfkit.annotation.bean;

public class KMPDFHighlightAnnotationBean extends KMPDFAnnotationBean {

    public int lineColor;
    public int lineAlpha;

    public KMPDFHighlightAnnotationBean(String content, int lineColor, int lineAlpha) {
        super(AnnotationType.HIGH_LIGHT, content);
        this.lineColor = lineColor;
        this.lineAlpha = lineAlpha;
    }

    /**
     * Overwrites content, colour and alpha in place. The type tag and createTime are left
     * unchanged.
     */
    public void resetAttr(String content, int lineColor, int lineAlpha) {
        this.content = content;
        this.lineColor = lineColor;
        this.lineAlpha = lineAlpha;
    }
}
