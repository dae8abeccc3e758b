/*
 * Callbacks that pass an OnLinkInfoChangeListener when link attributes are initialised or edited;
 * the edit variant also carries the link type and path.
 */
package com.briribex.kmpdfkit.manager.listener;

import com.briribex.kmpdfkit.annotation.link.listener.OnLinkInfoChangeListener;

public interface KMPDFLinkCreateCallback {
    void onLinkInitAttr(OnLinkInfoChangeListener onLinkInfoChangeListener);

    void onLinkEditAttr(OnLinkInfoChangeListener onLinkInfoChangeListener, OnLinkInfoChangeListener.KMPDFLinkType linkType, String path);
}
