/*
 * Shows a page as reflowed text: setPage asks the core for the page's HTML, decodes it and puts
 * the styled result into this TextView. update reloads whatever page was last set or blanked.
 * onMeasure forces the width to the parent's, so the text wraps there while the height grows with
 * the text. The other KMPDFView calls keep no state and return neutral values.
 */
package com.briribex.kmpdfkit.pdfcommon;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.Html;
import android.widget.TextView;

import com.briribex.kmpdfkit.annotation.Annotation;
import com.briribex.kmpdfkit.annotation.link.LinkInfo;

import java.nio.charset.StandardCharsets;

/**
 * Page view of reflow mode: the page's text, re-laid-out from the core's HTML to the parent's
 * width. Drawing, selection and annotation calls of KMPDFView do nothing here.
 */
public class KMPDFReflowView extends TextView implements KMPDFView {
	private final KMPDFCore mCore;
	/**
	 * Only x is read, for the wrap width and the padding. The Point is held by reference.
	 */
	private final Point mParentSize;
	/**
	 * Last page given to setPage or blank. It is 0 before either is called.
	 */
	private int mPage;

	public KMPDFReflowView(Context c, KMPDFCore core, Point parentSize) {
		super(c);
		mCore = core;
		mParentSize = parentSize;
		setBackgroundColor(Color.WHITE);
		setTextColor(Color.BLACK);
		// For example, a parent 1080 wide gives 54 px on every side; integer division drops any
		// remainder.
		int padding = parentSize.x / 20;
		setPadding(padding, padding, padding, padding);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The text wraps at the parent's width, however the reader measures its children.
		super.onMeasure(MeasureSpec.makeMeasureSpec(mParentSize.x, MeasureSpec.EXACTLY), heightMeasureSpec);
	}

	/**
	 * Shows the page's text. size and expectedViewRect are not used.
	 */
	public void setPage(int page, PointF size, RectF expectedViewRect) {
		// Stored before fetching, so update retries this page even when the core has no HTML for
		// it.
		mPage = page;
		byte[] html = mCore.html(page);
		// A null result shows empty text instead of failing. The bytes are read as UTF-8 before
		// HTML parsing.
		setText(html == null ? "" : Html.fromHtml(new String(html, StandardCharsets.UTF_8)));
	}

	public void setScale(float scale) {
	}

	public int getPage() {
		return mPage;
	}

	public void blank(int page) {
		mPage = page;
		// The page number is kept, so a later update fills this view with that page.
		setText("");
	}

	public Hit passClickEvent(float x, float y) {
		// Every tap point reports no hit.
		return Hit.Nothing;
	}

	public LinkInfo hitLink(float x, float y) {
		return null;
	}

	public void selectText(float x0, float y0, float x1, float y1) {
	}

	public void deselectText() {
	}

	public boolean copySelection() {
		return false;
	}

	public boolean markupSelection(Annotation.Type type) {
		return false;
	}

	public void deleteSelectedAnnotation() {
	}

	public void setSearchBoxes(RectF[] searchBoxes) {
	}

	public void setLinkHighlighting(boolean f) {
	}

	public void deselectAnnotation() {
	}

	public void startDraw(float x, float y) {
	}

	public void erase_start(float x, float y) {
	}

	public void continueDraw(float x, float y) {
	}

	public void eraseDraw(float x, float y) {
	}

	public void cancelDraw() {
	}

	public boolean saveDraw() {
		return false;
	}

	public boolean saveAnnotation() {
		return false;
	}

	public boolean saveSquareOrCircle() {
		return false;
	}

	public void setChangeReporter(Runnable reporter) {
	}

	public void update() {
		// Fetches the HTML again for the stored page. Null size and rect are fine because setPage
		// ignores them.
		setPage(mPage, null, null);
	}

	public void updateHq(boolean update) {
	}

	public void removeHq() {
	}

	public void releaseResources() {
	}

	public void releaseBitmaps() {
	}

	public void selectViewText(float x0, float y0) {
	}

	public void removeViewText() {
	}

	public void closeMagnifier() {
	}

	public void releaseFormText() {
	}

	public void setSelectBox(RectF rectF) {
	}

	public void closeBubbleMenu() {
	}
}
