package com.briribex.kmpdfkit.textselector.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * The small black dot shown where a blank area was long-pressed. Its box comes from setLayout,
 * not from the bounds its parent lays it out with.
 */
public class SmallAndBlankView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int left, top, right, bottom;

	public SmallAndBlankView(Context context) {
		super(context);
		paint.setColor(Color.BLACK);
	}

	/**
	 * Sets the dot's box in the parent's coordinates.
	 */
	public void setLayout(int l, int t, int r, int b) {
		left = l;
		top = t;
		right = r;
		bottom = b;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(right - left, bottom - top);
	}

	@Override
	public void layout(int l, int t, int r, int b) {
		super.layout(left, top, right, bottom);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
	}
}
