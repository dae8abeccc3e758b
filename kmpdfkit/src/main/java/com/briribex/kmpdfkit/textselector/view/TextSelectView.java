package com.briribex.kmpdfkit.textselector.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.briribex.kmpdfkit.globaldata.Config;
import com.briribex.kmpdfkit.manager.KMPDFFactory;
import com.briribex.kmpdfkit.textselector.bean.ShowChar;
import com.briribex.kmpdfkit.textselector.bean.ShowLine;
import com.briribex.kmpdfkit.textselector.bean.ShowWord;
import com.briribex.kmpdfkit.textselector.listener.TextSelectTouchCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Text selection overlay laid over one page, in the page view's coordinates. A long press selects
 * the word under it; the two handles at the ends of the selection can then be dragged to widen
 * or narrow it. Page-unit text positions are turned into pixels with pageView_scale. It also
 * draws the box of a selected markup (mSelectTextBox, in page units).
 */
public class TextSelectView extends View {

	public enum SelectMode {
		Normal,         // nothing selected
		SelectText,     // a selection is shown
		MoveStart,      // the start handle is being dragged
		MoveEnd         // the end handle is being dragged
	}

	/** Global selection state; Normal means no text is being selected. */
	public static SelectMode mCurrentMode = SelectMode.Normal;

	/** All text lines of the page, in page units and reading order. */
	public List<ShowLine> mLinseData;
	/** The selected part of each selected line. */
	public List<ShowLine> mSelectLines = new ArrayList<ShowLine>();
	/** Box of a selected markup annotation in page units, or null. */
	public RectF mSelectTextBox;
	public float pageView_scale = 1;
	/** The page view's position in its parent, which long-press points are relative to. */
	public int pageView_paddingTop;
	public int pageView_paddingLeft;

	private TextSelectTouchCallback callbackTouch;
	private ShowChar startChar, endChar;
	private boolean minimunSize;
	private int parentLeft, parentTop;
	// Where the dragged handle's character is, in this view's pixels.
	private float targetX, targetY;
	private float dragDx, dragDy;
	private final float handleRadius;
	private final Paint selectPaint = new Paint();
	private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * @param kmpdfFactory the page's factory; the overlay itself needs nothing from it.
	 */
	public TextSelectView(Context context, KMPDFFactory kmpdfFactory) {
		super(context);
		handleRadius = 8 * getResources().getDisplayMetrics().density;
		selectPaint.setColor(0x553A8EE6);
		handlePaint.setColor(Config.annotViewFrameLineColor);
		handlePaint.setStrokeWidth(handleRadius / 4);
		boxPaint.setColor(Config.annotViewFrameLineColor);
		boxPaint.setStyle(Paint.Style.STROKE);
		boxPaint.setStrokeWidth(handleRadius / 4);
	}

	public void setCallbackTouch(TextSelectTouchCallback callback) {
		callbackTouch = callback;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		callback.setScreenSize(dm.widthPixels, dm.heightPixels);
	}

	/**
	 * true when the magnifier crops from the entire-page bitmap, false for the on-screen patch.
	 */
	public void setMinimunSize(boolean minimunSize) {
		this.minimunSize = minimunSize;
	}

	/** The page view's x in the window. */
	public void setParentLeft(int parentLeft) {
		this.parentLeft = parentLeft;
	}

	/** The page view's y in the window. */
	public void setParentTop(int parentTop) {
		this.parentTop = parentTop;
	}

