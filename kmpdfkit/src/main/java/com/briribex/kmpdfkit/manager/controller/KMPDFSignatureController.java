/*
 * Places and manages signature images on the displayed page. startDrawSignature switches the edit
 * mode to SIGN_CREATE, records the image path and starts a background task. That task loads the
 * image scaled to fit the screen and compresses it, keeping the result in annotConfig. On success
 * it calls addSignViewOnPage and then notifies the listener. Saving, cancelling, deleting every
 * signature and choosing the menu item are handed to the displayed KMPDFPageView. Every method
 * returns false without acting when PermissionConfig.allowsAddSignature is off.
 */
package com.briribex.kmpdfkit.manager.controller;

import android.content.Context;
import android.os.AsyncTask;

import com.briribex.kmpdfkit.contextmenu.KMPDFMenuItem;
import com.briribex.kmpdfkit.globaldata.Config;
import com.briribex.kmpdfkit.globaldata.KMPDFAnnotEditMode;
import com.briribex.kmpdfkit.manager.KMPDFFactory;
import com.briribex.kmpdfkit.pdfcommon.KMPDFPageView;
import com.briribex.kmpdfkit.pdfcommon.KMPDFReaderView;
import com.briribex.kmpdfkit.rsa.PermissionConfig;
import com.briribex.kmpdfkit.utlis.KMBitmapUtil;

public class KMPDFSignatureController extends KMPDFAnnotController {

    /**
     * Holds the most recently started image task; each startDrawSignature call replaces this
     * reference with a new task.
     */
    private AsyncTask createSignatureImageAsyncTask;

    public KMPDFSignatureController(Context context, KMPDFFactory factory) {
        super(context, factory);
    }

    // 调用创建签名，在签名图片创建完成之后，调用addSignViewOnPage方法添加签名

    /**
     * 开始签名
     *
     * @param signImagePath 签名路径
     * @param listener      监听回调
     */
    public boolean startDrawSignature(final String signImagePath, final OnSignImageCreateListener listener) {
        if (!PermissionConfig.allowsAddSignature) return false;

        if (!enableOperate(KMPDFFactory.ControllerType.SIGNATURE)) {
            return false;
        }

        if (kmpdfFactory == null || kmpdfFactory.getReaderView() == null) {
            return false;
        }

        if (kmpdfFactory == null || kmpdfFactory.kmpdfAnnotEditMode == null || kmpdfFactory.annotConfig == null) {
            return false;
        }

        // The edit mode and reader mode change at once, before the image exists; a failed load
        // later leaves them at SIGN_CREATE and Viewing.
        kmpdfFactory.kmpdfAnnotEditMode.setPDFAnnotEditMode(KMPDFAnnotEditMode.Mode.SIGN_CREATE);
        ((KMPDFReaderView) kmpdfFactory.getReaderView()).setMode(KMPDFReaderView.Mode.Viewing);

        kmpdfFactory.annotConfig.chooseSignPicturePath = signImagePath;

        // doInBackground runs off the UI thread and writes the bitmap straight into the shared
        // annotConfig.
        createSignatureImageAsyncTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {

                // The image is fitted into a square box half the screen width on each side; with
                // Config.SCREEN_WIDTH 1080 the box is 540 by 540.
                kmpdfFactory.annotConfig.chooseSignPictureBitmap = KMBitmapUtil.createBitmapFitRect(kmpdfFactory.getReaderView().getContext(),
                        kmpdfFactory.annotConfig.chooseSignPicturePath,
                        Config.SCREEN_WIDTH / 2,
                        Config.SCREEN_WIDTH / 2,
                        false);

                // On a null or recycled bitmap the task ends early, and onPostExecute neither adds
                // the view nor calls the listener.
                if (kmpdfFactory.annotConfig.chooseSignPictureBitmap == null || kmpdfFactory.annotConfig.chooseSignPictureBitmap.isRecycled()) {
                    return false;
                }

                // The compressed bitmap replaces the scaled one in annotConfig;
                // compressImageForSize is called with 100.
                kmpdfFactory.annotConfig.chooseSignPictureBitmap = KMBitmapUtil.compressImageForSize(kmpdfFactory.annotConfig.chooseSignPictureBitmap, 100);

                return true;
            }

            @Override
            protected void onPostExecute(Object o) {
                // doInBackground returns a Boolean, so any result other than TRUE stops here and
                // nothing is added.
                if (!Boolean.TRUE.equals(o)) return;
                // 添加签名
                addSignViewOnPage();

                listener.onSignImageCreated();
                super.onPostExecute(o);
            }
        };

