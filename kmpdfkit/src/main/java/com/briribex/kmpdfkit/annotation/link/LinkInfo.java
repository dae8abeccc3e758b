package com.briribex.kmpdfkit.annotation.link;

import android.graphics.RectF;

/**
 * A link's area on the page. Each kind hands itself to the matching LinkInfoVisitor method.
 */
public abstract class LinkInfo {
    public RectF rect;

    public LinkInfo(RectF rect) {
        this.rect = rect;
    }

    public abstract void acceptVisitor(LinkInfoVisitor visitor);
}
