/*
 * Draws a stamp image on a movable view, from either a resource id or a supplied Bitmap, whichever
 * of setBitmapId or setBitmap_temp was called last. Each onDraw rebuilds a copy scaled to fit the
 * view's current bounds minus TOUCHBOUNDS on every side, then centers it. onDraw also records the
 * copy's size and offset, and getCurrentArea adds them to the inherited left and top so it reports
 * the image's rectangle rather than the whole view. When a touch is released, the scaled copy is
 * recycled, and the next onDraw makes it again.
 */
package com.briribex.kmpdfkit.annotation.stamp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.briribex.kmpdfkit.annotation.MoveableView;
import com.briribex.kmpdfkit.utlis.KMBitmapUtil;
import com.briribex.kmpdfkit.utlis.KMScreenUtil;

/**
 * Stamp标注View
 */
public class KMPDFStampView extends MoveableView {

    private static final String TAG = "KMPDFStampView";
    private int bitmapId;
    /**
     * Rebuilt on every onDraw and released after ACTION_UP, so outside a draw it may be null.
     */
    private Bitmap bitmap_temp;//图片重新生成
    private Bitmap bitmapRes;
    private Paint paint;
    private String picturePath;
    private int bitmapWidth, bitmapHeight;//图片大小
    /**
     * Offset of the centered image inside the view, set only in onDraw.
     */
    private float contentLeft, contentTop;//图片相对于View的位置
    private String standard_stamp_name;

    public enum DrawMode {
        RESOURCE_ID, BITMAP
    }

    private DrawMode mode = DrawMode.BITMAP;

    public KMPDFStampView(Context context) {
        this(context, null);
    }

    public KMPDFStampView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KMPDFStampView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paint = new Paint();
        // Gives a new stamp a 100dp square area until it is resized.
        float size = KMScreenUtil.dp2px(getContext(), 100);
        setDefaultDrawArea(size, size);
    }

    public void setBitmapId(int bitmapId) {
        this.bitmapId = bitmapId;
        mode = DrawMode.RESOURCE_ID;
    }

    public DrawMode getMode() {
        return mode;
    }

    public void setStandard_stamp_name(String standard_stamp_name) {
        this.standard_stamp_name = standard_stamp_name;
    }

    public String getStandard_stamp_name() {
        return standard_stamp_name;
    }

    public void setBitmap_temp(Bitmap bitmapRes) {
        this.bitmapRes = bitmapRes;
        mode = DrawMode.BITMAP;
    }


    public String getPicturePath() {
        return picturePath;
    }

    public void setPicturePath(String picturePath) {
        this.picturePath = picturePath;
    }

    public float getContentLeft() {
        return contentLeft;
    }

    public float getContentTop() {
        return contentTop;
    }

    @Override
    public RectF getCurrentArea() {
        // Correct only after a successful onDraw. Before that the width, height and offsets are
        // zero, so the rectangle collapses to the point (currentL, currentT).
        return new RectF(currentL + contentLeft, currentT + contentTop, currentL + contentLeft + bitmapWidth, currentT + contentTop + bitmapHeight);
    }

    @Override
    public void setInitPosition(float initX, float initY) {
        // Moves the starting point up and left by TOUCHBOUNDS before the superclass uses it, which
        // offsets the margin onDraw keeps around the image.
        initX = initX - TOUCHBOUNDS;
        initY = initY - TOUCHBOUNDS;
        super.setInitPosition(initX, initY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        if (mode == DrawMode.BITMAP) {
            // The fit box is the view's size less 2 * TOUCHBOUNDS in each direction, so a 300 wide
            // view allows at most 300 - 2 * TOUCHBOUNDS pixels of image width.
            bitmap_temp = KMBitmapUtil.createBitmapFitRect(getContext(), bitmapRes, currentR - currentL - 2 * TOUCHBOUNDS, currentB - currentT - 2 * TOUCHBOUNDS);
        } else if (mode == DrawMode.RESOURCE_ID){
            bitmap_temp = KMBitmapUtil.createBitmapFitRect(getContext(), bitmapId, currentR - currentL - 2 * TOUCHBOUNDS, currentB - currentT - 2 * TOUCHBOUNDS);
        }

        // If no bitmap could be made, nothing is drawn, and the size and offsets from the last
        // successful draw stay in place for getCurrentArea.
        if (bitmap_temp == null) {
            canvas.restore();
            return;
        }

        bitmapWidth = bitmap_temp.getWidth();
        bitmapHeight = bitmap_temp.getHeight();
        // Centers the bitmap in the view. A 300 wide view with a 201 wide bitmap gives 150 - 100.5 =
        // 49.5.
        contentLeft = (currentR - currentL) / 2 - bitmap_temp.getWidth() / 2f;
        contentTop = (currentB - currentT) / 2 - bitmap_temp.getHeight() / 2f;

        canvas.drawBitmap(bitmap_temp, contentLeft, contentTop, paint);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // Recycling on release frees the scaled copy between gestures; onDraw always makes
                // a fresh one.
                recycleBitmap();
                break;
        }
        return super.onTouchEvent(event);
    }

    private void recycleBitmap() {
        if (bitmap_temp != null) {
            // Posting delays the recycle until after the current event has been handled. The
            // second null check covers an earlier posted run that already cleared the field.
            post(new Runnable() {
                @Override
                public void run() {
                    if (bitmap_temp != null) {
                        bitmap_temp.recycle();
                        bitmap_temp = null;
                    }
                }
            });
        }
    }
}
