/*
 * Draws an oval annotation inside a movable frame: a filled oval first, then an outlined oval on
 * top, both inscribed in the current bounds inset by TOUCHBOUNDS on every side. Outline color,
 * width and alpha are kept in this class's fields and pushed into contentPaint. Fill color and
 * alpha are read from the parent's fields into fillPaint. Among the setters, only setFillAlpha
 * calls invalidate; the others change the paints, and the change appears on the next draw.
 */
package com.briribex.kmpdfkit.annotation.shape.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.briribex.kmpdfkit.annotation.MoveableView;
import com.briribex.kmpdfkit.utlis.KMScreenUtil;

public class KMPDFCircleAnnotView extends MoveableView {
    private static final String TAG = KMPDFCircleAnnotView.class.getSimpleName();

    private Paint contentPaint, fillPaint;
    private int contentColor = Color.RED;
    private float lineWidth = KMScreenUtil.dp2px(0.6f);
    private int alpha = 255;
    public KMPDFCircleAnnotView(Context context) {
        this(context, null);
    }

    public KMPDFCircleAnnotView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KMPDFCircleAnnotView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    @Override
    public void initPaint() {
        // note 内容的画笔
        contentPaint = new Paint();
        contentPaint.setAntiAlias(true);
        contentPaint.setStyle(Paint.Style.STROKE);
        contentPaint.setColor(contentColor);
        contentPaint.setStrokeWidth(lineWidth);
        contentPaint.setAlpha(alpha);

        // 填充区域的画笔
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setColor(fillColor);
        fillPaint.setStrokeWidth(lineWidth);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAlpha(fillAlpha);
    }


    @Override
    public void setLineColor(int lineColor) {
        this.contentColor = lineColor;
        // Paint.setColor also overwrites the paint's alpha with the color's own alpha channel, so
        // the stored line alpha has to be applied again afterwards.
        contentPaint.setColor(contentColor);
        contentPaint.setAlpha(alpha);
    }

    @Override
    public void setFillColor(int fillColor) {
        super.setFillColor(fillColor);
        // Reads the parent's fillColor after super stores it, then applies fillAlpha again because
        // setColor replaced the alpha.
        fillPaint.setColor(this.fillColor);
        fillPaint.setAlpha(fillAlpha);
    }

    @Override
    public void setFillAlpha(int fillAlpha) {
        super.setFillAlpha(fillAlpha);
        fillPaint.setAlpha(fillAlpha);
        invalidate();
    }

    @Override
    public void setLineWidth(float lineWidth) {
        super.setLineWidth(lineWidth);
        // The width is kept here as well as in the parent, because getLineSize and initPaint read
        // this class's own field.
        this.lineWidth = lineWidth;
        contentPaint.setStrokeWidth(this.lineWidth);
    }

    @Override
    public int getLineColor() {
        return contentColor;
    }

    @Override
    public void setLineAlpha(int lineAlpha) {
        this.alpha = lineAlpha;
        contentPaint.setAlpha(lineAlpha);
    }

    @Override
    public int getContentAlpha() {
        return alpha;
    }

    @Override
    public float getLineSize() {
        return lineWidth;
    }

    @Override
    public void setDefaultDrawArea(float defaultWidth, float defaultHeight) {
        // The default size is stored before initTouchArea runs, then the initial position is
        // applied again with the parent's initX and initY.
        this.defaultWidth = defaultWidth;
        this.defaultHeight = defaultHeight;
        initTouchArea();
        setInitPosition(initX, initY);
    }

    @Override
    public float[] getCurrentDrawArea() {
        // Inner drawable size is the frame minus a TOUCHBOUNDS margin on each side. For example,
        // with currentL 10, currentR 150 and TOUCHBOUNDS 20, the width is 140 - 40 = 100.
        return new float[]{currentR - currentL - 2 * MoveableView.TOUCHBOUNDS, currentB - currentT - 2 * MoveableView.TOUCHBOUNDS};
    }

    @Override
    public RectF getCurrentArea() {
        // The same inset rectangle as in drawContent, but in the parent's coordinates rather than
        // the view's own.
        return new RectF(currentL + MoveableView.TOUCHBOUNDS, currentT + MoveableView.TOUCHBOUNDS, currentR - MoveableView.TOUCHBOUNDS, currentB - MoveableView.TOUCHBOUNDS);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        drawContent(canvas);
    }

    private void drawContent(Canvas canvas) {
        canvas.save();
        // Canvas coordinates are local to the view, so the oval's left and top are just the
        // margin, and its right and bottom are the frame size minus the margin.
        float rectF_l = MoveableView.TOUCHBOUNDS;
        float rectF_r = currentR - currentL - MoveableView.TOUCHBOUNDS;
        float rectF_t = MoveableView.TOUCHBOUNDS;
        float rectF_b = currentB - currentT - MoveableView.TOUCHBOUNDS;
        RectF rectF = new RectF(rectF_l, rectF_t, rectF_r, rectF_b);

        // draw fill area
        canvas.drawOval(rectF, fillPaint);
        // draw circle border
        canvas.drawOval(rectF, contentPaint);
        canvas.restore();
    }
}
