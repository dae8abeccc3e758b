package com.briribex.kmpdfkit.manager.controller;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.briribex.kmpdfkit.ReaderFixture;
import com.briribex.kmpdfkit.contextmenu.KMPDFMenuItem;
import com.briribex.kmpdfkit.contextmenu.PopupMenuView;
import com.briribex.kmpdfkit.pdfcommon.KMPDFPageView;

import java.time.Duration;
import java.util.List;

/** Touches on the reader view as a finger makes them, at page points (PDF units, top-left origin). */
class ReaderTouches {
    private final ReaderFixture f;
    private long down;

    ReaderTouches(ReaderFixture f) {
        this.f = f;
    }

    /** A page point (page units) in reader view pixels. */
    PointF at(float px, float py) {
        KMPDFPageView pv = f.pageView();
        float s = pv.getWidth() / f.factory.core.getPageSize(0).x;
        return new PointF(pv.getLeft() + px * s, pv.getTop() + py * s);
    }

    PointF at(RectF r) {
        return at(r.centerX(), r.centerY());
    }

    void send(int action, PointF p) {
        if (action == MotionEvent.ACTION_DOWN)
            down = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, p.x, p.y, 0);
        f.factory.getReaderView().dispatchTouchEvent(e);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void longPress(PointF p) throws InterruptedException {
        send(MotionEvent.ACTION_DOWN, p);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        send(MotionEvent.ACTION_UP, p);
        ReaderFixture.settle();
    }

    /** DOWN at a, five MOVEs to b, UP at b. */
    void drag(PointF a, PointF b) throws InterruptedException {
        send(MotionEvent.ACTION_DOWN, a);
        for (int i = 1; i <= 5; i++) {
            send(MotionEvent.ACTION_MOVE, new PointF(a.x + (b.x - a.x) * i / 5, a.y + (b.y - a.y) * i / 5));
            ReaderFixture.settle();
        }
        send(MotionEvent.ACTION_UP, b);
        ReaderFixture.settle();
    }

    void tap(PointF p) throws InterruptedException {
        send(MotionEvent.ACTION_DOWN, p);
        send(MotionEvent.ACTION_UP, p);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ReaderFixture.settle();
    }

    /** A menu item on a framework menu resource whose callbacks record their position into hits. */
    static KMPDFMenuItem menuItem(Context c, final List<String> hits, final String name) {
        KMPDFMenuItem item = new KMPDFMenuItem();
        item.menu_resId = c.getResources().getIdentifier("webview_copy", "menu", "android");
        item.menuCallbacks.add((view, type) -> hits.add(name + " " + type));
        return item;
    }

    /** Taps the first option of a shown bubble menu. */
    static void tapFirst(PopupMenuView menu) {
        ((ViewGroup) menu.getContentView()).getChildAt(0).performClick();
    }
}
