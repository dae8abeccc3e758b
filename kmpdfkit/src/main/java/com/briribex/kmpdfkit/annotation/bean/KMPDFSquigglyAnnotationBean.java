/*
 * Holds the content text, line color and line alpha of an annotation tagged with the SQUIGGLY type
 * through the base constructor.
 */
package com.briribex.kmpdfkit.annotation.bean;

public class KMPDFSquigglyAnnotationBean extends KMPDFAnnotationBean {
    public int  lineColor;
    public int  lineAlpha;

    public KMPDFSquigglyAnnotationBean(String content, int lineColor,int lineAlpha) {
        super(AnnotationType.SQUIGGLY,content);
        this.lineColor=lineColor;
        this.lineAlpha=lineAlpha;
    }

    /**
     * Overwrites all three values in place; the annotation type set by the constructor stays
     * unchanged.
     */
    public void resetAttr(String content, int lineColor,int lineAlpha){
        this.content=content;
        this.lineColor=lineColor;
        this.lineAlpha=lineAlpha;
    }

}
