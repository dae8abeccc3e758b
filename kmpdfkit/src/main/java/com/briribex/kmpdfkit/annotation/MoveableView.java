/*
 * Shows a dashed rectangular frame with a dot at each corner that the user drags to move, or drags
 * by a corner to resize. The parent-space rectangle is kept in currentL/T/R/B and includes a
 * TOUCHBOUNDS margin on every side around the content area. onTouchEvent turns each move into a
 * screen-space delta and calls requestLayout; the overridden layout applies that delta to the
 * stored rectangle. Four local corner cells, kept in step by setBounds, serve both hit-testing and
 * drawing.
 */
package com.briribex.kmpdfkit.annotation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.briribex.kmpdfkit.globaldata.Config;
import com.briribex.kmpdfkit.utlis.KMScreenUtil;

public class MoveableView extends View implements AnnotationView{

    private static final String TAG = "MoveableView";

    // size of the touch area around each corner node
    public static final float TOUCHBOUNDS = KMScreenUtil.dp2px(20);
    // node size
    private float nodeRadius  = KMScreenUtil.dp2px(3.3f);
    // minimum size
    private float mMinWidth = KMScreenUtil.dp2px(1.6f);
    /**
     * A corner drag is rejected once the content area between the corner cells would reach this
     * size, so the view stays wider and taller than 2 * TOUCHBOUNDS plus these minimums.
     */
    private float mMinHeight = KMScreenUtil.dp2px(1.6f);
    // dashed frame paint
    private Paint linePaint;
    // drawing accessories node paint
    private Paint nodePaint;
    // line color
    private int lineColor = Config.annotViewFrameLineColor;
    // rectangle area for four vertexes of the frame
    private RectF leftTopRectF, rightTopRectF, leftBottomRectF,rightBottomRectF;
    // X and Y axis offsets
    private float oldX, oldY, translateX = 0, translateY = 0;
    // vertex
    private  int tapNodeIndex = TAP_NULL;
    /**
     * Values of tapNodeIndex; TAP_NULL means the press hit no corner cell, or scaling is off, and
     * the drag moves the whole view.
     */
    private  static final int LEFT_TOP = 1;
    private  static final int RIGHT_TOP = 2;
    private  static final int LEFT_BOTTOM = 3;
    private  static final int RIGHT_BOTTOM = 4;
    private  static final int TAP_NULL = 0;

    protected float initX = 0, initY = 0;
    /**
     * Size of the content area inside the margins, not of the whole view; with these defaults the
     * view is 20 + 33.3 + 20 = 73.3 dp on each side.
     */
    protected float defaultWidth = KMScreenUtil.dp2px(33.3f), defaultHeight = KMScreenUtil.dp2px(33.3f);
    protected float currentL, currentT, currentR, currentB;

    private String content = "";
    protected int fillColor = Color.GRAY;
    protected int fillAlpha = 0xff;
    private int modifyIndex = -1;
    private Status status = Status.UNSAVE;

    /**
     * When false, tapOnNode ignores the corner cells, so every drag moves the view.
     */
    protected boolean isScaleable = true;

    public MoveableView(Context context) {
        this(context, null);
    }

    public MoveableView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MoveableView(Context context, AttributeSet atts, int defStyle) {
        super(context, atts, defStyle);
        initView();
    }

    @Override
    public void setLineColor(int color) {
        lineColor = color;
        linePaint.setColor(lineColor);
        nodePaint.setColor(lineColor);
    }

    @Override
    public void setFillAlpha(int alpha) {
        fillAlpha = alpha;
    }

    @Override
    public void setLineAlpha(int alpha) {

    }

    @Override
    public void setLineWidth(float size) {

    }

    @Override
    public void setFillColor(int color) {
        fillColor = color;
    }

    @Override
    public void setContent(String _content) {
        content = _content;
    }

    @Override
    public void setModifyIndex(int index) { modifyIndex = index; }

    @Override
    public int getFillColor() {
        return fillColor;
    }

    @Override
    public int getLineColor() {
        return 0;
    }

    @Override
    public int getFillAlpha() {
        return fillAlpha;
    }

    @Override
    public int getLineAlpha() {
        return 0;
    }

    @Override
    public float getLineSize() {
        return 0;
    }

    @Override
    public int getModifyIndex() {
        return modifyIndex;
    }

