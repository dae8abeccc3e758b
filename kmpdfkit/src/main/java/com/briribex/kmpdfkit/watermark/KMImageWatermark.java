/*
 * Adds an image file path and a drawing size to the base watermark, which keeps the id, the
 * rectangle and a type fixed at image.
 */
package com.briribex.kmpdfkit.watermark;

/**
 * An image file drawn at width w and height h.
 */
public class KMImageWatermark extends KMWatermark {
    private String imagePath;
    private float w;
    private float h;

    public KMImageWatermark(String id, float[] rect, String imagePath, float w, float h) {
        // The type is fixed here, so getType always returns TYPE_IMAGE (1) for these watermarks.
        super(id, TYPE_IMAGE, rect);
        this.imagePath = imagePath;
        this.w = w;
        this.h = h;
    }

    public String getImagePath() {
        return imagePath;
    }

    public float getW() {
        return w;
    }

    public float getH() {
        return h;
    }
}
