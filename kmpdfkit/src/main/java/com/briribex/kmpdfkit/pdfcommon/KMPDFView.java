/*
 * Declares what one displayed PDF page offers to the view that holds it. It covers binding a page
 * index with its size and expected view rect, scaling, and hit tests for clicks and links. It also
 * covers text selection and markup, drawing and erasing, saving annotations, search boxes,
 * high-quality rendering, and releasing bitmaps and resources.
 */
package com.briribex.kmpdfkit.pdfcommon;

import android.graphics.PointF;
import android.graphics.RectF;

import com.briribex.kmpdfkit.annotation.Annotation;
import com.briribex.kmpdfkit.annotation.link.LinkInfo;

public interface KMPDFView {

	void setPage(int page, PointF size, RectF expectedViewRect);
	void setScale(float scale);

	int getPage();

	void blank(int page);

	Hit passClickEvent(float x, float y);

	LinkInfo hitLink(float x, float y);

	void selectText(float x0, float y0, float x1, float y1);

	void deselectText();

	boolean copySelection();

	boolean markupSelection(Annotation.Type type);

	void deleteSelectedAnnotation();

	void setSearchBoxes(RectF searchBoxes[]);

	void setLinkHighlighting(boolean f);

	void deselectAnnotation();

	void startDraw(float x, float y);

	void erase_start(float x, float y);

	void continueDraw(float x, float y);

	void eraseDraw(float x, float y);

	void cancelDraw();

	boolean saveDraw();

	boolean saveAnnotation();

	boolean saveSquareOrCircle();

	/**
	 * Takes a plain Runnable, so a page view can report changes without knowing its owner's type.
	 */
	void setChangeReporter(Runnable reporter);

	void update();

	void updateHq(boolean update);

	void removeHq();

	void releaseResources();

	void releaseBitmaps();

	void selectViewText(float x0,float y0);

	void removeViewText();

	void closeMagnifier();

	void releaseFormText();

	void setSelectBox(RectF rectF);

    void closeBubbleMenu();
}
