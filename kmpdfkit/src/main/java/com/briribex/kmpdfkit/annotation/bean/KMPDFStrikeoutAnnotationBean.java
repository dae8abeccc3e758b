/*
 * Style record for a strikeout annotation: only a colour and alpha, with no width, tagged as
 * STRIKE_OUT.
 */
package com.briribex.kmpdfkit.annotation.bean;

public class KMPDFStrikeoutAnnotationBean extends KMPDFAnnotationBean {

    public int lineColor;
    public int lineAlpha;

    public KMPDFStrikeoutAnnotationBean(String content, int lineColor, int lineAlpha) {
        super(AnnotationType.STRIKE_OUT, content);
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
