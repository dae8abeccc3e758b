package com.briribex.kmpdfkit.pdfcommon;

import android.graphics.RectF;

/**
 * A word: its characters as text and the union of their boxes.
 */
public class TextWord extends RectF {
	public String w;

	public TextWord() {
		super();
		w = "";
	}

	public void Add(TextChar tc) {
		super.union(tc);
		w = w + tc.c;
	}
}
