package com.briribex.kmpdfkit.pdfcommon;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Text selection box in page units: min/max edges, plus the press point and the release point in
 * their original order.
 */
class SelectBoxRect extends RectF {
	PointF firstPoint;
	PointF lastPoint;
}
