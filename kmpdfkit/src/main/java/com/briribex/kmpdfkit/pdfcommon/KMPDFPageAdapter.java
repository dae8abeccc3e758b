/*
 * Supplies one KMPDFPageView per page of the core's document to a list-style view. getView reuses
 * a recycled view or builds one sized to the parent, then applies cached page and crop sizes or
 * shows a blank page and measures it on a background task. Results are cached per page index in
 * two SparseArrays, which refresh() empties.
 */
package com.briribex.kmpdfkit.pdfcommon;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.briribex.kmpdfkit.globaldata.Config;
import com.briribex.kmpdfkit.manager.KMPDFFactory;
import com.briribex.kmpdfkit.utlis.KMLogger;

/**
 * Adapter for paginated Documents,
 *
 */
public class KMPDFPageAdapter extends BaseAdapter {
    private static final String TAG = "KMPDFPageAdapter";

    private final Context mContext;
    private KMPDFCore mCore;
    private final FilePicker.FilePickerSupport mFilePickerSupport;
    private final KMPDFFactory kmpdfFactory;

    /**
     * Page sizes keyed by page index; written only when the measured page is still shown by its
     * view.
     */
    private final SparseArray<PointF> mPageSizes = new SparseArray<>();

    // 裁剪页面的大小
    private final SparseArray<RectF> cropPageSizes = new SparseArray<>();

    public KMPDFPageAdapter(Context c, FilePicker.FilePickerSupport filePickerSupport, final KMPDFFactory kmpdfFactory) {
        mContext = c;
        mFilePickerSupport = filePickerSupport;
        this.kmpdfFactory = kmpdfFactory;
        mCore = kmpdfFactory.core;
    }

    public int getCount() {
        if (mCore == null)
            return 0;
        return mCore.onCountPageSynchronized(false);
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final KMPDFPageView pageView;
        if (convertView == null) {
            pageView = new KMPDFPageView(mContext, mFilePickerSupport, kmpdfFactory, new Point(parent.getWidth(), parent.getHeight()));
        } else {
            // A recycled view is assumed to be a KMPDFPageView, as this adapter creates no other
            // view type.
            pageView = (KMPDFPageView) convertView;
        }

        PointF pageSize = mPageSizes.get(position);
        RectF cropPageSize = cropPageSizes.get(position);

        // Both caches must hold the page; a page whose crop was stored but whose size was not,
        // because its view moved on, is measured again.
        if (pageSize != null && cropPageSize != null) {
            // We already know the page size. Set it up
            // immediately
            pageView.setPage(position, pageSize, cropPageSize);
        } else {
            // Page size not known yet. Use the default size
            pageView.blank(position);

            AsyncTask<Void, Void, PointF> sizingTask = new AsyncTask<Void, Void, PointF>() {
                // Worked out off the UI thread; stored in cropPageSizes on it.
                private RectF crop;

                @Override
                protected PointF doInBackground(Void... params) {

                    PointF pagesize = mCore.getPageSize(position);
                    // In crop mode a failed smart cut returns null, which onPostExecute treats as
                    // nothing to apply; otherwise the crop is the full page, e.g. a 612 by 792
                    // page gives RectF(0, 0, 612, 792).
                    if (Config.cropMode) {
                        try {
                            crop = mCore.getPageBoundsBySmartCut(position);
                        } catch (Exception e) {
                            KMLogger.e(TAG, e.getMessage());
                            return null;
                        }
                    } else {
                        crop = new RectF(0, 0, pagesize.x, pagesize.y);
                    }

                    return pagesize;

                }

                @Override
                protected void onPostExecute(PointF result) {
                    super.onPostExecute(result);

                    if (result == null)
                        return;
                    // The crop is cached even if the view has been rebound to another page by now.
                    cropPageSizes.put(position, crop);

                    // We now know the page size
                    if (pageView.getPage() == position) {
                        // The size is cached and applied only while the view still shows this
                        // page, so a recycled view never gets another page's size.
                        mPageSizes.put(position, result);
                        pageView.setPage(position, result, crop);
                    }

                    cancel(true);
                }

            };

            sizingTask.execute();
        }

        return pageView;
    }

    /**
     * Clears both caches; pages already bound keep their sizes until getView is called for them
     * again.
     */
    public void refresh() {
        cropPageSizes.clear();
        mPageSizes.clear();
    }
}
