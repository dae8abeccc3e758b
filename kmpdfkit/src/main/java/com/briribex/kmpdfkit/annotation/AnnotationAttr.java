package com.briribex.kmpdfkit.annotation;

import android.graphics.RectF;

/**
 * What a page annotation holds: its kind, rectangle, author and text contents.
 */
public class AnnotationAttr {
    public Annotation.Type type;
    public RectF rect;
    public String author;
    public String contents;

    public AnnotationAttr(Annotation.Type type, RectF rect, String author, String contents) {
        this.type = type;
        this.rect = rect;
        this.author = author;
        this.contents = contents;
    }
}
