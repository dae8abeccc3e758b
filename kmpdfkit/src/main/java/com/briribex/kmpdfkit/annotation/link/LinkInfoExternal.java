package com.briribex.kmpdfkit.annotation.link;

import android.graphics.RectF;

/**
 * A link to a URL, which may be null.
 */
public class LinkInfoExternal extends LinkInfo {
    public String url;

    public LinkInfoExternal(RectF rect, String url) {
        super(rect);
        this.url = url;
    }

    @Override
    public void acceptVisitor(LinkInfoVisitor visitor) {
        visitor.visitExternal(this);
    }
}
