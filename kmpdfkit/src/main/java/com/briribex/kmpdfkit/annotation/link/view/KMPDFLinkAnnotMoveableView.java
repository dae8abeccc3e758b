/*
 * Draws a link annotation as a movable box whose bounds include a TOUCHBOUNDS margin on every
 * side. setContentLayout turns a content rectangle into view bounds, and getContentRectF turns the
 * current bounds back into it.
 */
package com.briribex.kmpdfkit.annotation.link.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.briribex.kmpdfkit.annotation.MoveableView;

/**
 * 链接view
 */

public class KMPDFLinkAnnotMoveableView extends MoveableView{

    private String url = "";   //链接地址
    private int type = 0;       //链接类型
    private Paint fillPaint;
    private int fillColor = Color.parseColor("#0071EE");
    /**
     * Fill alpha out of 255, so the blue shows faintly.
     */
    private int fillApha = 30;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public KMPDFLinkAnnotMoveableView(Context context) {
        this(context, null);
    }

    public KMPDFLinkAnnotMoveableView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KMPDFLinkAnnotMoveableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    /**
     * Sizes the draw area to the content and places the view TOUCHBOUNDS up and left of it; a
     * content left edge of 100 starts the view at 100 − TOUCHBOUNDS.
     */
    public void setContentLayout(RectF contentLayoutRectF){
        setDefaultDrawArea(contentLayoutRectF.right - contentLayoutRectF.left, contentLayoutRectF.bottom - contentLayoutRectF.top);
        setInitPosition(contentLayoutRectF.left - TOUCHBOUNDS, contentLayoutRectF.top - TOUCHBOUNDS);
    }

    /**
     * Insets the current edges by TOUCHBOUNDS, which undoes the offset applied in
     * setContentLayout.
     */
    public RectF getContentRectF(){
        return new RectF(currentL + TOUCHBOUNDS, currentT + TOUCHBOUNDS, currentR - TOUCHBOUNDS, currentB - TOUCHBOUNDS);
    }

    @Override
    protected void initPaint() {
        super.initPaint();

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(fillColor);
        fillPaint.setAlpha(fillApha);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(Canvas canvas) {
        // The parent draws first, so the fill lands on top.
        super.draw(canvas);
        drawContent(canvas);
    }

    private void drawContent(Canvas canvas){
        // Uses view-local coordinates, with width taken as currentR − currentL; the rectangle
        // stops TOUCHBOUNDS short of each edge.
        canvas.drawRect(TOUCHBOUNDS, TOUCHBOUNDS, currentR - currentL - TOUCHBOUNDS, currentB - currentT - TOUCHBOUNDS, fillPaint);
    }
}
