package com.briribex.kmpdfkit;

import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.briribex.kmpdfkit.contextmenu.KMPDFMenuItem;
import com.briribex.kmpdfkit.contextmenu.PopupMenuView;
import com.briribex.kmpdfkit.manager.KMPDFFactory;
import com.briribex.kmpdfkit.manager.controller.KMPDFContextMenuController;
import com.briribex.kmpdfkit.manager.listener.KMPDFContextMenuCallback;
import com.briribex.kmpdfkit.pdfcommon.KMPDFPageView;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A finger on a ReaderFixture's reader view at page points (PDF units from the top left of the shown LETTER page), and the menus it opens. */
public final class PageTouch {
    private final ReaderFixture f;
    private long down;

    public PageTouch(ReaderFixture f) {
        this.f = f;
    }

    /** View pixels per page point. */
    public float scale() {
        return f.pageView().getWidth() / 612f;
    }

    /** A page point in reader view pixels. */
    public PointF px(float x, float y) {
        KMPDFPageView pv = f.pageView();
        return new PointF(pv.getLeft() + x * scale(), pv.getTop() + y * scale());
    }

    /** One event at a page point; runs what it posts. */
    public void send(int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN)
            down = SystemClock.uptimeMillis();
        PointF p = px(x, y);
        f.factory.getReaderView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, p.x, p.y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void tap(float x, float y) throws InterruptedException {
        drag(x, y);
    }

    /**
     * Down at the first page point (x, y pairs), moving through the rest, resting so that background
     * work lands, up at the last; then past the double-tap time.
     */
    public void drag(float... xy) throws InterruptedException {
        send(MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2)
            send(MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
        if (xy.length > 2)
            ReaderFixture.settle();
        send(MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ReaderFixture.settle();
    }

    public void longPress(float x, float y) throws InterruptedException {
        send(MotionEvent.ACTION_DOWN, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        send(MotionEvent.ACTION_UP, x, y);
        ReaderFixture.settle();
    }

    /** Two fingers spread apart across the reader's middle, zooming in. */
    public void pinchOut() throws InterruptedException {
        View reader = f.factory.getReaderView();
        float cx = reader.getWidth() / 2f, cy = reader.getHeight() / 2f;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].y = cy;
        }
        int move = MotionEvent.ACTION_MOVE, second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | second, move, move, move, move, MotionEvent.ACTION_POINTER_UP | second, MotionEvent.ACTION_UP};
        // Spans pass the framework's minimum scaling span (27 mm) before the last moves zoom.
        float[] halves = {20, 20, 90, 110, 130, 150, 150, 150};
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < actions.length; i++) {
            float half = halves[i];
            coords[0].x = cx - half;
            coords[1].x = cx + half;
            int n = i == 0 || i == actions.length - 1 ? 1 : 2;
            reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, actions[i], n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        ReaderFixture.settle();
    }

    /** Drags an edit view by dx page points, laid out before the finger lifts as on a device. */
    public void dragView(View v, float dx) throws InterruptedException {
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + dx * scale(), y, 0));
        ReaderFixture.settle();
        v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x + dx * scale(), y, 0));
    }

    /** Draws the view as a screen frame would (Robolectric draws none). */
    public static <V extends View> V frame(V v) {
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
        return v;
    }

    /** Left, top and bottom of an annotation in page points from the top-left. */
    public static float[] place(PDAnnotation a) {
        PDRectangle r = a.getRectangle();
        return new float[]{r.getLowerLeftX(), 792 - r.getUpperRightY(), 792 - r.getLowerLeftY()};
    }

    /** A menu item on a framework menu resource whose options add the annotation type they were tapped for to hits. */
    public static KMPDFMenuItem menuItem(final List<String> hits) {
        KMPDFMenuItem item = new KMPDFMenuItem();
        item.menu_resId = Resources.getSystem().getIdentifier("webview_copy", "menu", "android");
        item.menuCallbacks.add((view, type) -> hits.add(String.valueOf(type)));
        return item;
    }

    /** Taps the first option of a shown menu. */
    public static void tapFirst(PopupMenuView menu) {
        ((ViewGroup) menu.getContentView()).getChildAt(0).performClick();
    }

    /** The views the host's context menu callback is asked to show a menu of that type for. */
    public List<View> hostMenus(final KMPDFContextMenuCallback.ContextMenuType type) {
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
