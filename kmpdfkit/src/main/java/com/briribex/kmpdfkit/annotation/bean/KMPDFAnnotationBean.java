/*
 * Base record for one annotation: a type tag from the nested enum, content text and a creation
 * time. Each subclass passes its fixed tag through the constructor and adds its own style fields.
 */
package com.briribex.kmpdfkit.annotation.bean;

import java.io.Serializable;

public class KMPDFAnnotationBean implements Serializable {
    private final static long serialVersionUID = 1L;

    public AnnotationType type;
    public String content = "";
    /**
     * Only the field initializer sets createTime here, so it stays empty until other code assigns
     * it.
     */
    public String createTime = "";

    /**
     * The content argument replaces the empty default as is, so passing null leaves content null.
     */
    public KMPDFAnnotationBean(AnnotationType type, String content) {
        this.type = type;
        this.content = content;
    }

    public enum AnnotationType {
        NULL,

        HIGH_LIGHT,
        UNDER_LINE,
        STRIKE_OUT,
        SQUIGGLY,
        INK,

        LINE,
        ARROW,
        SQUARE,
        CIRCLE,
        FREETEXT,

        SIGNATURE,
        STAMP,
        LINK,
        NOTE
    }
}
