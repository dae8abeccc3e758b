package com.briribex.kmpdfkit.utlis;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap helpers. Every method that fits, crops or scales returns a bitmap the caller may recycle.
 */
public class KMBitmapUtil {

    /**
     * Scales the bitmap, keeping its aspect ratio, to the largest size inside width x height. The
     * result is always a new bitmap, so recycling it leaves the source intact. Null when the source
     * is missing or recycled, or the box is under one pixel.
     */
    public static Bitmap createBitmapFitRect(Context context, Bitmap bitmap, float width, float height) {
        return fit(bitmap, width, height, true);
    }

    public static Bitmap createBitmapFitRect(Context context, int resId, float width, float height) {
        Bitmap decoded = BitmapFactory.decodeResource(context.getResources(), resId);
        Bitmap fitted = fit(decoded, width, height, true);
        if (decoded != null) decoded.recycle();
        return fitted;
    }

    public static Bitmap createBitmapFitRect(Context context, String path, float width, float height) {
        return createBitmapFitRect(context, path, width, height, true);
    }

    /**
     * Decodes the image file, subsampled while it stays at least as large as the box, and fits it
     * into width x height. Without enlarge, an image smaller than the box keeps its size.
     */
    public static Bitmap createBitmapFitRect(Context context, String path, float width, float height, boolean enlarge) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        Bitmap fitted = fit(decoded, width, height, enlarge);
        if (decoded != null) decoded.recycle();
        return fitted;
    }

    /**
     * Scales the bitmap down by steps of 0.8 until its PNG encoding is at most maxKB kilobytes.
     */
    public static Bitmap compressImageForSize(Bitmap bitmap, int maxKB) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        while (out.size() / 1024 > maxKB) {
            bitmap = scaleImage(bitmap, 0.8f);
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return bitmap;
    }

    /**
     * Copies the part of the bitmap inside rect (clipped to the bitmap), or null when nothing is
     * left. With recycleSource the source is recycled afterwards.
     */
    public static Bitmap cropBitmap(Bitmap bitmap, Rect rect, boolean recycleSource) {
        Rect area = new Rect(rect);
        if (!area.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            return null;
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, area.left, area.top, area.width(), area.height());
        if (recycleSource && cropped != bitmap) {
            bitmap.recycle();
        }
        return cropped;
    }

    /**
     * Scales both sides by scale, each to at least one pixel.
     */
    public static Bitmap scaleImage(Bitmap bitmap, float scale) {
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    private static Bitmap fit(Bitmap bitmap, float width, float height, boolean enlarge) {
        if (bitmap == null || bitmap.isRecycled() || width < 1 || height < 1) {
            return null;
        }
        float scale = Math.min(width / bitmap.getWidth(), height / bitmap.getHeight());
        if (!enlarge && scale > 1) {
            scale = 1;
        }
        Bitmap scaled = scaleImage(bitmap, scale);
        // createScaledBitmap hands back the source itself when the size does not change.
        return scaled != bitmap ? scaled : bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }
}
