/*
 * Record for a note annotation, tagged as NOTE.
 */
package com.briribex.kmpdfkit.annotation.bean;

public class KMPDFNoteAnnotationBean extends KMPDFAnnotationBean {

    public int lineColor;
    public int lineAlpha;

    /**
     * Only content is set, so lineColor and lineAlpha stay zero until assigned.
     */
    public KMPDFNoteAnnotationBean(String content) {
        super(AnnotationType.NOTE, content);
    }
}
