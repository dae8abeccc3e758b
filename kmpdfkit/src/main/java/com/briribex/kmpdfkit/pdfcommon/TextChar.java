package com.briribex.kmpdfkit.pdfcommon;

import android.graphics.RectF;

/**
 * One character of page text and its box on the page.
 */
public class TextChar extends RectF {
	public char c;

	public TextChar(float x0, float y0, float x1, float y1, char _c) {
		super(x0, y0, x1, y1);
		c = _c;
	}
}
