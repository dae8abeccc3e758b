package com.briribex.kmpdfkit.annotation.link;

import android.graphics.RectF;

/**
 * A link to a page of another document.
 */
public class LinkInfoRemote extends LinkInfo {
    public String fileSpec;
    /**
     * 0-based target page.
     */
    public int pageNumber;

    public LinkInfoRemote(RectF rect, String fileSpec, int pageNumber) {
        super(rect);
        this.fileSpec = fileSpec;
        this.pageNumber = pageNumber;
    }

    @Override
    public void acceptVisitor(LinkInfoVisitor visitor) {
        visitor.visitRemote(this);
    }
}
