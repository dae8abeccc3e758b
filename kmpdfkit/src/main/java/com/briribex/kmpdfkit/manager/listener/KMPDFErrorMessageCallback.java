package com.briribex.kmpdfkit.manager.listener;

/**
 * Tells the host why an operation was refused or could not be carried out.
 */
public interface KMPDFErrorMessageCallback {

    enum ErrorId {
        ONLY_SUPPORT_VIEWING,           // the document is not a PDF and can only be viewed
        CROPMODE_DISABLE_ANNOTATION,    // annotating is off while crop mode is on
        INVALID_LINK,                   // the tapped link has no URL
        NO_EMAIL_APP,                   // no app handles a mailto: link
        NO_BROWSE_APP                   // no app handles a web link
    }

    void onError(ErrorId errorId);
}
