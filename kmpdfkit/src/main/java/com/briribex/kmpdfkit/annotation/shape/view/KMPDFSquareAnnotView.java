/*
 * Draws a rectangle annotation as a movable view: a filled rectangle with a stroked outline, inset
 * from the view's edges by the inherited TOUCHBOUNDS margin. Two Paint objects hold the outline
 * and fill styles, the setters update both the stored values and the paints, and draw() adds the
 * shape after the inherited drawing.
 */
package com.briribex.kmpdfkit.annotation.shape.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.briribex.kmpdfkit.annotation.MoveableView;
import com.briribex.kmpdfkit.utlis.KMScreenUtil;

/**
 * 描述：方形Pdf标注视图
 * <p/>
 */
public class KMPDFSquareAnnotView extends MoveableView {

	private static final String TAG = KMPDFSquareAnnotView.class.getSimpleName();

	/** 内容颜色画笔 */
	private Paint contentPaint;
	/** 填充颜色画笔 */
	private Paint fillPaint;

	/**
	 * Outline defaults read by initPaint(): opaque red, a width of 0.6dp converted to pixels, and
	 * full alpha.
	 */
	private int     contentColor = 0xffff0000;
	private float   lineWidth    = KMScreenUtil.dp2px(0.6f);
	private int     alpha        = 0xff;


	public KMPDFSquareAnnotView(Context context) {
		this(context, null);
	}

	public KMPDFSquareAnnotView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public KMPDFSquareAnnotView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Runs after the field initializers, so the paints start from the default color, width and
		// alpha.
		initPaint();
	}

	@Override
	public void initPaint() {
		contentPaint = new Paint();
		contentPaint.setAntiAlias(true);
		contentPaint.setStyle(Paint.Style.STROKE);
		contentPaint.setColor(contentColor);
		contentPaint.setStrokeWidth(lineWidth);
		contentPaint.setAlpha(alpha);

		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.STROKE);
		fillPaint.setColor(fillColor);
		fillPaint.setStrokeWidth(lineWidth);
		// This FILL style replaces the STROKE set above, so fillPaint paints the interior.
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAlpha(fillAlpha);
	}

	@Override
	public void setLineColor(int lineColor) {
		this.contentColor = lineColor;
		// Paint.setColor also replaces the alpha with the color's own alpha channel, so the stored
		// line alpha is applied again afterwards.
		contentPaint.setColor(contentColor);
		contentPaint.setAlpha(alpha);
	}

	@Override
	public int getLineColor() {
		return contentColor;
	}

	@Override
	public void setFillColor(int fillColor) {
		super.setFillColor(fillColor);
		// Reads the inherited fillColor after super stores it, then reapplies fillAlpha for the
		// same reason as in setLineColor.
		fillPaint.setColor(this.fillColor);
		fillPaint.setAlpha(fillAlpha);
	}

	@Override
	public void setFillAlpha(int alpha) {
		super.setFillAlpha(alpha);
		fillPaint.setAlpha(alpha);
		invalidate();
	}

	@Override
	public void setLineAlpha(int alpha) {
		this.alpha = alpha;
		contentPaint.setAlpha(alpha);
	}

	@Override
	public void setLineWidth(float lineWidth) {
		super.setLineWidth(lineWidth);
		this.lineWidth = lineWidth;
		contentPaint.setStrokeWidth(this.lineWidth);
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
	public void setDefaultDrawArea(float defaultW, float defaultH) {
		this.defaultWidth = defaultW;
		this.defaultHeight = defaultH;
		initTouchArea();
		setInitPosition(initX,initY);
	}

	@Override
	public float[] getCurrentDrawArea() {
		// Inner width and height, the view bounds minus the touch margin on both sides; e.g.
		// currentL 0, currentR 100 and TOUCHBOUNDS 10 give a width of 80.
		return new float[]{currentR - currentL - TOUCHBOUNDS * 2,currentB - currentT - TOUCHBOUNDS * 2};
	}

	@Override
	public RectF getCurrentArea() {

		return new RectF(currentL + TOUCHBOUNDS, currentT + TOUCHBOUNDS,currentR - TOUCHBOUNDS,currentB - TOUCHBOUNDS);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		drawContent(canvas);
	}

	private void drawContent(Canvas canvas) {
		canvas.save();
		float contentLeft = TOUCHBOUNDS;
		float contentRight = currentR - currentL - TOUCHBOUNDS;
		float contentTop = TOUCHBOUNDS;
		float contentBottom =currentB - currentT - TOUCHBOUNDS;
		// Coordinates are local to the view, and the fill is drawn first so the outline stroke
		// lies on top of it.
		canvas.drawRect(contentLeft, contentTop, contentRight, contentBottom, fillPaint);//绘制正方形
		canvas.drawRect(contentLeft, contentTop, contentRight, contentBottom, contentPaint);//绘制正方形
		canvas.restore();
	}
}
