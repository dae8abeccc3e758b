package com.briribex.kmpdfkit.pdfcommon;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Finds the words of a page that lie in reading order between the press point and the release
 * point of a selection box, and reports them line by line. Positions are first turned by the
 * page angle so that text runs left to right and lines top to bottom.
 */
class TextSelector {
	private final TextWord[][] mText;
	private final SelectBoxRect mSelectBox;
	private final int mAngle;

	TextSelector(TextWord[][] text, SelectBoxRect selectBox, int angle) {
		mText = text;
		mSelectBox = selectBox;
		mAngle = angle;
	}

	void select(TextProcessor tp) {
		if (mText == null || mSelectBox == null)
			return;

		PointF p0 = toReading(mSelectBox.firstPoint.x, mSelectBox.firstPoint.y);
		PointF p1 = toReading(mSelectBox.lastPoint.x, mSelectBox.lastPoint.y);
		// start is the upper point, end the lower one.
		PointF start = p0.y <= p1.y ? p0 : p1;
		PointF end = p0.y <= p1.y ? p1 : p0;

		for (TextWord[] line : mText) {
			RectF lineRect = new RectF();
			for (TextWord word : line)
				lineRect.union(toReading(word));
			if (lineRect.bottom < start.y || lineRect.top > end.y)
				continue;

			// The first line starts at the start point, the last ends at the end point; a line
			// that is both runs between the two x values.
			boolean first = lineRect.top <= start.y;
			boolean last = lineRect.bottom >= end.y;
			float from = first ? (last ? Math.min(start.x, end.x) : start.x) : -Float.MAX_VALUE;
			float to = last ? (first ? Math.max(start.x, end.x) : end.x) : Float.MAX_VALUE;

			boolean started = false;
			for (TextWord word : line) {
				RectF r = toReading(word);
				if (r.right < from || r.left > to)
					continue;
				if (!started) {
					tp.onStartLine();
					started = true;
				}
				tp.onWord(word);
			}
			if (started)
				tp.onEndLine();
		}
	}

	private PointF toReading(float x, float y) {
		switch (mAngle) {
			case 90:
				return new PointF(y, -x);
			case 180:
				return new PointF(-x, -y);
			case 270:
				return new PointF(-y, x);
			default:
				return new PointF(x, y);
		}
	}

	private RectF toReading(RectF rect) {
		PointF a = toReading(rect.left, rect.top);
		PointF b = toReading(rect.right, rect.bottom);
		return new RectF(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y));
	}
}
