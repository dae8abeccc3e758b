package com.briribex.kmpdfkit.manager.controller;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.briribex.kmpdfkit.ReaderFixture;
import com.briribex.kmpdfkit.manager.KMPDFFactory;
import com.briribex.kmpdfkit.manager.listener.KMPDFContextMenuCallback;
import com.briribex.kmpdfkit.pdfcommon.KMPDFPageView;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Touches in page points on the displayed (LETTER) page of a ReaderFixture, and what its saved file holds. */
final class PageTouch {
    private final ReaderFixture f;

    PageTouch(ReaderFixture f) {
        this.f = f;
    }

    /** View pixels per page point. */
    float scale() {
        return f.pageView().getWidth() / 612f;
    }

    MotionEvent at(int action, float x, float y) {
        KMPDFPageView pv = f.pageView();
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, pv.getLeft() + x * scale(), pv.getTop() + y * scale(), 0);
    }

    void tap(float x, float y) throws InterruptedException {
        f.factory.getReaderView().dispatchTouchEvent(at(MotionEvent.ACTION_DOWN, x, y));
        f.factory.getReaderView().dispatchTouchEvent(at(MotionEvent.ACTION_UP, x, y));
        ReaderFixture.settle();
    }

    /** Drags an edit view by dx page points, laid out before the finger lifts as on a device. */
    void drag(View v, float dx) throws InterruptedException {
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + dx * scale(), y, 0));
        ReaderFixture.settle();
        v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x + dx * scale(), y, 0));
    }

    /** Draws the view as a screen frame would (Robolectric draws none). */
    static <V extends View> V frame(V v) {
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
        return v;
    }

    /** Saves through the document controller; the annotations of that type on page 0 of the file. */
    <T> List<T> saved(File pdf, Class<T> type) throws Exception {
        ReaderFixture.settle();
        assertTrue(((KMPDFDocumentController) f.controller(KMPDFFactory.ControllerType.DOCUMENT)).save());
        List<T> list = new ArrayList<T>();
        for (PDAnnotation a : Loader.loadPDF(Files.readAllBytes(pdf.toPath())).getPage(0).getAnnotations())
            if (type.isInstance(a))
                list.add(type.cast(a));
        return list;
    }

    /** Left, top and bottom of an annotation in page points from the top-left. */
    static float[] place(PDAnnotation a) {
        PDRectangle r = a.getRectangle();
        return new float[]{r.getLowerLeftX(), 792 - r.getUpperRightY(), 792 - r.getLowerLeftY()};
    }

    /** The views the host's context menu callback is asked to show a menu of that type for. */
    List<View> hostMenus(final KMPDFContextMenuCallback.ContextMenuType type) {
        final List<View> shown = new ArrayList<View>();
        ((KMPDFContextMenuController) f.controller(KMPDFFactory.ControllerType.CONTEXT_MENU)).setContextMenuCallback(new KMPDFContextMenuCallback() {
            public void onShowContextMenu(ContextMenuType menuType, View v) {
                if (menuType == type) shown.add(v);
            }

            public void onDismissContextMenu(ContextMenuType menuType, View v) {
            }
        });
        return shown;
    }
}
