/*
 * Style record for an underline annotation: only a colour and alpha, with no width, tagged as
 * UNDER_LINE.
 */
package com.briribex.kmpdfkit.annotation.bean;

public class KMPDFUnderlineAnnotationBean extends KMPDFAnnotationBean {

    public int lineColor;
    public int lineAlpha;

    public KMPDFUnderlineAnnotationBean(String content, int lineColor, int lineAlpha) {
        super(AnnotationType.UNDER_LINE, content);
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
