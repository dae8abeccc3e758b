/*
 * Separate callbacks for a long press on document content and on a blank area.
 */
package com.briribex.kmpdfkit.manager.listener;

public interface KMPDFLongPressDocCallback {
    void onKMLongPressDocContentArea();
    void onKMLongPressDocBlankArea();
}
