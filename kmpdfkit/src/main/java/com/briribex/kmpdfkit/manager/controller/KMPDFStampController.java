/*
 * Configures stamp annotations through the factory's shared annotConfig and edit-mode object. The
 * start methods store the stamp source and type, switch the edit mode to STAMP_CREATE and put the
 * reader view in Viewing mode. The create methods do the same and also call createStampAnnotation
 * at the given point on the displayed page view. Image stamps first decode and shrink the file on
 * a background AsyncTask, and the result is written into annotConfig on the UI thread.
 * stopDrawStamp clears the edit mode and then delegates to saveDrawStamp, and deleteStampAnnotView
 * removes the stamp view before clearing the mode.
 */
package com.briribex.kmpdfkit.manager.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.briribex.kmpdfkit.annotation.Annotation;
import com.briribex.kmpdfkit.annotation.stamp.StampConfig;
import com.briribex.kmpdfkit.annotation.stamp.StampType;
import com.briribex.kmpdfkit.annotation.stamp.TextStampConfig;
import com.briribex.kmpdfkit.contextmenu.KMPDFMenuItem;
import com.briribex.kmpdfkit.globaldata.Config;
import com.briribex.kmpdfkit.globaldata.KMPDFAnnotEditMode;
import com.briribex.kmpdfkit.manager.KMPDFFactory;
import com.briribex.kmpdfkit.manager.listener.KMPDFCreateStampFinishCallback;
import com.briribex.kmpdfkit.pdfcommon.KMPDFPageView;
import com.briribex.kmpdfkit.pdfcommon.KMPDFReaderView;
import com.briribex.kmpdfkit.rsa.PermissionConfig;
import com.briribex.kmpdfkit.utlis.KMBitmapUtil;

/**
 * 印章相关的controller
 */
public class KMPDFStampController extends KMPDFAnnotController {

    /**
     * Holds the latest image-decoding task, shared by startDrawImageStamp and createImageStamp. A
     * new call cancels the previous task with cancel(false). That does not interrupt a running
     * doInBackground, but per AsyncTask rules a cancelled task gets onCancelled instead of
     * onPostExecute, so its bitmap never reaches annotConfig.
     */
    private AsyncTask createStampImageAsyncTask;

    /**
     * 初始化
     * @param context
     * @param kmpdfFactory
     */
    public KMPDFStampController(Context context, KMPDFFactory kmpdfFactory) {
        super(context, kmpdfFactory);
    }

    /**
     * 对外接口，开始绘制标准印章
     * @param standardStampImageRes 标准印章资源
     * @return 是否成功开始绘制，不代表创建成功
     */
    public boolean startDrawStandardStamp(StampConfig.STANDARD_STAMP_RES standardStampImageRes) {
        // The permission flag is checked before anything else, so a disallowed call returns false
        // without touching annotConfig or the edit mode.
        if (!PermissionConfig.allowsAddStandardStamp){
            return false;
        }
        if (!enableOperate(KMPDFFactory.ControllerType.STAMP))
        {
            return false;
        }

        if (kmpdfFactory == null
                || kmpdfFactory.annotConfig == null
                || kmpdfFactory.kmpdfAnnotEditMode == null)
        {
            return false;
        }

        // These writes to the shared annotConfig and the edit mode happen before the reader-view
        // check below, so they persist even when this method then returns false.
        kmpdfFactory.annotConfig.standardStampImageRes = standardStampImageRes;
        kmpdfFactory.annotConfig.stampType = StampType.STANDARD_STAMP;
        kmpdfFactory.kmpdfAnnotEditMode.setPDFAnnotEditMode(KMPDFAnnotEditMode.Mode.STAMP_CREATE);

        // A false result from here means the stamp settings and STAMP_CREATE mode are already in
        // place and only the reader-view mode switch was skipped.
        if (kmpdfFactory == null
                || kmpdfFactory.getReaderView() == null
                || !(kmpdfFactory.getReaderView() instanceof KMPDFReaderView)) {
            return false;
        }
        ((KMPDFReaderView) kmpdfFactory.getReaderView()).setMode(KMPDFReaderView.Mode.Viewing);

        return true;
    }

