/*
 * Record for a signature annotation, tagged as SIGNATURE. It holds an image path and a listener of
 * the signature controller's image-creation listener type. The constructor and resetAttr store
 * both values exactly as given.
 */
package com.briribex.kmpdfkit.annotation.bean;

import com.briribex.kmpdfkit.manager.controller.KMPDFSignatureController;

public class KMPDFSignatureAnnotationBean extends KMPDFAnnotationBean {

    public String imagePath;
    /**
     * This class only stores the listener, and code outside it decides when the listener is
     * called.
     */
    public KMPDFSignatureController.OnSignImageCreateListener onSignImageCreateListener;

    public KMPDFSignatureAnnotationBean(String content, String imagePath, KMPDFSignatureController.OnSignImageCreateListener onSignImageCreateListener) {
        super(AnnotationType.SIGNATURE, content);
        this.imagePath = imagePath;
        this.onSignImageCreateListener = onSignImageCreateListener;
    }

    /**
     * Replaces content, the path and the listener together. The type tag and createTime are left
     * unchanged.
     */
    public void resetAttr(String content, String imagePath, KMPDFSignatureController.OnSignImageCreateListener onSignImageCreateListener) {
        this.content = content;
        this.imagePath = imagePath;
        this.onSignImageCreateListener = onSignImageCreateListener;
    }
}
