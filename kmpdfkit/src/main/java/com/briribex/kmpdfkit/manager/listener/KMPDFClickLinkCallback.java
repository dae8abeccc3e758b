/*
 * Callback for a clicked link, given its link type and path, returning a boolean result.
 */
package com.briribex.kmpdfkit.manager.listener;

import com.briribex.kmpdfkit.annotation.link.listener.OnLinkInfoChangeListener;

public interface KMPDFClickLinkCallback {
    boolean onClickLinkCallback(OnLinkInfoChangeListener.KMPDFLinkType kmpdfLinkType, String path);
}