    /**
     * 对外接口，开始绘制文字印章
     * @param textStampConfig 印章配置
     * @return 是否成功开始绘制，不代表创建成功
     */
    public boolean startDrawTextStamp(TextStampConfig textStampConfig) {
        // This follows the same steps as startDrawStandardStamp, but checks the customized-stamp
        // permission and stores a text configuration instead of a resource.
        if (!PermissionConfig.allowsAddCustomizedStamp){
            return false;
        }
        if (!enableOperate(KMPDFFactory.ControllerType.STAMP)) {
            return false;
        }
        if (kmpdfFactory == null
                || kmpdfFactory.annotConfig == null
                || kmpdfFactory.kmpdfAnnotEditMode == null)
        {
            return false;
        }

        // The caller's TextStampConfig reference is stored as is, so later changes the caller
        // makes to that object are visible through annotConfig.
        kmpdfFactory.annotConfig.currnetTextStampConfig = textStampConfig;
        kmpdfFactory.annotConfig.stampType = StampType.TEXT_STAMP;
        kmpdfFactory.kmpdfAnnotEditMode.setPDFAnnotEditMode(KMPDFAnnotEditMode.Mode.STAMP_CREATE);

        if (kmpdfFactory == null
                || kmpdfFactory.getReaderView() == null
                || !(kmpdfFactory.getReaderView() instanceof KMPDFReaderView)) {
            return false;
        }

        ((KMPDFReaderView) kmpdfFactory.getReaderView()).setMode(KMPDFReaderView.Mode.Viewing);

        return true;
    }

    /**
     * Called on the UI thread from onPostExecute with true when the decoded bitmap is non-null and
     * not recycled, and false otherwise.
     */
    public interface OnImageStampCreateListener {
        void onImageStampCreated(boolean isSuccess);
    }

    /**
     * 对外接口，开始绘制图片印章
     * @param path 要创建的图片文件路径
     * @return 是否成功开始绘制，不代表创建成功
     */
    public boolean startDrawImageStamp(final String path, final OnImageStampCreateListener onImageStampCreateListener) {
        if (!PermissionConfig.allowsAddImage){
            return false;
        }
        if (!enableOperate(KMPDFFactory.ControllerType.STAMP)) {
            return false;
        }
        if (kmpdfFactory == null
                || kmpdfFactory.annotConfig == null
                || kmpdfFactory.kmpdfAnnotEditMode == null
                || kmpdfFactory.getReaderView() == null)
        {
            return false;
        }
        // Returning true only means the task was queued. The bitmap arrives later, and the
        // listener reports the outcome. An earlier call still decoding is dropped.
        if (createStampImageAsyncTask != null)
            createStampImageAsyncTask.cancel(false);
        createStampImageAsyncTask = new AsyncTask(){
            @Override
            protected Object doInBackground(Object[] objects) {
                // The annotConfig fields are written on the UI thread. A null or recycled bitmap
                // goes in the field, and onPostExecute reports that as failure.
                return imageStampBitmap(path);
            }

            @Override
            protected void onPostExecute(Object o) {
                kmpdfFactory.annotConfig.stampType = StampType.IMAGE_STAMP;
                kmpdfFactory.annotConfig.imageStampPath = path;
                kmpdfFactory.annotConfig.imageStampBitmap = (Bitmap) o;
                // The listener is optional. Success depends only on the bitmap doInBackground
                // returned.
                if (onImageStampCreateListener != null) {
                    if (kmpdfFactory.annotConfig.imageStampBitmap == null
                            || kmpdfFactory.annotConfig.imageStampBitmap.isRecycled()) {
                        onImageStampCreateListener.onImageStampCreated(false);
                    }
                    else {
                        onImageStampCreateListener.onImageStampCreated(true);
                    }
                }
                // STAMP_CREATE is set only after the bitmap is stored, and it is set whether or
                // not decoding succeeded.
                kmpdfFactory.kmpdfAnnotEditMode.setPDFAnnotEditMode(KMPDFAnnotEditMode.Mode.STAMP_CREATE);
                super.onPostExecute(o);
            }
        };
        // THREAD_POOL_EXECUTOR lets the decode run alongside other AsyncTasks instead of waiting
        // on the default serial executor.
        createStampImageAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // This check runs after the task is queued, so a false return here does not stop the
        // background decode from later filling annotConfig and setting STAMP_CREATE.
        if (!(kmpdfFactory.getReaderView() instanceof KMPDFReaderView)) {
            return false;
        }
        ((KMPDFReaderView) kmpdfFactory.getReaderView()).setMode(KMPDFReaderView.Mode.Viewing);

        return true;
    }