    @Override
    public String getContent() {
        return content;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public void setStatus(Status status) {this.status = status;}

    public RectF getCurrentArea() {
        return null;
    }

    public float[] getCurrentDrawArea() {
        return null;
    }

    public int getContentAlpha() {
        return 0;
    }

    /**
     * Includes both margins, so a freshly placed default view reports the pixel value of 73.3 dp.
     */
    @Override
    public float getCurrentWidth() {
        return currentR - currentL;
    }

    @Override
    public float getCurrentHeight() {
        return currentB - currentT;
    }

    protected void initPaint() {

    }

    /**
     * Until setInitPosition or setDefaultDrawArea runs, currentL/T/R/B are all 0 and layout gives
     * the view an empty rectangle.
     */
    private void initView(){
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(lineColor);
        linePaint.setPathEffect(new DashPathEffect(new float[]{6, 4}, 0));

        nodePaint = new Paint();
        nodePaint.setAntiAlias(true);
        nodePaint.setStyle(Paint.Style.STROKE);
        nodePaint.setColor(lineColor);
        nodePaint.setStyle(Paint.Style.FILL);

        initTouchArea();
    }

    /**
     * Places the four TOUCHBOUNDS-square cells as if the content area had zero size: right cells
     * at x TOUCHBOUNDS, bottom cells at y TOUCHBOUNDS.
     */
    protected void initTouchArea() {
        leftTopRectF = new RectF(0, 0, TOUCHBOUNDS, TOUCHBOUNDS);
        rightTopRectF = new RectF(TOUCHBOUNDS, 0, 2 * TOUCHBOUNDS, TOUCHBOUNDS);
        leftBottomRectF = new RectF(0, TOUCHBOUNDS, TOUCHBOUNDS, 2 * TOUCHBOUNDS);
        rightBottomRectF = new RectF(TOUCHBOUNDS, TOUCHBOUNDS, 2 * TOUCHBOUNDS, 2 * TOUCHBOUNDS);
    }

    /**
     * Adds to the current cell positions rather than setting them, so callers giving an absolute
     * size run initTouchArea first; during a resize it receives only the change in width or
     * height.
     */
    private void setBounds(float w, float h) {
        rightTopRectF.left += w;
        rightTopRectF.right += w;
        leftBottomRectF.top += h;
        leftBottomRectF.bottom += h;
        rightBottomRectF.left += w;
        rightBottomRectF.right += w;
        rightBottomRectF.top += h;
        rightBottomRectF.bottom += h;
    }

    /**
     * Resets to the initial top-left with the new size, discarding any drag. Example: TOUCHBOUNDS
     * 60 px and width 100 give currentR = initX + 220 and right cells spanning x 160 to 220.
     */
    @Override
    public void setDefaultDrawArea(float width, float height) {
        defaultWidth = width;
        defaultHeight = height;
        currentL = initX ;
        currentR = currentL + 2 * TOUCHBOUNDS + defaultWidth;
        currentT = initY;
        currentB = currentT + 2 * TOUCHBOUNDS + defaultHeight;

        initTouchArea();
        setBounds(defaultWidth,defaultHeight);
    }

    @Override
    public void setInitPosition(float x, float y) {
        initX = x;
        initY = y;
        currentL = initX;
        currentR = currentL + 2 * TOUCHBOUNDS + defaultWidth;
        currentT = initY;
        currentB = currentT + 2 * TOUCHBOUNDS + defaultHeight;

        initTouchArea();
        setBounds(defaultWidth,defaultHeight);
    }

    /**
     * The corner is picked from local coordinates, but deltas use raw screen coordinates because
     * the view moves under the finger and local readings would shift with it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                tapOnNode(event.getX(), event.getY());
                oldX = event.getRawX();
                oldY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:

                // oldX/oldY advance on every move, so layout receives only the step since the
                // previous event.
                translateX = event.getRawX() - oldX;
                translateY = event.getRawY() - oldY;
                oldX = event.getRawX();
                oldY = event.getRawY();
                // 重新为view布局
                requestLayout();
                break;
            case MotionEvent.ACTION_UP:
                // layout reapplies translateX/Y on every pass, so without zeroing them a later
                // unrelated layout would repeat the last step.
                translateX = translateY = 0;
                break;
        }
        return true;
    }

    private void tapOnNode(float x, float y) {
        if (isScaleable){
            if (leftTopRectF.contains(x, y)) {
                tapNodeIndex = LEFT_TOP;
            } else if (rightTopRectF.contains(x, y)) {
                tapNodeIndex = RIGHT_TOP;
            } else if (leftBottomRectF.contains(x, y)) {
                tapNodeIndex = LEFT_BOTTOM;
            } else if (rightBottomRectF.contains(x, y)) {
                tapNodeIndex = RIGHT_BOTTOM;
            } else {
                tapNodeIndex = TAP_NULL;
            }
        } else
            tapNodeIndex = TAP_NULL;
    }

    /**
     * Ignores the bounds passed in and lays out from currentL/T/R/B after applying the pending
     * delta. Each axis is checked separately, so a diagonal drag can still change one axis when
     * the other hits its minimum.
     */
    @Override
    public void layout(int l, int t, int r, int b) {
    	
    switch (tapNodeIndex) {
    case TAP_NULL:
        currentL += translateX;
        currentT += translateY;
        currentR += translateX;
        currentB += translateY;
        break;
    // Moving the left edge by translateX changes the width by -translateX while the left cell
    // stays at local 0, so the right cells shift by -translateX. Example: width 220 and translateX
    // -10 give width 230 and right cells 10 px further right.
    case LEFT_TOP:
        if (currentR - currentL - translateX > 2 * TOUCHBOUNDS + mMinWidth) {
            currentL += translateX;
            setBounds(-translateX,  0);
        }
        if (currentB - currentT - translateY > 2 * TOUCHBOUNDS + mMinHeight) {
            currentT +=  translateY;
            setBounds(0,  -translateY);
        }
        break;
    case RIGHT_TOP:
        if (currentB - currentT - translateY > 2 * TOUCHBOUNDS + mMinWidth) {
            currentT +=  translateY;
            setBounds(0, -translateY);
        }
        if (currentR - currentL + translateX > 2 *  TOUCHBOUNDS + mMinHeight) {
            currentR +=  translateX;
            setBounds(translateX,  0);
        }
        break;
    case LEFT_BOTTOM:
        if (currentR - currentL - translateX > 2 * TOUCHBOUNDS + mMinWidth) {
            currentL += translateX;
            setBounds(-translateX,  0);
        }
        if (currentB - currentT + translateY > 2 * TOUCHBOUNDS + mMinHeight) {
            currentB += translateY;
            setBounds(0, translateY);
        }
        break;
    case RIGHT_BOTTOM:
        if (currentR - currentL + translateX > 2 * TOUCHBOUNDS + mMinWidth) {
            currentR +=  translateX;
            setBounds(translateX, 0);
        }
        if (currentB - currentT + translateY > 2 * TOUCHBOUNDS + mMinHeight) {
            currentB +=  translateY;
            setBounds(0,  translateY);
        }
        break;
    default:
        break;
    }
    // Casting to int only here keeps fractional movement in the float fields between passes.
    super.layout((int) currentL,(int)currentT,  (int) currentR, (int)currentB);
    }
    
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        drawFrame(canvas);
        drawNode(canvas);
    }

