/*
 * Record for a link annotation, tagged as LINK. It carries only the shared content and has no
 * style fields.
 */
package com.briribex.kmpdfkit.annotation.bean;

public class KMPDFLinkAnnotationBean extends KMPDFAnnotationBean {
    public KMPDFLinkAnnotationBean(String content) {
        super(AnnotationType.LINK, content);
    }

    public void resetAttr(String content) {
        this.content = content;
    }
}