    /**
     * 对外接口，创建标准印章
     * @param x 点击点的x坐标
     * @param y 点击点的y坐标
     * @param standardStampImageRes 标准印章资源
     * @return 是否成功创建
     */
    public boolean createStandardStamp(float x, float y, StampConfig.STANDARD_STAMP_RES standardStampImageRes){
        // Unlike startDrawStandardStamp, this places the stamp immediately at (x, y) on the page
        // currently displayed, using the settings it has just stored.
        if (!PermissionConfig.allowsAddStandardStamp){
            return false;
        }
        if (!enableOperate(KMPDFFactory.ControllerType.STAMP))
        {
            return false;
        }

        if (kmpdfFactory == null
                || kmpdfFactory.annotConfig == null
                || kmpdfFactory.kmpdfAnnotEditMode == null)
        {
            return false;
        }

        kmpdfFactory.annotConfig.standardStampImageRes = standardStampImageRes;
        kmpdfFactory.annotConfig.stampType = StampType.STANDARD_STAMP;
        kmpdfFactory.kmpdfAnnotEditMode.setPDFAnnotEditMode(KMPDFAnnotEditMode.Mode.STAMP_CREATE);

        if (kmpdfFactory == null
                || kmpdfFactory.getReaderView() == null
                || !(kmpdfFactory.getReaderView() instanceof KMPDFReaderView)) {
            return false;
        }

        // Only the currently displayed page view receives the stamp. Its createStampAnnotation
        // reads the stamp type and source from the annotConfig written above.
        KMPDFPageView pageView = (KMPDFPageView) kmpdfFactory.getReaderView().getDisplayedView();
        if (pageView == null)
        {
            return false;
        }
        pageView.createStampAnnotation(x, y);
        // The add-annotation callback is optional and is notified only after the stamp widget has
        // been attached.
        if (kmpdfFactory.kmpdfAddAnnotCallback != null) {
            kmpdfFactory.kmpdfAddAnnotCallback.onAttachAnnotWidgetFinished(Annotation.Type.STAMP);
        }
        return true;
    }

    /**
     * 对外接口，创建文字印章
     * @param x 点击点的x坐标
     * @param y 点击点的y坐标
     * @param textStampConfig 文字印章配置
     * @return 是否成功创建
     */
    public boolean createTextStamp(float x, float y, TextStampConfig textStampConfig){
        // This mirrors createStandardStamp, but checks the customized-stamp permission and stores
        // the text configuration before placing the stamp at (x, y).
        if (!PermissionConfig.allowsAddCustomizedStamp){
            return false;
        }
        if (!enableOperate(KMPDFFactory.ControllerType.STAMP)) {
            return false;
        }
        if (kmpdfFactory == null
                || kmpdfFactory.annotConfig == null
                || kmpdfFactory.kmpdfAnnotEditMode == null)
        {
            return false;
        }

        // As in startDrawTextStamp, the caller's TextStampConfig is held by reference in the
        // shared annotConfig.
        kmpdfFactory.annotConfig.currnetTextStampConfig = textStampConfig;
        kmpdfFactory.annotConfig.stampType = StampType.TEXT_STAMP;
        kmpdfFactory.kmpdfAnnotEditMode.setPDFAnnotEditMode(KMPDFAnnotEditMode.Mode.STAMP_CREATE);

        if (kmpdfFactory == null
                || kmpdfFactory.getReaderView() == null
                || !(kmpdfFactory.getReaderView() instanceof KMPDFReaderView)) {
            return false;
        }

        KMPDFPageView pageView = (KMPDFPageView) kmpdfFactory.getReaderView().getDisplayedView();
        if (pageView == null)
        {
            return false;
        }
        // If no page view is displayed, the method returns false above, but the text stamp
        // settings and STAMP_CREATE mode remain set.
        pageView.createStampAnnotation(x, y);
        if (kmpdfFactory.kmpdfAddAnnotCallback != null) {
            kmpdfFactory.kmpdfAddAnnotCallback.onAttachAnnotWidgetFinished(Annotation.Type.STAMP);
        }
        return true;
    }

