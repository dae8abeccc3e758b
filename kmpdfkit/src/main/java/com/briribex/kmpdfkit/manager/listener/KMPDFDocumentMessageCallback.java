package com.briribex.kmpdfkit.manager.listener;

public interface KMPDFDocumentMessageCallback {
    /**
     * Called when a document cannot be loaded.
     */
    void onDocumentLoadError(ERROR_CODE errorCode, String message);

    void onDocumentCanProof(boolean canProof);

    void onDocumentIsProofing(boolean isProofing);

    /**
     * Reasons a load can fail; the constants are declared with codes 101 through 106.
     */
    public enum ERROR_CODE {
        //open file error
        OPEN_FILE_ERROR(101),
        //get core error
        GET_CORE_ERROR(102),
        //verify license error
        VERIFY_LICENSE_ERROR(103),
        //open buffer error
        OPEN_BUFFER_ERROR(104),
        //cannot open file
        CANNOT_OPEN_FILE(105),
        //cannot get bitmap
        CANNOT_GET_BITMAP(106);
        ERROR_CODE(int code) {
        }
    }
}
