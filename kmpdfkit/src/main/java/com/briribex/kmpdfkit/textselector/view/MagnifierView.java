/*
 * Magnifier popup that draws a supplied bitmap over a background drawable, placed above the touch
 * point. overDraw stores the touch point and bitmap size, clamps the point so the popup stays
 * within the parent's on-screen area, and requests a redraw. layout ignores its arguments and
 * places the view from the clamped point. The parent top, left and width setters must be called
 * before overDraw for the clamping to use them.
 */
package com.briribex.kmpdfkit.textselector.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;

import com.briribex.kmpdfkit.R;

public class MagnifierView extends View {
	private Bitmap bitmap;
	// 根据当前图片得出的比例
	private final double WIDTH_SCALE = 1.7;
	private final double HEIGHT_TOP_SCALE = 3.5;
	private final double HEIGHT_BOTTOM_SCALE = 1.5;
	// 放大镜的显示宽高
	private int width,height;
	private float pageviewscale;
	// 触摸点相对于父View的坐标
	private int touch_x, touch_y;
	// 当前屏幕的大小
	private int screenWidth;
	private int parentTop = 0, parentLeft = 0,parentRight = 0,parentWidth = 0;

	public MagnifierView(Context context) {
		super(context);
		Drawable background = this.getResources().getDrawable(R.drawable.pop);
		this.setBackgroundDrawable(background);
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
	}

	/**
	 * x and y are relative to the parent. A null bitmap sets the size to zero but keeps the
	 * earlier bitmap reference, which onDraw still draws.
	 */
	public void overDraw(Bitmap bmp, int x, int y, float scale) {
		touch_x = x;
		touch_y = y;
		pageviewscale = scale;
		if (bmp != null) {
			bitmap = bmp;
			width = bitmap.getWidth();
			height = bitmap.getHeight();
		} else {
			width = 0;
			height = 0;
		}
		caculatorTransform();
		invalidate();
	}

	public void setParentTop(int parentTop) {
		this.parentTop = parentTop;
	}

	public void setParentLeft(int parentLeft) {
		this.parentLeft = parentLeft;
	}
	public void setParentWidth(int parentWidth) {
		this.parentWidth = parentWidth;
	}

	// 计算手指处于不同位置时显示框的显示位置
	private void caculatorTransform() {
		// The popup spans from touch_y - 3.5*height to touch_y - 1.5*height, so touch_y is raised
		// until the top edge clears the hidden part of the parent. For example, with height 100
		// and parentTop 0, touch_y becomes at least 350.
		if (parentTop >= 0) {
			if (touch_y < HEIGHT_TOP_SCALE * height)
				touch_y = (int) (HEIGHT_TOP_SCALE * height);

		} else {
			if (touch_y - HEIGHT_TOP_SCALE * height < Math.abs(parentTop))
				touch_y = (int) (HEIGHT_TOP_SCALE * height + Math
						.abs(parentTop));
		}
		if (parentLeft >= 0) {
			if (touch_x < width / WIDTH_SCALE)
				touch_x = (int) (width / WIDTH_SCALE);
		} else {
			int ab_parentLeft = Math.abs(parentLeft);
			if (touch_x - width / WIDTH_SCALE < ab_parentLeft)
				touch_x = (int) (width / WIDTH_SCALE + ab_parentLeft);
		}
		// parentRight is how far the parent reaches past the right screen edge. For example,
		// parentWidth 2000, parentLeft -500 and a screen of 1080 give 420, and the right clamp is
		// pulled in by that much.
		parentRight = parentWidth-Math.abs(parentLeft)-screenWidth;
		if (parentRight <= 0) {
			 if(touch_x + width /WIDTH_SCALE > parentWidth)
				 touch_x = (int) (parentWidth - width / WIDTH_SCALE);
		} else {
			if (touch_x + width / WIDTH_SCALE+parentRight > parentWidth)
				touch_x = (int) (parentWidth-parentRight - width / WIDTH_SCALE);
		}
	}

	@Override
	public void layout(int l, int t, int r, int b) {
		// The half-width is width/1.7, so the view is about 1.18 times the bitmap width; its
		// height is twice the bitmap height.
		super.layout((int) (touch_x - width / WIDTH_SCALE), (int) (touch_y - HEIGHT_TOP_SCALE * height),
				(int) (touch_x + width /WIDTH_SCALE), (int) (touch_y-HEIGHT_BOTTOM_SCALE * height));
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		double leftPaddingScale,topPaddingScale;
		// The left inset is 8% of the bitmap width at a scale of 1.2 or below and 5% above it; the
		// top inset is 2.5% of the width, not of the height.
		if(pageviewscale<=1.2){
		   leftPaddingScale = 0.08;
		}else{
           leftPaddingScale = 0.05;
		}
		topPaddingScale = 0.025;
		if (bitmap != null && !bitmap.isRecycled())
			canvas.drawBitmap(bitmap, (int)(width * leftPaddingScale), (int)(width *topPaddingScale), null);
	}

}