    /**
     * 对外接口，创建图片印章
     * @param x 点击点的x坐标
     * @param y 点击点的y坐标
     * @param imagePath 图片文件路径
     * @return 是否成功创建
     */
    public boolean createImageStamp(final float x, final float y, final String imagePath){
        // Same gates as startDrawImageStamp, but placement happens inside the task's
        // onPostExecute, once the bitmap is ready.
        if (!PermissionConfig.allowsAddImage){
            return false;
        }
        if (!enableOperate(KMPDFFactory.ControllerType.STAMP)) {
            return false;
        }
        if (kmpdfFactory == null
                || kmpdfFactory.annotConfig == null
                || kmpdfFactory.kmpdfAnnotEditMode == null
                || kmpdfFactory.getReaderView() == null) {
            return false;
        }

        // Returns true once the task is queued. The stamp is placed later in onPostExecute, using
        // the bitmap stored in annotConfig there. An earlier call still decoding is dropped.
        if (createStampImageAsyncTask != null)
            createStampImageAsyncTask.cancel(false);
        createStampImageAsyncTask = new AsyncTask(){
            @Override
            protected Object doInBackground(Object[] objects) {
                return imageStampBitmap(imagePath);
            }

            @Override
            protected void onPostExecute(Object o) {
                kmpdfFactory.annotConfig.stampType = StampType.IMAGE_STAMP;
                kmpdfFactory.annotConfig.imageStampPath = imagePath;
                kmpdfFactory.annotConfig.imageStampBitmap = (Bitmap) o;
                // If the reader view is not a KMPDFReaderView, no stamp is placed, but the bitmap
                // is still stored and STAMP_CREATE is still set below.
                if (kmpdfFactory.getReaderView() instanceof KMPDFReaderView)
                {
                    KMPDFPageView pageView = (KMPDFPageView) kmpdfFactory.getReaderView().getDisplayedView();
                    if (pageView == null) {
                        // Returning here with no displayed page skips both the STAMP_CREATE switch
                        // and super.onPostExecute, while the bitmap stays stored in annotConfig.
                        return;
                    }
                    // The x and y captured when the call was made are used even though placement
                    // happens after the decode finishes.
                    pageView.createStampAnnotation(x, y);
                    if (kmpdfFactory.kmpdfAddAnnotCallback != null) {
                        kmpdfFactory.kmpdfAddAnnotCallback.onAttachAnnotWidgetFinished(Annotation.Type.STAMP);
                    }
                }

                kmpdfFactory.kmpdfAnnotEditMode.setPDFAnnotEditMode(KMPDFAnnotEditMode.Mode.STAMP_CREATE);
                super.onPostExecute(o);
            }
        };
        createStampImageAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // True only means the decode task was queued. The caller gets no signal of whether
        // placement later succeeded.
        return true;
    }

    /**
     * The image fitted into a square of half the screen width, e.g. 540 by 540 on a 1080-wide
     * screen, then compressed; a null or recycled bitmap is returned as it is.
     */
    private Bitmap imageStampBitmap(String path) {
        //image annot Width&Height need to be half the screen
        Bitmap bitmap = KMBitmapUtil.createBitmapFitRect(
                kmpdfFactory.context,
                path,
                Config.SCREEN_WIDTH / 2,//drawWidth,
                Config.SCREEN_WIDTH / 2);//drawHeight

        if (bitmap == null || bitmap.isRecycled()) {
            return bitmap;
        }

        //compress the stamp image to size 200
        return KMBitmapUtil.compressImageForSize(bitmap, 200);
    }

    /**
     * 对外接口，停止绘制印章
     * @return
     */
    public boolean stopDrawStamp()
    {
        // Unlike the add methods, stop, save and delete check only enableOperate, not a permission
        // flag.
        if (!enableOperate(KMPDFFactory.ControllerType.STAMP))
        {
            return false;
        }

        // The edit mode is cleared before the view checks, so it is NULL even when false is
        // returned below.
        kmpdfFactory.kmpdfAnnotEditMode.setPDFAnnotEditMode(KMPDFAnnotEditMode.Mode.NULL);

        if (kmpdfFactory == null
                || kmpdfFactory.getReaderView() == null
                || !(kmpdfFactory.getReaderView() instanceof KMPDFReaderView)) {
            return false;
        }

        ((KMPDFReaderView) kmpdfFactory.getReaderView()).setMode(KMPDFReaderView.Mode.Viewing);

        // Stop ends by saving, so its result is saveDrawStamp's result, and saveDrawStamp runs
        // enableOperate again.
        return saveDrawStamp();
    }

