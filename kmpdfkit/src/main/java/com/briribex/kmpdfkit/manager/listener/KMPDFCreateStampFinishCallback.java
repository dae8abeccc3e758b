package com.briribex.kmpdfkit.manager.listener;

/**
 * Host callback for a created stamp, held by KMPDFStampController. The kit declares no event on it.
 */
public interface KMPDFCreateStampFinishCallback {
}
