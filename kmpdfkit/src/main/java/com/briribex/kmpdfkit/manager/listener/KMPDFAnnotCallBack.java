/*
 * Groups the stamp-finish, link-create and error-message callbacks into one listener type.
 */
package com.briribex.kmpdfkit.manager.listener;

public interface KMPDFAnnotCallBack extends KMPDFCreateStampFinishCallback,KMPDFLinkCreateCallback, KMPDFErrorMessageCallback {

}
