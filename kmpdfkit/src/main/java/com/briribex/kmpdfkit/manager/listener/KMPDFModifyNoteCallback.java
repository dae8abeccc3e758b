/*
 * Callbacks to modify a note annotation's content or delete it, each returning a boolean.
 */
package com.briribex.kmpdfkit.manager.listener;

public interface KMPDFModifyNoteCallback {
    boolean modifyNoteAnnot(String content);
    boolean deleteNoteAnnot();
}
