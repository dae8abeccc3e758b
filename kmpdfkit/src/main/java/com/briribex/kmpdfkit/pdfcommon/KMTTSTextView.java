/*
 * Draws translucent highlight boxes over lines of text. setRects merges each run of consecutive
 * rects that overlap vertically into one bounding box and keeps the non-empty boxes in lineRects.
 * onDraw fills and then outlines each box. Both Paints are built once in the constructor, and the
 * setters change them in place.
 */
package com.briribex.kmpdfkit.pdfcommon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.briribex.kmpdfkit.utlis.KMScreenUtil;

import java.util.ArrayList;

/**
 * Notes : 画出高亮面积
 */

public class KMTTSTextView extends View {

    //用于高亮的画笔属性
    private int fillColor = Color.YELLOW;
    private int lineColor = Color.parseColor("#FF9900");
    /**
     * Alphas run from 0 to 255, so 128 draws the fill and the outline about half transparent.
     */
    private int lineAlpha = 128;
    private int fillAlpha = 128;
    /**
     * Given in dp and turned into the stroke width through KMScreenUtil.dp2px only when the paint
     * is built, so changing this field later has no effect.
     */
    private float lineWidth = 0.66f;//画笔宽度

    private ArrayList<RectF> lineRects;
    private Paint fillPaint;
    private Paint linePaint;

    public KMTTSTextView(Context context) {
        this(context, null);
    }

    public KMTTSTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KMTTSTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initData();
    }

    private void initData() {
        lineRects = new ArrayList<>();

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        // setColor also takes the alpha of the colour, so setAlpha must follow it, here and in
        // the colour setters.
        fillPaint.setColor(fillColor);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAlpha(fillAlpha);

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(lineColor);
        linePaint.setStrokeWidth(KMScreenUtil.dp2px(lineWidth));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAlpha(lineAlpha);
    }

    public void setFillPaintColor(int color) {
        this.fillColor = color;
        fillPaint.setColor(color);
        fillPaint.setAlpha(fillAlpha);
    }

    public void setFillPaintAlpha(int alpha) {
        this.fillAlpha = alpha;
        fillPaint.setAlpha(alpha);
    }

    public void setLinePaintColor(int color) {
        this.lineColor = color;
        linePaint.setColor(color);
        linePaint.setAlpha(lineAlpha);
    }

    public void setLinePaintAlpha(int alpha) {
        this.lineAlpha = alpha;
        linePaint.setAlpha(alpha);
    }

    public void setRects(ArrayList<RectF> rects) {
        // Cleared before the null check, so passing null removes every highlight.
        lineRects.clear();

        if (rects == null) {
            return;
        }

        RectF preRectf = null;//上次rectf
        // Starts as an all-zero rect, which judgeEmptyArea treats as empty, so the first line
        // break adds nothing.
        RectF tmp = new RectF();

        for (RectF rectF : rects) {

            // Compares each rect with the previous input rect, not with the merged box, so input
            // order matters. Example: (0,0,10,10), (12,1,20,11), (0,20,10,30) yield (0,0,20,11)
            // and (0,20,10,30).
            if (judgeSameLine(preRectf, rectF)) {
                zoomRectF(tmp, rectF);
            } else {
                if (!judgeEmptyArea(tmp)) {
                    lineRects.add(new RectF(tmp));
                }

                // Copied so that growing tmp never alters the caller's rect.
                tmp = new RectF(rectF);
            }

            preRectf = rectF;
        }

        // Adds the last group, which the loop only adds when a later rect starts a new line.
        if (!judgeEmptyArea(tmp)) {
            lineRects.add(new RectF(tmp));
        }
    }

    private boolean judgeSameLine(RectF rectF1, RectF rectF2) {
        if (rectF1 == null || rectF2 == null) {
            return false;
        }

        //根据两个rect的重心和系数的关系来判断是不是出现在同一直线上
        /*
         * 通过计算两个rect分别到中线的距离来判断是否在一条直线上。
         * 两Rect的中心到中线的距离要小于Rect本身的高度和的一半。
         * 这个Rect的高度主要取决于实际上文字的高度。
         *               #
         * A              *
         *               *
         * B             #
         *
         * 设中线为L，L是AB的中线。设A的中心到L的距离为a，B的中心到L的距离为b。
         * 当a + b < (A.height + B.height) / 2 时，则判断a，b属于同一直线上。
         * */
        float centera = rectF1.top + rectF1.bottom;
        float centerb = rectF2.top + rectF2.bottom;
        float centerDistance = Math.abs(centera - centerb);

        //高度和
        float heightSum = Math.abs((rectF1.bottom - rectF1.top) + (rectF2.bottom - rectF2.top));

        // Equality counts as a different line, so spans 0-10 and 10-20, which only touch, stay
        // apart because the distance 20 equals the heightSum 20.
        if (centerDistance >= heightSum) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 对原来的rectf进行拉伸
     *
     * @param orignal 原始对象
     * @param news    新对象
     */
    private void zoomRectF(RectF orignal, RectF news) {
        // Grows orignal in place to the bounding box of both rects, and news is left unchanged.
        if (orignal.top > news.top) {
            orignal.top = news.top;
        }

        if (orignal.bottom < news.bottom) {
            orignal.bottom = news.bottom;
        }

        if (orignal.left > news.left) {
            orignal.left = news.left;
        }

        if (orignal.right < news.right) {
            orignal.right = news.right;
        }
    }

    //判断rectF是不是空区域
    private boolean judgeEmptyArea(RectF rectF) {
        if (rectF.left >= rectF.right || rectF.top >= rectF.bottom) {
            return true;
        }
        return false;
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        super.layout(l, t, r, b);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (lineRects != null && lineRects.size() > 0) {
            for (RectF rectF : lineRects) {
                // The fill goes first and the stroke second, so the outline is drawn on top of the
                // fill.
                canvas.drawRect(rectF, fillPaint);
                canvas.drawRect(rectF, linePaint);
            }
        }
    }
}