	/**
	 * Selects the word at a long-press point given in the page view's parent coordinates.
	 *
	 * @return true if a word was found there.
	 */
	public boolean beginSelectText(float x, float y) {
		mSelectLines.clear();
		startChar = null;
		if (mLinseData == null) {
			return false;
		}
		float px = (x - pageView_paddingLeft) / pageView_scale;
		float py = (y - pageView_paddingTop) / pageView_scale;
		for (ShowLine line : mLinseData) {
			if (py < line.LineTop || py > line.LineBottom) {
				continue;
			}
			for (ShowWord word : line.characterArr) {
				if (px >= word.wordLeft && px <= word.wordRight && word.WordData.size() > 0) {
					startChar = word.WordData.get(0);
					endChar = word.WordData.get(word.WordData.size() - 1);
					mCurrentMode = SelectMode.SelectText;
					updateSelectLines();
					invalidate();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Bounds of the selection (or of mSelectTextBox when no text is being selected) in window
	 * coordinates; empty when there is neither.
	 */
	public RectF getSelectViewRectF() {
		RectF rect = null;
		if (mCurrentMode != SelectMode.Normal) {
			for (ShowLine line : mSelectLines) {
				RectF lineRect = lineRect(line);
				if (rect == null) {
					rect = lineRect;
				} else {
					rect.union(lineRect);
				}
			}
		}
		if (rect == null) {
			if (mSelectTextBox == null) {
				return new RectF();
			}
			rect = new RectF(mSelectTextBox.left * pageView_scale, mSelectTextBox.top * pageView_scale,
					mSelectTextBox.right * pageView_scale, mSelectTextBox.bottom * pageView_scale);
		}
		rect.offset(parentLeft, parentTop);
		return rect;
	}

	/**
	 * The area of a page bitmap to magnify: a box around the dragged handle, kept inside the
	 * bitmap. The entire-page bitmap is scaled to the view; the patch covers the on-screen part of
	 * the view.
	 */
	public Rect getMagnifierArea(int bitmapWidth, int bitmapHeight) {
		float cx = targetX, cy = targetY;
		if (minimunSize) {
			cx = cx * bitmapWidth / getWidth();
			cy = cy * bitmapHeight / getHeight();
		} else {
			cx -= Math.max(0, -pageView_paddingLeft);
			cy -= Math.max(0, -pageView_paddingTop);
		}
		int halfWidth = (int) (6 * handleRadius);
		int halfHeight = (int) (3 * handleRadius);
		Rect rect = new Rect((int) cx - halfWidth, (int) cy - halfHeight, (int) cx + halfWidth, (int) cy + halfHeight);
		rect.offset(Math.max(0, -rect.left), Math.max(0, -rect.top));
		rect.offset(Math.min(0, bitmapWidth - rect.right), Math.min(0, bitmapHeight - rect.bottom));
		rect.intersect(0, 0, bitmapWidth, bitmapHeight);
		return rect;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (mCurrentMode == SelectMode.Normal || startChar == null) {
					return false;
				}
				if (hitHandle(startChar.BottomLeftPosition.x * pageView_scale, startChar.BottomLeftPosition.y * pageView_scale, x, y)) {
					mCurrentMode = SelectMode.MoveStart;
					targetX = startChar.TopLeftPosition.x * pageView_scale;
					targetY = centerY(startChar);
				} else if (hitHandle(endChar.BottomRightPosition.x * pageView_scale, endChar.BottomRightPosition.y * pageView_scale, x, y)) {
					mCurrentMode = SelectMode.MoveEnd;
					targetX = endChar.TopRightPosition.x * pageView_scale;
					targetY = centerY(endChar);
				} else {
					return false;
				}
				dragDx = targetX - x;
				dragDy = targetY - y;
				if (callbackTouch != null) {
					callbackTouch.selectTouchDown();
				}
				return true;
			case MotionEvent.ACTION_MOVE:
				targetX = x + dragDx;
				targetY = y + dragDy;
				moveHandle(targetX / pageView_scale, targetY / pageView_scale);
				// The page lays the magnifier out again at the finger.
				requestLayout();
				if (callbackTouch != null) {
					callbackTouch.selectTouchMove();
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mCurrentMode = SelectMode.SelectText;
				if (callbackTouch != null) {
					callbackTouch.selectTouchUp();
				}
				return true;
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mCurrentMode != SelectMode.Normal && startChar != null && !mSelectLines.isEmpty()) {
			for (ShowLine line : mSelectLines) {
				canvas.drawRect(lineRect(line), selectPaint);
			}
			drawHandle(canvas, startChar.TopLeftPosition.x, startChar.TopLeftPosition.y, startChar.BottomLeftPosition.y);
			drawHandle(canvas, endChar.TopRightPosition.x, endChar.TopRightPosition.y, endChar.BottomRightPosition.y);
		}
		if (mSelectTextBox != null) {
			canvas.drawRect(mSelectTextBox.left * pageView_scale, mSelectTextBox.top * pageView_scale,
					mSelectTextBox.right * pageView_scale, mSelectTextBox.bottom * pageView_scale, boxPaint);
		}
	}

	// A bar along the character edge with a round knob below it; arguments in page units.
	private void drawHandle(Canvas canvas, float x, float top, float bottom) {
		x *= pageView_scale;
		bottom *= pageView_scale;
		canvas.drawLine(x, top * pageView_scale, x, bottom, handlePaint);
		canvas.drawCircle(x, bottom + handleRadius, handleRadius, handlePaint);
	}

	private boolean hitHandle(float handleX, float handleBottom, float x, float y) {
		float dx = x - handleX;
		float dy = y - (handleBottom + handleRadius);
		return dx * dx + dy * dy <= 9 * handleRadius * handleRadius;
	}

	private float centerY(ShowChar c) {
		return (c.TopLeftPosition.y + c.BottomLeftPosition.y) / 2 * pageView_scale;
	}

	// Moves the dragged end of the selection to the character nearest a page-unit point. When the
	// handles cross, the other end becomes the dragged one.
	private void moveHandle(float px, float py) {
		ShowChar c = nearestChar(px, py);
		if (c == null) {
			return;
		}
		if (mCurrentMode == SelectMode.MoveStart) {
			if (c.Index <= endChar.Index) {
				startChar = c;
			} else {
				startChar = endChar;
				endChar = c;
				mCurrentMode = SelectMode.MoveEnd;
			}
		} else if (mCurrentMode == SelectMode.MoveEnd) {
			if (c.Index >= startChar.Index) {
				endChar = c;
			} else {
				endChar = startChar;
				startChar = c;
				mCurrentMode = SelectMode.MoveStart;
			}
		}
		updateSelectLines();
		invalidate();
	}

	private ShowChar nearestChar(float px, float py) {
		if (mLinseData == null) {
			return null;
		}
		ShowLine nearestLine = null;
		float lineDistance = Float.MAX_VALUE;
		for (ShowLine line : mLinseData) {
			float d = py < line.LineTop ? line.LineTop - py : (py > line.LineBottom ? py - line.LineBottom : 0);
			if (d < lineDistance) {
				lineDistance = d;
				nearestLine = line;
			}
		}
		if (nearestLine == null) {
			return null;
		}
		ShowChar nearest = null;
		float charDistance = Float.MAX_VALUE;
		for (ShowWord word : nearestLine.characterArr) {
			for (ShowChar c : word.WordData) {
				float left = c.TopLeftPosition.x;
				float right = c.TopRightPosition.x;
				float d = px < left ? left - px : (px > right ? px - right : 0);
				if (d < charDistance) {
					charDistance = d;
					nearest = c;
				}
			}
		}
		return nearest;
	}

	// Rebuilds mSelectLines from the characters whose Index lies between startChar and endChar.
	private void updateSelectLines() {
		mSelectLines.clear();
		for (ShowLine line : mLinseData) {
			ShowLine selectLine = null;
			for (ShowWord word : line.characterArr) {
				ShowWord selectWord = null;
				for (ShowChar c : word.WordData) {
					if (c.Index < startChar.Index || c.Index > endChar.Index) {
						continue;
					}
					if (selectWord == null) {
						selectWord = new ShowWord();
						selectWord.WordData = new ArrayList<ShowChar>();
						selectWord.wordLeft = c.TopLeftPosition.x;
						selectWord.wordTop = c.TopLeftPosition.y;
						selectWord.wordBottom = c.BottomLeftPosition.y;
					}
					selectWord.WordData.add(c);
					selectWord.wordRight = c.TopRightPosition.x;
					selectWord.wordTop = Math.min(selectWord.wordTop, c.TopLeftPosition.y);
					selectWord.wordBottom = Math.max(selectWord.wordBottom, c.BottomLeftPosition.y);
				}
				if (selectWord == null) {
					continue;
				}
				if (selectLine == null) {
					selectLine = new ShowLine();
					selectLine.characterArr = new ArrayList<ShowWord>();
					selectLine.LineTop = selectWord.wordTop;
					selectLine.LineBottom = selectWord.wordBottom;
				}
				selectLine.characterArr.add(selectWord);
				selectLine.LineTop = Math.min(selectLine.LineTop, selectWord.wordTop);
				selectLine.LineBottom = Math.max(selectLine.LineBottom, selectWord.wordBottom);
			}
			if (selectLine != null) {
				mSelectLines.add(selectLine);
			}
		}
	}

	// A selected line's box in this view's pixels.
	private RectF lineRect(ShowLine line) {
		ShowWord first = line.characterArr.get(0);
		ShowWord last = line.characterArr.get(line.characterArr.size() - 1);
		return new RectF(first.wordLeft * pageView_scale, line.LineTop * pageView_scale,
				last.wordRight * pageView_scale, line.LineBottom * pageView_scale);
	}
}
