package com.briribex.kmpdfkit.pdfcommon;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

import com.briribex.kmpdfkit.manager.KMPDFFactory;

import java.util.LinkedList;

/**
 * Shows the pages of its adapter: the displayed page and its neighbours are laid out in a row
 * (horizontal paging) or a column (vertical paging and continuous scrolling), and are scrolled,
 * flung and scaled by gestures. Children are positioned in this view's own coordinates, so a
 * child's left/top is where it appears on screen.
 */
public class ReaderView extends AdapterView<Adapter>
        implements GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, Runnable {

    /**
     * The page-turn mode, shared by every reader view: HORIZONTAL_SCROLLING turns pages sideways
     * (page fitted to the width), VERTICAL_SCROLLING turns them up and down (whole page fitted,
     * i.e. its height for a portrait page), neither scrolls one continuous column (width fitted).
     */
    public static boolean HORIZONTAL_SCROLLING = false;
    public static boolean VERTICAL_SCROLLING = false;

    private static final int GAP = 20;
    private static final float MIN_SCALE = 1.0f;
    private static final float MAX_SCALE = 5.0f;
    private static final int SETTLE_DURATION = 400;
    private static final int FLING_RANGE = 100000;

    public KMPDFFactory kmpdfFactory;
    protected int mCurrent;
    public boolean mLinksEnabled = false;
    protected boolean savingAnnot = false;
    protected boolean mScaling = false;
    public boolean isAllowScale = true;
    protected IKMReaderViewCallback mReaderViewCallback;

    private Adapter mAdapter;
    private final SparseArray<View> mChildViews = new SparseArray<>();
    private final LinkedList<View> mViewCache = new LinkedList<>();
    private boolean mResetLayout;
    private int mViewMode = -1;
    private float mScale = 1.0f;
    private int mXScroll, mYScroll; // Scroll not yet applied by onLayout
    private boolean mUserInteracting, mScrollDisabled, mNeedSettle, mMoved;
    private float mLastFocusX, mLastFocusY;
    private int mScrollerLastX, mScrollerLastY;
    private int mDownCurrent; // The page displayed at the last touch down
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleGestureDetector;
    private final Scroller mScroller;

    public ReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, this);
        mScaleGestureDetector = new ScaleGestureDetector(context, this);
        mScroller = new Scroller(context);
    }

    /** The app is told of scrolling, taps on the page area, page changes and link jumps. */
    public void setReaderViewCallback(IKMReaderViewCallback callback) {
        mReaderViewCallback = callback;
    }

    // Hooks for subclasses. The notifying ones pass the event on to the app's callback.
    protected void onChildSetup(int i, View v) {}

    protected void onMoveToChild(int i) {
        if (mReaderViewCallback != null) mReaderViewCallback.onMoveToChild(i);
    }

    protected void onMoveOffChild(int i) {}

    protected void onSettle(View v) {}

    protected void onUnsettle(View v) {}

    protected void onNotInUse(View v) {}

    protected void onScaleChild(View v, Float scale) {}

    public void onScrolling() {
        if (mReaderViewCallback != null) mReaderViewCallback.onScrolling();
    }

    public void endScroll() {
        if (mReaderViewCallback != null) mReaderViewCallback.onEndScroll();
    }

    public void recordLastJumpPageNum(int page) {
        if (mReaderViewCallback != null) mReaderViewCallback.onRecordLastJumpPageNum(page);
    }

    @Override
    public Adapter getAdapter() {
        return mAdapter;
    }

    /**
     * Views made by the previous adapter are released and never recycled into the new one. The
     * displayed index is kept and clamped to the new page count at the next layout.
     */
    @Override
    public void setAdapter(Adapter adapter) {
        for (int i = 0; i < mChildViews.size(); i++)
            onNotInUse(mChildViews.valueAt(i));
        mChildViews.clear();
        mViewCache.clear();
        removeAllViewsInLayout();
        mAdapter = adapter;
        mResetLayout = true;
        requestLayout();
    }

    /** Builds every page again, e.g. after pages were deleted or the crop mode changed. */
    public void refreshAdapter() {
        recount();
        if (mAdapter instanceof KMPDFPageAdapter)
            ((KMPDFPageAdapter) mAdapter).refresh();
        setAdapter(mAdapter);
    }

    /**
     * reflow true sets every shown page up again from the adapter, where it stays; false only
     * redraws the shown pages.
     */
    public void refresh(boolean reflow) {
        recount();
        for (int i = 0; i < mChildViews.size(); i++) {
            if (reflow)
                mAdapter.getView(mChildViews.keyAt(i), mChildViews.valueAt(i), this);
            else
                ((KMPDFView) mChildViews.valueAt(i)).update();
        }
        requestLayout();
    }

    /** Page edits leave the core's cached page count alone: count again for the pages shown after one. */
    private void recount() {
        if (kmpdfFactory != null && kmpdfFactory.core != null)
            kmpdfFactory.core.onCountPageSynchronized(true);
    }

    @Override
    public View getSelectedView() {
        return getDisplayedView();
    }

    @Override
    public void setSelection(int position) {
        setDisplayedViewIndex(position);
    }

    public View getDisplayedView() {
        return mChildViews.get(mCurrent);
    }

    public int getDisplayedViewIndex() {
        return mCurrent;
    }

    /** The page view for index i, or null when that page is not laid out. */
    public View getView(int i) {
        return mChildViews.get(i);
    }

    /** Jumps to page i, shown from its start at the current zoom; the page left is recorded. */
    public void setDisplayedViewIndex(int i) {
        if (i < 0 || (mAdapter != null && i >= mAdapter.getCount()))
            return;
        if (i != mCurrent) {
            recordLastJumpPageNum(mCurrent);
            onMoveOffChild(mCurrent);
            mCurrent = i;
            onMoveToChild(i);
        }
        mResetLayout = true;
        requestLayout();
    }

    public void resetupChildren() {
        for (int i = 0; i < mChildViews.size(); i++)
            onChildSetup(mChildViews.keyAt(i), mChildViews.valueAt(i));
    }

    public void applyToChildren(ViewMapper mapper) {
        for (int i = 0; i < mChildViews.size(); i++)
            mapper.applyToView(mChildViews.valueAt(i));
    }

    // Geometry along the page-turn ("main") axis or across it.
    private int extent(boolean main) {
        return main == HORIZONTAL_SCROLLING ? getWidth() : getHeight();
    }

    private int size(View v, boolean main) {
        return main == HORIZONTAL_SCROLLING ? v.getMeasuredWidth() : v.getMeasuredHeight();
    }

    /** Where v will be once the pending scroll is applied. */
    private int pos(View v, boolean main) {
        return main == HORIZONTAL_SCROLLING ? v.getLeft() + mXScroll : v.getTop() + mYScroll;
    }

    private void place(View v, int main, int cross) {
        if (HORIZONTAL_SCROLLING)
            v.layout(main, cross, main + v.getMeasuredWidth(), cross + v.getMeasuredHeight());
        else
            v.layout(cross, main, cross + v.getMeasuredWidth(), main + v.getMeasuredHeight());
    }

    /** The page's natural size, fitted to this view by the page-turn mode and zoomed by mScale. */
    private void measureView(View v) {
        v.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        float w = Math.max(v.getMeasuredWidth(), 1), h = Math.max(v.getMeasuredHeight(), 1);
        float fit = !HORIZONTAL_SCROLLING && VERTICAL_SCROLLING
                ? Math.min(getWidth() / w, getHeight() / h) : getWidth() / w;
        v.measure(MeasureSpec.makeMeasureSpec((int) (w * fit * mScale), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) (h * fit * mScale), MeasureSpec.EXACTLY));
        onScaleChild(v, mScale);
    }

    /** The laid-out view of page i, made (recycling a cached view) and set up if needed. */
    private View child(int i) {
        View v = mChildViews.get(i);
        if (v == null) {
            v = mAdapter.getView(i, mViewCache.poll(), this);
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            if (lp == null)
                lp = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            addViewInLayout(v, 0, lp, true);
            mChildViews.put(i, v);
            onChildSetup(i, v);
        }
        measureView(v);
        return v;
    }

    private void recycle(int k) {
        View v = mChildViews.valueAt(k);
        mChildViews.removeAt(k);
        removeViewInLayout(v);
        onNotInUse(v);
        mViewCache.add(v);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (mAdapter == null || getWidth() == 0 || getHeight() == 0)
            return;
        int mode = (HORIZONTAL_SCROLLING ? 1 : 0) + (VERTICAL_SCROLLING ? 2 : 0);
        if (mode != mViewMode) {
            mViewMode = mode;
            mResetLayout = true;
        }
        if (mResetLayout) {
            mResetLayout = false;
            mXScroll = mYScroll = 0;
            mNeedSettle = true;
            while (mChildViews.size() > 0)
                recycle(0);
        }
        int count = mAdapter.getCount();
        if (count == 0)
            return;
        mCurrent = Math.max(0, Math.min(mCurrent, count - 1));
        boolean paging = HORIZONTAL_SCROLLING || VERTICAL_SCROLLING;
        int vp = extent(true), vc = extent(false);

        View cv = mChildViews.get(mCurrent);
        int m, c;
        if (cv == null) {
            cv = child(mCurrent);
            m = paging ? Math.max((vp - size(cv, true)) / 2, 0) : 0;
            c = 0;
        } else {
            measureView(cv);
            m = pos(cv, true);
            c = pos(cv, false);
            // The displayed page is the one across the middle of the view.
            while (true) {
                View old = cv;
                if (m + size(cv, true) + GAP / 2 < vp / 2 && mCurrent + 1 < count) {
                    onMoveOffChild(mCurrent);
                    m += size(cv, true) + GAP;
                    cv = child(++mCurrent);
                } else if (m - GAP / 2 > vp / 2 && mCurrent > 0) {
                    onMoveOffChild(mCurrent);
                    cv = child(--mCurrent);
                    m -= size(cv, true) + GAP;
                } else {
                    break;
                }
                c += (size(old, false) - size(cv, false)) / 2;
                onUnsettle(old);
                onMoveToChild(mCurrent);
            }
        }
        mXScroll = mYScroll = 0;

        // Across the main axis the page is centred if it fits, else kept covering the view.
        int cs = size(cv, false);
        c = cs <= vc ? (vc - cs) / 2 : Math.max(vc - cs, Math.min(c, 0));

        // Lay out the neighbours that are visible, and at least one on each side. In continuous
        // mode the column may not leave a gap before the first page or after the last one.
        int first, last;
        for (int pass = 0; ; pass++) {
            place(cv, m, c);
            int centre = c + cs / 2;
            int p = m + size(cv, true) + GAP;
            for (last = mCurrent; last + 1 < count && (p < vp || last == mCurrent); ) {
                View v = child(++last);
                place(v, p, centre - size(v, false) / 2);
                p += size(v, true) + GAP;
            }
            int end = p - GAP;
            p = m;
            for (first = mCurrent; first > 0 && (p > 0 || first == mCurrent); ) {
                View v = child(--first);
                p -= size(v, true) + GAP;
                place(v, p, centre - size(v, false) / 2);
            }
            int start = p;
            int shift = 0;
            if (!paging) {
                if (last == count - 1 && end < vp)
                    shift = vp - end;
                if (first == 0 && start + shift > 0)
                    shift = -start;
            }
            if (shift == 0 || pass == 1)
                break;
            m += shift;
            mScroller.forceFinished(true);
        }
        for (int k = mChildViews.size() - 1; k >= 0; k--) {
            int i = mChildViews.keyAt(k);
            if (i < first || i > last)
                recycle(k);
        }

        // Once the user lets go and motion ends, a paged view slides its page onto the screen,
        // then the page is settled (rendered in high quality) and the end of scrolling reported.
        if (mNeedSettle && !mUserInteracting && mScroller.isFinished()) {
            mNeedSettle = false;
            int size = size(cv, true);
            int d = !paging ? 0 : size <= vp ? (vp - size) / 2 - m : m > 0 ? -m : Math.max(vp - m - size, 0);
            if (d != 0) {
                startScroll(HORIZONTAL_SCROLLING ? d : 0, HORIZONTAL_SCROLLING ? 0 : d);
            } else {
                final View v = cv;
                final boolean moved = mMoved;
                mMoved = false;
                post(new Runnable() {
                    public void run() {
                        onSettle(v);
                        if (moved)
                            endScroll();
                    }
                });
            }
        }
    }

    private void startScroll(int dx, int dy) {
        mScrollerLastX = mScrollerLastY = 0;
        mScroller.startScroll(0, 0, dx, dy, SETTLE_DURATION);
        postOnAnimation(this);
    }

    /** Steps the scroller's animation, one frame per call. */
    @Override
    public void run() {
        if (mScroller.computeScrollOffset()) {
            mXScroll += mScroller.getCurrX() - mScrollerLastX;
            mYScroll += mScroller.getCurrY() - mScrollerLastY;
            mScrollerLastX = mScroller.getCurrX();
            mScrollerLastY = mScroller.getCurrY();
        }
        if (mScroller.isFinished())
            mNeedSettle = true;
        else
            postOnAnimation(this);
        requestLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isAllowScale)
            mScaleGestureDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mUserInteracting = true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mUserInteracting = false;
            mNeedSettle = true;
            requestLayout();
        }
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        mScroller.forceFinished(true);
        mScrollDisabled = false;
        mDownCurrent = mCurrent;
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {}

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (!mScrollDisabled) {
            mXScroll -= (int) distanceX;
            mYScroll -= (int) distanceY;
            mMoved = true;
            requestLayout();
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {}

    /**
     * In a paging mode, a fling at the page's edge turns to the neighbouring page, unless the drag
     * already turned one; any other fling scrolls within the page (continuous mode: the column).
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        View cv = getDisplayedView();
        if (mScrollDisabled || cv == null)
            return true;
        mMoved = true;
        boolean h = HORIZONTAL_SCROLLING, paging = h || VERTICAL_SCROLLING;
        int vp = extent(true), m = pos(cv, true), size = size(cv, true);
        boolean forward = (h ? velocityX : velocityY) < 0;
        View next = getView(mCurrent + (forward ? 1 : -1));
        if (paging && next != null && mCurrent == mDownCurrent && (forward ? m + size <= vp : m >= 0)) {
            int ns = size(next, true);
            int d = forward ? Math.max((vp - ns) / 2, 0) - (m + size + GAP) : Math.min((vp - ns) / 2, vp - ns) - (m - GAP - ns);
            startScroll(h ? d : 0, h ? 0 : d);
            return true;
        }
        int c = pos(cv, false), cLo = Math.min(extent(false) - size(cv, false), 0) - c, cHi = Math.max(cLo, -c);
        int mLo = paging ? Math.min(vp - size, 0) - m : -FLING_RANGE, mHi = paging ? Math.max(mLo, -m) : FLING_RANGE;
        mScrollerLastX = mScrollerLastY = 0;
        mScroller.fling(0, 0, (int) velocityX, (int) velocityY,
                h ? mLo : cLo, h ? mHi : cHi, h ? cLo : mLo, h ? cHi : mHi);
        postOnAnimation(this);
        return true;
    }

    /** Zooms every page, keeping the point under the fingers in place and following them. */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float previous = mScale;
        mScale = Math.min(Math.max(mScale * detector.getScaleFactor(), MIN_SCALE), MAX_SCALE);
        View cv = getDisplayedView();
        if (cv != null) {
            float factor = mScale / previous;
            float fx = detector.getFocusX() - (cv.getLeft() + mXScroll);
            float fy = detector.getFocusY() - (cv.getTop() + mYScroll);
            mXScroll += (int) (fx - fx * factor + detector.getFocusX() - mLastFocusX);
            mYScroll += (int) (fy - fy * factor + detector.getFocusY() - mLastFocusY);
            mLastFocusX = detector.getFocusX();
            mLastFocusY = detector.getFocusY();
            mMoved = true;
            requestLayout();
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        mScaling = true;
        // Scrolling is ignored until the next touch down, so lifting one finger does not jump.
        mScrollDisabled = true;
        mLastFocusX = detector.getFocusX();
        mLastFocusY = detector.getFocusY();
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        mScaling = false;
    }
}