    // draw the framework
    private  void drawFrame(Canvas canvas) {
        canvas.save();
        // The frame runs through the corner cell centres, inset TOUCHBOUNDS / 2 from each edge,
        // since rightTopRectF.left tracks width minus TOUCHBOUNDS.
        float x0 = TOUCHBOUNDS / 2, x1 = rightTopRectF.left + TOUCHBOUNDS / 2, y0 = TOUCHBOUNDS / 2, y1 = leftBottomRectF.top + TOUCHBOUNDS / 2;
        canvas.drawRect(x0, y0, x1, y1, linePaint);
        canvas.restore();
    }

    // draw vertexes
    private  void drawNode(Canvas canvas) {
        canvas.save();
        // Each dot sits at a cell centre, which is also a corner of the dashed frame.
        float ox = leftTopRectF.left + TOUCHBOUNDS / 2;
        float oy = leftTopRectF.top + TOUCHBOUNDS / 2;
        canvas.drawCircle(ox, oy, nodeRadius, nodePaint);

		ox = rightTopRectF.left + TOUCHBOUNDS / 2;
		oy = rightTopRectF.top + TOUCHBOUNDS / 2;
		canvas.drawCircle(ox, oy, nodeRadius, nodePaint);

		ox = leftBottomRectF.left + TOUCHBOUNDS / 2;
		oy = leftBottomRectF.top + TOUCHBOUNDS / 2;
		canvas.drawCircle(ox, oy, nodeRadius, nodePaint);

		ox = rightBottomRectF.left + TOUCHBOUNDS / 2;
		oy = rightBottomRectF.top + TOUCHBOUNDS / 2;
		canvas.drawCircle(ox, oy, nodeRadius, nodePaint);

		canvas.restore();

	}

}
