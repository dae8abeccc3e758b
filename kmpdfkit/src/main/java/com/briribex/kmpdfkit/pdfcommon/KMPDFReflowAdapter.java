/*
 * Supplies one KMPDFReflowView per page of the core's document, reusing a recycled view when
 * given. No sizes are cached: every getView passes freshly created zero-valued PointF and RectF
 * objects, and refresh() does nothing.
 */
package com.briribex.kmpdfkit.pdfcommon;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter for reflowable Documents,
 *
 */
public class KMPDFReflowAdapter extends BaseAdapter {

    private final Context mContext;
    private final KMPDFCore mCore;

    public KMPDFReflowAdapter(Context c, KMPDFCore core) {
        mContext = c;
        mCore = core;
    }

    public int getCount() {
        return mCore.onCountPageSynchronized(false);
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        KMPDFReflowView pageView;
        if (convertView == null) {
            // A new view is sized to the parent's current width and height, which are 0 if the
            // parent has not been laid out yet.
            pageView = new KMPDFReflowView(mContext, mCore, new Point(parent.getWidth(), parent.getHeight()));
        } else {
            pageView = (KMPDFReflowView) convertView;
        }

        PointF pageSize = new PointF();
        RectF cropPageSize = new RectF();

        pageView.setPage(position, pageSize, cropPageSize);

        return pageView;
    }

    public void refresh() {
    }
}