        // The method returns true as soon as the task is scheduled, before the image exists.
        createSignatureImageAsyncTask.execute();
        return true;
    }

    /**
     * 添加签名在页面上
     */
    public boolean addSignViewOnPage() {
        if (!PermissionConfig.allowsAddSignature) return false;

        if (!enableOperate(KMPDFFactory.ControllerType.SIGNATURE)) {
            return false;
        }

        if (kmpdfFactory == null || kmpdfFactory.getReaderView() == null) {
            return false;
        }

        KMPDFPageView pageView = (KMPDFPageView) kmpdfFactory.getReaderView().getDisplayedView();
        // When no page is displayed nothing is added, yet the method still returns true.
        if (pageView != null) {
            pageView.addSignViewOnPage();
        }
        return true;
    }

    /**
     * 保存签名批注
     */
    public boolean saveSignatureAnnot() {
        if (!PermissionConfig.allowsAddSignature) return false;

        if (!enableOperate(KMPDFFactory.ControllerType.SIGNATURE)) {
            return false;
        }

        if (kmpdfFactory == null || kmpdfFactory.getReaderView() == null) {
            return false;
        }

        KMPDFPageView pageView = (KMPDFPageView) kmpdfFactory.getReaderView().getDisplayedView();
        if (pageView == null) {
            return false;
        }

        pageView.saveSignImageView();
        return true;
    }

    /**
     * 删除签名批注
     */
    public boolean deleteSignatureAnnotView() {
        if (!PermissionConfig.allowsAddSignature) return false;

        if (!enableOperate(KMPDFFactory.ControllerType.SIGNATURE)) {
            return false;
        }

        if (kmpdfFactory == null || kmpdfFactory.getReaderView() == null) {
            return false;
        }

        KMPDFPageView pageView = (KMPDFPageView) kmpdfFactory.getReaderView().getDisplayedView();
        if (pageView == null) {
            return false;
        }

        pageView.cancelSignView();
        return true;
    }

    /**
     * 删除所有签名
     */
    public boolean deleteAllSign() {
        if (!PermissionConfig.allowsAddSignature) return false;

        // Unlike the other signature actions, this one does not check enableOperate.
        KMPDFPageView pageView;

        if (kmpdfFactory == null || kmpdfFactory.getReaderView() == null) {
            return false;
        }

        pageView = (KMPDFPageView) kmpdfFactory.getReaderView().getDisplayedView();
        if (pageView == null) {
            return false;
        }

        pageView.deleteAllSign();
        return true;
    }

    /**
     * 设置签名批注的菜单
     */
    public boolean setAnnotMenuItem(KMPDFMenuItem menuItem) {
        if (!PermissionConfig.allowsAddSignature) return false;

        if (kmpdfFactory == null || kmpdfFactory.annotConfig == null) {
            return false;
        }

        // The item is stored in annotConfig before any view check, so it stays there even when the
        // method returns false.
        kmpdfFactory.annotConfig.signatureKMPDFMenuItem = menuItem;

        KMPDFReaderView readerView = (KMPDFReaderView) kmpdfFactory.getReaderView();
        if (readerView == null) {
            return false;
        }

        KMPDFPageView page = (KMPDFPageView) readerView.getDisplayedView();
        if (page == null) {
            return false;
        }

        // Only the displayed page's cached signature menu is dismissed and dropped.
        if (page.signContextMenu != null) {
            if (page.signContextMenu.isShowing()) {
                page.signContextMenu.dismiss();
            }
            page.signContextMenu = null;
        }
        return true;
    }

    /**
     * Called on the UI thread, only after the image has loaded and addSignViewOnPage has run.
     */
    public interface OnSignImageCreateListener {
        void onSignImageCreated();
    }
}
