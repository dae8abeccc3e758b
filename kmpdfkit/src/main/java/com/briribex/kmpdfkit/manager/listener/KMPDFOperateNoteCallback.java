package com.briribex.kmpdfkit.manager.listener;

/**
 * Tells the app that a saved note was tapped and opened; through the handle the app changes the
 * note's text or deletes the note.
 */
public interface KMPDFOperateNoteCallback {
    void onOperateNote(String content, KMPDFModifyNoteCallback modifyNoteCallback);
}
