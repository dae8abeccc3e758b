package com.briribex.kmpdfkit.annotation.link;

import android.graphics.RectF;

/**
 * A link to a page of the same document.
 */
public class LinkInfoInternal extends LinkInfo {
    /**
     * 0-based target page.
     */
    public int pageNumber;

    public LinkInfoInternal(RectF rect, int pageNumber) {
        super(rect);
        this.pageNumber = pageNumber;
    }

    @Override
    public void acceptVisitor(LinkInfoVisitor visitor) {
        visitor.visitInternal(this);
    }
}
