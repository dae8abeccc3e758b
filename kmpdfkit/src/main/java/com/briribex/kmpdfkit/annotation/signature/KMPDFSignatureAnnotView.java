/*
 * Shows a signature image in a movable view, taken from a supplied Bitmap or a drawable resource
 * id, whichever was set last. Each onDraw scales the source to fit inside the touch margin,
 * centers it and records its offset and size, which getCurrentArea reports; on touch release the
 * scaled bitmap is recycled and rebuilt on the next draw.
 */
package com.briribex.kmpdfkit.annotation.signature;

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
 * DESC：签名视图
 */
public class KMPDFSignatureAnnotView extends MoveableView {
	private static final String TAG = KMPDFSignatureAnnotView.class.getSimpleName();

	enum DrawMode {RESID, BITMAP}

	private DrawMode mode = DrawMode.BITMAP;

	private Bitmap bitmap;
	private Bitmap bitmapRes;

	private int bitmapId;
	private Paint paint;

	private float contentLeft;
	private float contentTop;

	private int bitmapWidth;

	private int bitmapHeight;

	public KMPDFSignatureAnnotView(Context context) {
		this(context, null);
	}

	public KMPDFSignatureAnnotView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public KMPDFSignatureAnnotView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		paint = new Paint();
		// Starts with a 50dp by 50dp default draw area, converted to pixels.
		setDefaultDrawArea(KMScreenUtil.dp2px(50f), KMScreenUtil.dp2px(50f));
	}

	public float getContentLeft() {
		return contentLeft;
	}

	public float getContentTop() {
		return contentTop;
	}

	public void setBitmapId(int bitmapId) {
		this.bitmapId = bitmapId;
		mode = DrawMode.RESID;
	}

	public DrawMode getMode() {
		return mode;
	}

	public void setBitmap(Bitmap bitmapRes) {
		// Switches to BITMAP mode; a resource id set earlier stays stored but is no longer drawn.
		this.bitmapRes = Bitmap.createBitmap(bitmapRes);
		mode = DrawMode.BITMAP;
	}

	@Override
	public RectF getCurrentArea() {
		// Uses the offset and size recorded by the last onDraw; before the first draw they are
		// zero, giving an empty rectangle at currentL/currentT.
		return new RectF(currentL + contentLeft, currentT + contentTop,
			currentL + contentLeft + bitmapWidth, currentT + contentTop + bitmapHeight);
	}

	@Override
	public void setInitPosition(float initX, float initY) {
		// Moves the requested point up and left by the touch margin before passing it to the
		// inherited method.
		initX -= TOUCHBOUNDS;
		initY -= TOUCHBOUNDS;
		super.setInitPosition(initX, initY);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		if (this.mode == DrawMode.BITMAP) {
			// The target size is the view size minus the touch margin on each side, and the scaled
			// bitmap is rebuilt on every draw.
			bitmap = KMBitmapUtil.createBitmapFitRect(getContext(), bitmapRes, currentR - currentL - TOUCHBOUNDS * 2, currentB - currentT - TOUCHBOUNDS * 2);
		} else if (this.mode == DrawMode.RESID) {
			bitmap = KMBitmapUtil.createBitmapFitRect(getContext(), bitmapId, currentR - currentL - TOUCHBOUNDS * 2, currentB - currentT - TOUCHBOUNDS * 2);
		}
		if (bitmap == null) {
			return;
		}
		bitmapWidth = bitmap.getWidth();
		bitmapHeight = bitmap.getHeight();
		// center the bitmap inside the view
		contentLeft = (currentR - currentL) / 2 - bitmap.getWidth() / 2;
		contentTop = (currentB - currentT) / 2 - bitmap.getHeight() / 2;
		canvas.drawBitmap(bitmap, contentLeft, contentTop, paint);
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				// Recycling is posted to the view's message queue so it runs after the current
				// event is handled.
				recycleBitmap();
				break;
		}
		return super.onTouchEvent(event);
	}

	private void recycleBitmap() {
		if (bitmap != null) {
			post(new Runnable() {
				@Override
				public void run() {
					bitmap.recycle();
					bitmap = null;
				}
			});
		}
	}
}
