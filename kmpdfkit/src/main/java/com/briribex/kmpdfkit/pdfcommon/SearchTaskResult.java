package com.briribex.kmpdfkit.pdfcommon;

import android.graphics.RectF;

/**
 * A search hit: the keyword, its page and the boxes found there. One result at a time is held
 * globally as the current one.
 */
public class SearchTaskResult {
	public final String txt;
	public final int pageNumber;
	public final RectF[] searchBoxes;
	private static SearchTaskResult singleton;

	public SearchTaskResult(String _txt, int _pageNumber, RectF[] _searchBoxes) {
		txt = _txt;
		pageNumber = _pageNumber;
		searchBoxes = _searchBoxes;
	}

	public static SearchTaskResult get() {
		return singleton;
	}

	/**
	 * Null clears the current result.
	 */
	public static void set(SearchTaskResult r) {
		singleton = r;
	}
}
