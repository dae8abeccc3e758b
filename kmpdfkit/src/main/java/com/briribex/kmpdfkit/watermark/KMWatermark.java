package com.briribex.kmpdfkit.watermark;

/**
 * A watermark as the engine stores it: its id, its type (0 text, 1 image) and its rectangle
 * {left, top, right, bottom}.
 */
public class KMWatermark {
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_IMAGE = 1;

    private String id;
    private int type;
    private float[] rect;

    public KMWatermark(String id, int type, float[] rect) {
        this.id = id;
        this.type = type;
        this.rect = rect;
    }

    public String getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public float[] getRect() {
        return rect;
    }

    public void setRect(float[] rect) {
        this.rect = rect;
    }
}
