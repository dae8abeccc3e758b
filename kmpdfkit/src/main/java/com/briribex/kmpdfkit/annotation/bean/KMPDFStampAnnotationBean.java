/*
 * Record for a stamp annotation, tagged as STAMP. It pairs a StampType value with a StampStruct
 * payload. The payload is one of three nested subclasses, holding a standard resource, a text
 * stamp configuration, or an image path with a listener.
 */
package com.briribex.kmpdfkit.annotation.bean;

import com.briribex.kmpdfkit.annotation.stamp.StampConfig;
import com.briribex.kmpdfkit.annotation.stamp.TextStampConfig;
import com.briribex.kmpdfkit.manager.controller.KMPDFStampController;

public class KMPDFStampAnnotationBean extends KMPDFAnnotationBean {

    /**
     * Nothing here checks that stampType matches the StampStruct subclass in stampStruct. Callers
     * must set the two together, for example TEXT with a TextStamp.
     */
    public StampType stampType;
    public StampStruct stampStruct;

    public KMPDFStampAnnotationBean(String content, StampType stampType, StampStruct stampStruct) {
        super(AnnotationType.STAMP, content);
        this.stampType = stampType;
        this.stampStruct = stampStruct;
    }

    /**
     * Replaces content, the type and the payload in one call so that they stay consistent. The
     * type tag and createTime are left unchanged.
     */
    public void resetAttr(String content, StampType stampType, StampStruct stampStruct) {
        this.content = content;
        this.stampType = stampType;
        this.stampStruct = stampStruct;
    }

    /**
     * An empty abstract base, so stampStruct can hold any one of the three payload kinds. Readers
     * must check its runtime subclass to get at the data.
     */
    public abstract static class StampStruct {

    }

    /**
     * Payload for STANDARD stamps: a value from StampConfig's standard resource enum.
     */
    public static class StandardStamp extends StampStruct {
        public StampConfig.STANDARD_STAMP_RES stampRes;

        public StandardStamp(StampConfig.STANDARD_STAMP_RES stampRes) {
            this.stampRes = stampRes;
        }
    }

    /**
     * Payload for TEXT stamps: a TextStampConfig, stored as the reference passed in.
     */
    public static class TextStamp extends StampStruct {
        public TextStampConfig textStampConfig;

        public TextStamp(TextStampConfig textStampConfig) {
            this.textStampConfig = textStampConfig;
        }
    }

    /**
     * Payload for IMAGE stamps: an image path plus a listener from the stamp controller, both
     * stored as given.
     */
    public static class ImageStamp extends StampStruct {
        public String imagePath;
        public KMPDFStampController.OnImageStampCreateListener onImageStampCreateListener;

        public ImageStamp(String imagePath, KMPDFStampController.OnImageStampCreateListener onImageStampCreateListener) {
            this.imagePath = imagePath;
            this.onImageStampCreateListener = onImageStampCreateListener;
        }
    }

    /**
     * The three stamp kinds, each matching one StampStruct subclass.
     */
    public enum StampType {
        STANDARD, TEXT, IMAGE
    }
}
