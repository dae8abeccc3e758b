package com.briribex.kmpdfkit.manager.listener;

/**
 * Listener for editing, saving and deleting a note annotation: the note events of
 * KMPDFModifyNoteCallback under the name the note controller takes.
 */
public interface KMPDFOperateNoteCallback extends KMPDFModifyNoteCallback {
}
