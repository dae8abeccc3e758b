/*
 * Callbacks reporting an annotation save's outcome and message, and when an annotation widget is
 * attached.
 */
package com.briribex.kmpdfkit.manager.listener;

import com.briribex.kmpdfkit.annotation.Annotation;

public interface KMPDFAddAnnotCallback {
    void onSaveAnnotFinished(Annotation.Type annotType, boolean result, String message);

    void onAttachAnnotWidgetFinished(Annotation.Type annot);
}