    /**
     * 对外借口，保存绘制的印章
     * @return
     */
    public boolean saveDrawStamp()
    {
        if (!enableOperate(KMPDFFactory.ControllerType.STAMP))
        {
            return false;
        }

        if (kmpdfFactory == null
                || kmpdfFactory.getReaderView() == null) {
            return false;
        }

        // Only the stamp on the currently displayed page is saved.
        KMPDFPageView currentPageView = (KMPDFPageView) kmpdfFactory.getReaderView().getDisplayedView();

        if (currentPageView == null)
        {
            return false;
        }

        currentPageView.saveStampAnnotation();

        // True is returned once saveStampAnnotation has been called, without reflecting any
        // outcome of that call.
        return true;
    }

    /**
     * 对外接口，删除创建的印章
     * @return
     */
    public boolean deleteStampAnnotView()
    {
        if (!enableOperate(KMPDFFactory.ControllerType.STAMP))
        {
            return false;
        }

        if (kmpdfFactory == null
                || kmpdfFactory.getReaderView() == null) {
            return false;
        }

        KMPDFPageView currentPageView = (KMPDFPageView) kmpdfFactory.getReaderView().getDisplayedView();

        if (currentPageView == null)
        {
            return false;
        }

        // The stamp view is removed before the edit-mode check, so a false return at the next step
        // can follow a completed deletion.
        currentPageView.deleteStampAnnotView();

        if (kmpdfFactory == null
                || kmpdfFactory.kmpdfAnnotEditMode == null) {
            return false;
        }

        // Resetting to NULL leaves stamp-creation mode, so a later stamp needs another start or
        // create call.
        kmpdfFactory.kmpdfAnnotEditMode.setPDFAnnotEditMode(KMPDFAnnotEditMode.Mode.NULL);

        return true;
    }


    //create stamp success callback
    private KMPDFCreateStampFinishCallback createStampSuccCallback;

    /**
     * Returns whatever setCreateStampSuccCallback last stored, which is null until that is called.
     */
    public KMPDFCreateStampFinishCallback getCreateStampSuccCallback() {
        return createStampSuccCallback;
    }

    /**
     * 对外接口，设置创建印章成功后的回调事件
     * @param createStampSuccCallback
     * @return
     */
    public boolean setCreateStampSuccCallback(KMPDFCreateStampFinishCallback createStampSuccCallback) {
        // Any value, including null, is accepted and replaces the previous callback, so this
        // always returns true.
        this.createStampSuccCallback = createStampSuccCallback;
        return true;
    }

    /**
     * 对外接口，设置印章的长按菜单项
     * @param kmpdfMenuItem
     * @return
     */
    public boolean setAnnotMenuItem(KMPDFMenuItem kmpdfMenuItem)
    {
        if (kmpdfFactory == null
                || kmpdfFactory.annotConfig == null)
        {
            return false;
        }

        // The menu item is stored before the view checks, so it stays in annotConfig even if false
        // is returned below.
        kmpdfFactory.annotConfig.stampKMPDFMenuItem = kmpdfMenuItem;

        KMPDFReaderView readerView = (KMPDFReaderView) kmpdfFactory.getReaderView();
        if (readerView == null)
        {
            return false;
        }

        KMPDFPageView kmpdfPageView = (KMPDFPageView) readerView.getDisplayedView();
        if (kmpdfPageView == null)
        {
            return false;
        }

        // A cached stamp menu on the displayed page is dismissed if showing and then cleared.
        // Menus on other pages are not touched here.
        if (kmpdfPageView.stampContextMenu != null) {
            if (kmpdfPageView.stampContextMenu.isShowing()) {
                kmpdfPageView.stampContextMenu.dismiss();
            }
            kmpdfPageView.stampContextMenu = null;
        }

        return true;
    }

}
