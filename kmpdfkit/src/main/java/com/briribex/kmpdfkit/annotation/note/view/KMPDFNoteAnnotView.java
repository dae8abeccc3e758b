/*
 * Shows a note annotation as a fixed-size icon inside a TOUCHBOUNDS margin and keeps the note
 * text. At construction the icon's pixel size becomes the default draw area, and
 * setDefaultDrawArea rescales the bitmap to any new size. Detaching recycles the bitmap. The next
 * draw then reloads and rescales it, so the view can be reattached.
 */
package com.briribex.kmpdfkit.annotation.note.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.briribex.kmpdfkit.R;
import com.briribex.kmpdfkit.annotation.MoveableView;

/**
 * 注释显示的图片，底图
 */
public class KMPDFNoteAnnotView extends MoveableView{
    private String content = "";
    /**
     * Kept so the icon resource can be decoded again after a recycle.
     */
    private Context context;
    private Paint bitmapPaint;
    private Bitmap bitmap;

    @Override
    public String getContent() {
        return content;
    }

    @Override
    public void setContent(String content) {
        this.content = content;
    }

    public KMPDFNoteAnnotView(Context context){
        this(context,null);
    }

    public KMPDFNoteAnnotView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public KMPDFNoteAnnotView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context=context;
        init();
    }

    @Override
    public void setInitPosition(float initX, float initY) {
        super.setInitPosition(initX, initY);
    }

    @Override
    public void setDefaultDrawArea(float width, float height) {
        super.setDefaultDrawArea(width, height);
        scaleBitmapToDrawArea();
    }

    /**
     * Scales the icon to the draw size, reloading a bitmap recycled on detach first, so
     * createScaledBitmap never gets a recycled source.
     */
    private void scaleBitmapToDrawArea() {
        if (bitmap == null || bitmap.isRecycled()) {
            initBitmap();
        }
        if (bitmap != null) {
            // Sizes are truncated to whole pixels, so a width of 48.7 scales to 48.
            bitmap = Bitmap.createScaledBitmap(bitmap, (int) defaultWidth, (int) defaultHeight, true);
        }
    }

    //保存位置
    @Override
    public RectF getCurrentArea() {
        // Insets the bounds by TOUCHBOUNDS so the saved area matches where the icon is drawn.
        return new RectF(currentL + TOUCHBOUNDS, currentT + TOUCHBOUNDS,
                currentR - TOUCHBOUNDS, currentB - TOUCHBOUNDS);
    }
    private void init(){
        isScaleable=false;
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        initBitmap();
        // Requires the resource to decode; a null bitmap would fail here.
        defaultWidth = bitmap.getWidth();
        defaultHeight = bitmap.getHeight();
    }

    /**
     * Loads the icon at the resource's own pixel size; the draw size stays as set.
     */
    private void initBitmap(){
        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.view_pic_note);
    }
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Reloads after detach recycled the bitmap, so a re-attached view still draws the icon,
        // at its draw size.
        if(bitmap == null || bitmap.isRecycled()){
            scaleBitmapToDrawArea();
        }
        if(bitmap != null){
            // Drawn at TOUCHBOUNDS from the top-left, inside the touch margin.
            canvas.drawBitmap(bitmap, TOUCHBOUNDS, TOUCHBOUNDS, bitmapPaint);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // The guard keeps a second detach from recycling twice. The field stays set, and that is
        // how draw detects the reload case.
        if(bitmap != null && !bitmap.isRecycled()){
            bitmap.recycle();
        }
    }
}
