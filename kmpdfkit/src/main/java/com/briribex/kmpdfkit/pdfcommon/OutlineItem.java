package com.briribex.kmpdfkit.pdfcommon;

/**
 * One outline (table of contents) entry: nesting level (0 at the top), title and 0-based target
 * page, -1 without one.
 */
public class OutlineItem {
	public final int level;
	public final String title;
	public final int page;

	public OutlineItem(int level, String title, int page) {
		this.level = level;
		this.title = title;
		this.page = page;
	}
}
