package com.briribex.kmpdfkit.manager.controller;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.briribex.kmpdfkit.ReaderFixture;
import com.briribex.kmpdfkit.pdfcommon.KMPDFPageView;

/** Fingers on the reader view, at points given in page units of the displayed page. */
class Gestures {

    /** One finger through (x0, y0, x1, y1, ...); a single point is a tap. */
    static void touch(ReaderFixture f, float... xy) throws InterruptedException {
        KMPDFPageView pv = f.pageView();
        float s = pv.getWidth() / 612f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= xy.length; i += 2) {
            int k = Math.min(i, xy.length - 2);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            f.factory.getReaderView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, pv.getLeft() + xy[k] * s, pv.getTop() + xy[k + 1] * s, 0));
            ReaderFixture.settle();
        }
    }

    static MotionEvent at(ReaderFixture f, float x, float y) {
        KMPDFPageView pv = f.pageView();
        float s = pv.getWidth() / 612f;
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, pv.getLeft() + x * s, pv.getTop() + y * s, 0);
    }

    /** The page view's child of class c, or null. */
    static <T extends View> T child(ReaderFixture f, Class<T> c) {
        for (int i = 0; i < f.pageView().getChildCount(); i++) {
            if (c.isInstance(f.pageView().getChildAt(i)))
                return c.cast(f.pageView().getChildAt(i));
        }
        return null;
    }

    /** A menu resource of the framework, for the built-in popup menus. */
    static int menuRes() {
        return android.content.res.Resources.getSystem().getIdentifier("webview_copy", "menu", "android");
    }
}
