/*
 * Notifies when a context menu of a given kind is shown or dismissed on a view; the nested enum
 * lists those kinds.
 */
package com.briribex.kmpdfkit.manager.listener;

import android.view.View;

public interface KMPDFContextMenuCallback {
    void onShowContextMenu(KMPDFContextMenuCallback.ContextMenuType menuType,View v);
    void onDismissContextMenu(KMPDFContextMenuCallback.ContextMenuType menuType,View v);
    public enum ContextMenuType{
        Null, Markup, INK, SelectText, Shape,Freetext, Signature, Stamp, Link, LongPress, Note, All
    }
}
