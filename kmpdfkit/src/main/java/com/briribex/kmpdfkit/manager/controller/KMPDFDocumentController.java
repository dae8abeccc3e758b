package com.briribex.kmpdfkit.manager.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import com.briribex.kmpdfkit.annotation.Annotation;
import com.briribex.kmpdfkit.annotation.AnnotationAttr;
import com.briribex.kmpdfkit.globaldata.AnnotConfig;
import com.briribex.kmpdfkit.globaldata.Config;
import com.briribex.kmpdfkit.globaldata.KMPDFAnnotEditMode;
import com.briribex.kmpdfkit.manager.KMPDFFactory;
import com.briribex.kmpdfkit.manager.listener.KMPDFErrorMessageCallback;
import com.briribex.kmpdfkit.pdfcommon.Bookmark;
import com.briribex.kmpdfkit.pdfcommon.FilePicker;
import com.briribex.kmpdfkit.pdfcommon.KMPDFCore;
import com.briribex.kmpdfkit.pdfcommon.KMPDFPageAdapter;
import com.briribex.kmpdfkit.pdfcommon.KMPDFPageView;
import com.briribex.kmpdfkit.pdfcommon.KMPDFReaderView;
import com.briribex.kmpdfkit.pdfcommon.KMPDFReflowAdapter;
import com.briribex.kmpdfkit.pdfcommon.KMPDFView;
import com.briribex.kmpdfkit.pdfcommon.OutlineItem;
import com.briribex.kmpdfkit.pdfcommon.PDFInfo;
import com.briribex.kmpdfkit.pdfcommon.ReaderView;
import com.briribex.kmpdfkit.pdfcommon.SearchTask;
import com.briribex.kmpdfkit.pdfcommon.SearchTaskResult;
import com.briribex.kmpdfkit.pdfcommon.Separation;
import com.briribex.kmpdfkit.pdfcommon.TextChar;
import com.briribex.kmpdfkit.pdfcommon.TextWord;
import com.briribex.kmpdfkit.rsa.PermissionConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 该类提供 PDF 文档显示的相关操作，例如：文档的批注操作、搜索操作、转换操作、保存操作、书签操作、设置模式操作等
 * <p>
 * This class provides the relevant operations of displaying the PDF document, ie, annotating, searching, converting, saving, bookmarking and setting mode
 */
public class KMPDFDocumentController extends KMPDFAnnotController {

    private Context context;

    /**
     * pdf 内核对象，包含内核对文件操作的所有方法
     * <p>
     * PDF core object containing all the methods for the core to work with the PDF file
     */
    private KMPDFCore core;

    /**
     * 搜索内容的任务类，搜索完成后返回给 Activity 搜索结果
     * <p>
     * The task of searching for the content returns the search results to the Activity
     */
    private SearchTask mSearchTask;

    /**
     * 由 PDFFactory 派生一个 PDFAnnotController 对象
     *
     * @param context     上下文对象
     * @param kmpdfFactory KMPDFFactory 对象
     */
    public KMPDFDocumentController(Context context, KMPDFFactory kmpdfFactory) {
        // core is copied once here. With a null factory it stays null, and every core-backed
        // method returns its empty default (false, 0, null or "").
        super(context, kmpdfFactory);
        this.context = context;
        if (kmpdfFactory != null) {
            this.core = kmpdfFactory.core;
        }
    }

    /**
     * 判断文档是否是 PROOF 校稿文件。
     *
     * @return true：当前文档下是校稿文件。    <br>
     * false：当前文档不是校稿文件。    <br>
     */
    public boolean isProofing() {
        if (core == null) return false;
        String format = core.fileFormat();
        // Only the exact format name "GPROOF" counts as a proofing file.
        if ("GPROOF".equals(format))
            return true;

        return false;
    }

    /**
     * 获取文档总页数
     *
     * @param isForceCount 是否强制计算
     * @return 文档总页数
     */
    public int getDocumentPageCount(boolean isForceCount) {
        if (core == null) return 0;
        return core.onCountPageSynchronized(isForceCount);
    }

    /**
     * 取消当前被选中的批注
     *
     * @return true： 当前文档是有效文档    <br>
     * false：当前文档是无效文档
     */
    public boolean deselectCurrentPageAnnotation() {
        // Editing calls on a non-PDF document report ONLY_SUPPORT_VIEWING through the callback,
        // when one is set, and return false.
        if (!isPDF()) {
            if (kmpdfFactory != null && kmpdfFactory.errorMessageCallback != null) {
                kmpdfFactory.errorMessageCallback.onError(KMPDFErrorMessageCallback.ErrorId.ONLY_SUPPORT_VIEWING);
            }
            return false;
        }

        if (kmpdfFactory != null && kmpdfFactory.getReaderView() != null) {
            KMPDFView v = (KMPDFView) kmpdfFactory.getReaderView().getDisplayedView();
            if (v != null)
                v.deselectAnnotation();
            // True is returned whenever a reader view exists, even if no page view was displayed
            // to deselect.
            return true;
        }
        return false;
    }

    /**
     * 跳转至指定页<br>
     * Jump to the specified page
     *
     * @param page 页码
     * @return true：有效的 PDF 文档    <br>
     * false：无效的 PDF 文档
     */
    public boolean gotoPage(int page) {

        if (kmpdfFactory != null && kmpdfFactory.getReaderView() != null) {
            // saveModifingAnnot runs before the index change, so pending edits are committed on
            // the page being left. It also raises ONLY_SUPPORT_VIEWING through the callback on
            // every navigation in a non-PDF document, including jumps made by search.
            saveModifingAnnot();
            kmpdfFactory.getReaderView().setDisplayedViewIndex(page);
            return true;
        }
        return false;
    }

    /**
     * 获取当前显示的页码<br>
     * Get the page number of the current displayed
     *
     * @return 页码<br>
     */
    public int getCurrentPageNum() {
        if (kmpdfFactory != null && kmpdfFactory.getReaderView() != null) {
            return kmpdfFactory.getReaderView().getDisplayedViewIndex();
        }

        return 0;
    }

    public boolean resetupChildren() {
        if (kmpdfFactory != null && kmpdfFactory.getReaderView() != null) {
            kmpdfFactory.getReaderView().resetupChildren();
            return true;
        }
        return false;
    }

    /**
     * 判断 PDF 文档中是否有大纲
     *
     * @return true：当前 PDF 文档中 有大纲    <br>
     * false：当前 PDF 文档中 无大纲
     */
    public boolean hasOutLine() {
        // The permission flag is checked before the core, so a denied feature returns false even
        // when a document is open.
        if (!PermissionConfig.allowsOutline) return false;

        if (core == null) return false;

        return core.hasOutline();
    }

    /**
     * 获取 PDF 文档中的大纲
     *
     * @return 获取 PDF 文档中的大纲，没有大纲则返回 null
     */
    public OutlineItem[] getOutline() {
        // Denied permission returns null, the same value as a document without an outline.
        if (!PermissionConfig.allowsOutline) return null;

        if (core == null) return null;

        return core.getOutline();
    }

    /**
     * 给 PDF 文档中添加图片
     *
     * @param uri 图片文件的 URI<br>
     *            File file= new File(Environment.getExternalStorageDirectory(),resourceName);    <br>
     *            Uri uri= Uri.fromFile(file);    <br>
     */
    public void pageViewPastePictures(Uri uri) {
        if (!PermissionConfig.allowsAddImage) return;
        // isPastePic is a one-shot flag. It is cleared only after a paste reaches a displayed
        // page, so with no page shown it stays set for the next call.
        if (kmpdfFactory != null && kmpdfFactory.annotConfig != null && kmpdfFactory.annotConfig.isPastePic) {
            if (kmpdfFactory != null && kmpdfFactory.getReaderView() != null) {
                KMPDFPageView pageView = (KMPDFPageView) kmpdfFactory.getReaderView().getDisplayedView();
                if (pageView == null) return;
                pageView.pastePictures(uri);
                kmpdfFactory.annotConfig.isPastePic = false;
            }
        }
    }

    /**
     * 保存修改过的批注<br>
     * Keep modified annotations
     */
    public void saveModifingAnnot() {
        if (!isPDF()) {
            if (kmpdfFactory != null && kmpdfFactory.errorMessageCallback != null) {
                kmpdfFactory.errorMessageCallback.onError(KMPDFErrorMessageCallback.ErrorId.ONLY_SUPPORT_VIEWING);
            }
            return;
        }

        if (kmpdfFactory != null && kmpdfFactory.getReaderView() != null) {
            // Every kind of pending edit on the displayed page is committed, the sign view is
            // cancelled, and then the selection and context menus are cleared. No editor is left
            // open after this call.
            View shown = kmpdfFactory.getReaderView().getDisplayedView();
            KMPDFPageView mCurrentPageView = shown instanceof KMPDFPageView ? (KMPDFPageView) shown : null;
            if (mCurrentPageView == null) return;
            mCurrentPageView.saveModifyFreeText();
            mCurrentPageView.saveFreeText();
            mCurrentPageView.saveSquareOrCircle();
            mCurrentPageView.saveLineOrArrow();
            mCurrentPageView.saveMoveableLink();
            mCurrentPageView.cancelSignView();
            mCurrentPageView.saveStampAnnotation();
            mCurrentPageView.saveNoteAnnotation();
            ((KMPDFReaderView) kmpdfFactory.getReaderView()).cancelSelectView(mCurrentPageView);
            mCurrentPageView.dismissAllContextMenu();
        }
    }

    /**
     * 设置是否显示 PDF 中 Link 的高亮区域<br>
     * Set whether to display the highlight area of Link in PDF
     *
     * @param isHighLightLinkArea true：显示 Link 的高亮区域    <br>
     *                            false：不显示 Link 的高亮区域    <br>
     * @return true：有效的 PDF 文档    <br>
     * false：无效的 PDF 文档
     */
    public boolean setLinksEnabled(final boolean isHighLightLinkArea) {
        if (kmpdfFactory != null && kmpdfFactory.getReaderView() != null) {
            kmpdfFactory.getReaderView().mLinksEnabled = isHighLightLinkArea;
            kmpdfFactory.getReaderView().resetupChildren();
            return true;
        }
        return false;
    }

    /**
     * 判断当前文档是否是 PDF
     *
     * @return true：当前文档是 PDF 文档    <br>
     * false：当前文档不是 PDF文档    <br>
     */
    public boolean isPDF() {
        if (core == null) return false;

        // Any format name that begins with "PDF" counts as a PDF. All edit, bookmark and page
        // operations are gated on this check.
        return core.fileFormat().startsWith("PDF");
    }

    /**
     * 判断文档是否支持 gpr 格式的校稿<br>
     * Determines whether the document supports gpr format proofreading
     *
     * @return true：支持
     */
    public boolean gprfSupported() {
        if (core == null) return false;

        return KMPDFCore.gprfSupported();
    }

    /**
     * 开始校稿<br>
     * Start proofing
     *
     * @param n 分辨率<br>
     * @return 内核返回的结果，内核对象为空时返回空字符串<br>
     */
    public String startProof(int n) {
        if (core == null) return "";

        return core.startProof(n);
    }

    /**
     * 获取某一页的所有LAYER的个数<br>
     * Gets the number of all Layers for a page
     *
     * @param page 某一页页码<br>
     * @return 该页LAYER的个数<br>
     */
    public int getNumSepsOnPage(int page) {
        if (core == null) return 0;

        return core.getNumSepsOnPage(page);
    }

    /**
     * 获取某一页的某个LAYER对象<br>
     * Gets an Layer object of a page
     *
     * @param page 某一页页码<br>
     * @param sep  某个LAYER的索引<br>
     * @return 返回LAYER对象<br>
     */
    public Separation getSep(int page, int sep) {
        if (core == null) return null;

        return core.getSep(page, sep);
    }

    /**
     * 设置某一页的某个LAYER是否禁用<br>
     * Enable or disable a sep of a page.
     *
     * @param page    某一页页码<br>
     * @param sep     某个LAYER的索引<br>
     * @param disable 是否禁用<br>
     * @return 内核返回的结果，内核对象为空时返回 0<br>
     */
    public int controlSepOnPage(int page, int sep, boolean disable) {
        if (core == null) return 0;

        return core.controlSepOnPage(page, sep, disable);
    }

    /**
     * 刷新文档内容
     *
     * @param reflow true: 重新布局，一般在划线、删除线时调用        <br>
     *               false:不重新布局      <br>
     * @return 是否刷新文档内容成功 : true为成功，false为失败
     */
    public boolean refresh(boolean reflow) {
        if (kmpdfFactory != null && kmpdfFactory.getReaderView() != null) {
            // Bookmarks are reloaded before the redraw so the pages draw the current list. In a
            // non-PDF document getBookmarks reports ONLY_SUPPORT_VIEWING and this stores null.
            if (kmpdfFactory != null && kmpdfFactory.documentInfo != null) {
                kmpdfFactory.documentInfo.bookmarks = getBookmarks();
            }
            kmpdfFactory.getReaderView().refresh(reflow);
            return true;
        }
        return false;
    }

    /**
     * 刷新当前页面
     *
     * @return 是否刷新当前页面成功 : true为成功，false为失败
     */
    public boolean refreshCurrentPage() {
        if (kmpdfFactory != null && kmpdfFactory.getReaderView() != null) {
            View view = kmpdfFactory.getReaderView().getDisplayedView();
            if (view == null) return false;

            // Only the displayed page is laid out again. Other pages keep their current drawing
            // until they are shown.
            view.requestLayout();
            return true;
        }
        return false;
    }

    /**
     * 设置 ReaderView 显示模式<br>
     * Set up the ReaderView mode
     * -Viewing - 只能显示内容而不能执行任何操作               <br>
     * -Selecting - 用户可以通过在文本上拖动选择或拖动选择批注或批注。放大镜功能是激活的。长按在文本上会弹出一个上下文菜单（复制/选择/粘贴），长按批注会开启修改界面。 <br>
     * <p>
     * - Viewing mode - The PDF can only be display but not perform any action         </br>
     * - Selecting mode - Enables user to select pieces of text and annotation by dragging the screen. Magnifier functionality is available. Long press on text would raise a context menu on screen (Copy/Select/Paste), long press annotation would do the same                <br>
     * @param mode （- Viewing mode - The PDF can only be display but not perform any action<br>
     *             - Selecting mode - Enables user to select pieces of text and annotation by dragging the screen. Magnifier functionality is available. Long press on text would raise a context menu on screen (Copy/Select/Paste), long press annotation would do the same）<br>
     * @return true：有效的 PDF 文档    <br>
     * false：无效的 PDF 文档
     */
    public boolean setReaderViewOperationMode(KMPDFReaderView.Mode mode) {
        if (kmpdfFactory != null && kmpdfFactory.getReaderView() != null) {
            if (!(kmpdfFactory.getReaderView() instanceof KMPDFReaderView))
                return false;

            ((KMPDFReaderView) kmpdfFactory.getReaderView()).setMode(mode);
            return true;
        }

        return false;
    }

    /**
     * 取消选择已选的文本
     *
     * @return true:操作成功 ；false:操作失败
     */
    public boolean deselectText() {
        if (!isPDF()) {
            if (kmpdfFactory != null && kmpdfFactory.errorMessageCallback != null) {
                kmpdfFactory.errorMessageCallback.onError(KMPDFErrorMessageCallback.ErrorId.ONLY_SUPPORT_VIEWING);
            }
            return false;
        }

        if (kmpdfFactory != null && kmpdfFactory.getReaderView() != null) {
            KMPDFView v = (KMPDFView) kmpdfFactory.getReaderView().getDisplayedView();
            if (v != null) {
                v.deselectText();
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * 取消绘制的某一笔画
     *
     * @return true:操作成功 ；false:操作失败
     */
    public boolean cancelDraw() {
        if (!isPDF()) {
            if (kmpdfFactory != null && kmpdfFactory.errorMessageCallback != null) {
                kmpdfFactory.errorMessageCallback.onError(KMPDFErrorMessageCallback.ErrorId.ONLY_SUPPORT_VIEWING);
            }
            return false;
        }

        if (kmpdfFactory != null && kmpdfFactory.getReaderView() != null) {
            KMPDFView v = (KMPDFView) kmpdfFactory.getReaderView().getDisplayedView();
            if (v != null) {
                v.cancelDraw();
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * 复制当前所选中的文本
     *
     * @return true:当前所选中的文本复制成功；
     * false:当前所选中的文本复制失败。
     */
    public boolean copySelection() {
        // enableOperate can deny document operations for this controller type, and in that case
        // nothing is copied.
        if (!enableOperate(KMPDFFactory.ControllerType.DOCUMENT)) return false;
        if (kmpdfFactory != null && kmpdfFactory.getReaderView() != null) {
            KMPDFView v = (KMPDFView) kmpdfFactory.getReaderView().getDisplayedView();
            if (v != null) {
                return v.copySelection();
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * 判断文件是否已经改变,是否需要保存<br>
     *
     * @return true : 文件已经改变,需要保存 <br>
     * false :文件未进行改变<br>
     */
    public boolean hasChanges() {
        if (core == null) return false;

        return core.hasChanges();
    }

    /**
     * 保存文件当前内容<br>
     *
     * @return 是否保存成功;<br>
     * true : 保存成功 <br>
     * false : 保存失败<br>
     */
    public boolean save() {
        if (core == null) return false;

        // Any exception from the core save is reported as a false result.
        try {
            return core.save();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 临时保存文档，文档未改变时直接返回 true<br>
     *
     * @return 是否保存成功<br>
     * true : 保存成功 <br>
     * false : 保存失败<br>
     */
    public boolean temporarySave() {
        // A document with no changes returns true before core is checked. A null core also reports
        // no changes, so it returns true here as well.
        if (!hasChanges())
            return true;

        if (core == null) return false;

        try {
            // Exceptions from the temporary save are reported as false, the same as a failed save.
            return core.temporarySave();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 将文档保存到 buffer 缓冲区中<br>
     *
     * @param filename 文件名<br>
     * @return true : 保存成功; <br>
     * false : 保存失败<br>
     */
    public boolean saveBuffer(String filename) {
        if (core == null) return false;

        try {
            return core.saveBuffer(filename);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 获取某一页上所有的文本对象矩阵（TextWord）
     *
     * @param page 页码<br>
     * @return 事先定义的 textWord 矩形区域集合，值为 null，则表示该页上无内容
     */
    public TextWord[][] textLines(int page) {
        if (core == null) return null;

        return core.textLines(page);
    }

    /**
     * 获取某一页上所有的文本对象矩阵（TextChar）
     *
     * @param page 页码<br>
     * @return 事先定义的 textChars 对象集合，值为 null，则表示该页上无内容
     */
    public TextChar[][][][] getPageChars(int page) {
        if (core == null) return null;

        return core.getPageChars(page);
    }

    /**
     * 结束校稿<br>
     * End proofing
     *
     * @param filename 校稿完成后的文件名称<br>
     * @return true: 校稿完成<br>
     * false: 校稿未完成<br>
     */
    public boolean endProof(String filename) {
        if (core == null) return false;

        // The core result is not read, so this returns true whenever a core exists.
        core.endProof(filename);
        return true;
    }

    /**
     * 设置 ReaderView 类型为重排模式或者正常模式<br>
     * Set up the reflow or normal Mode of the ReaderView
     *
     * @param reflow 是否是重排模式<br>
     * @return true：有效的 PDF 文档    <br>
     * false：无效的 PDF 文档
     */
    public boolean reflowModeSet(boolean reflow) {
        if (kmpdfFactory != null && kmpdfFactory.getReaderView() != null) {
            // Normal mode casts the context to FilePicker.FilePickerSupport, so a context without
            // that interface throws ClassCastException. Reflow mode needs only the core.
            kmpdfFactory.getReaderView().setAdapter(reflow ? new KMPDFReflowAdapter(context, core) : new KMPDFPageAdapter(context, (FilePicker.FilePickerSupport)context ,kmpdfFactory));

            // Entering reflow turns link highlighting off. Returning to normal mode does not turn
            // it back on.
            if (reflow)
                setLinksEnabled(false);

            refresh(reflow);

            return true;
        }
        return false;
    }

    /**
     * 设置临时存储的照片的路径<br>
     * Set the path to the temporarily stored photo
     *
     * @param photoPath 具体路径<br>
     * @return true
     */
    public boolean setPhotoPath(String photoPath) {
        Config.takePhoto_tampPicPath = photoPath;
        return true;
    }

    /**
     * 获取临时存储的照片的路径<br>
     * Get the path to the temporarily stored photo
     *
     * @return 返回临时存储的照片的路径<br>
     */
    public String getPhotoPath() {
        return Config.takePhoto_tampPicPath;
    }

    /**
     * 判断是否正在编辑批注
     *
     * @return true：正在编辑批注    <br>
     * false：未在编辑批注    <br>
     */
    public boolean isOperatingAnnotation() {
        if (kmpdfFactory == null || kmpdfFactory.kmpdfAnnotEditMode == null)
            return false;
        // Any edit mode other than NULL counts as editing an annotation.
        if ((kmpdfFactory.kmpdfAnnotEditMode.getPDFAnnotEditMode() == KMPDFAnnotEditMode.Mode.NULL))
            return false;

        return true;
    }

    /**
     * 在某一页搜索指定的关键字<br>
     * Search for a specified keyword on a page
     *
     * @param page 页码<br>
     * @param text 搜索的关键字
     * @return 关键字矩形区域集合，不为null 说明搜索到了指定字符
     */
    public RectF[] searchPage(int page, String text) {
        if (!PermissionConfig.allowsSearchText) return null;

        if (core == null) return null;

        return core.searchPage(page, text);
    }

    /**
     * 将给定的关键词、页码和区域设为当前的搜索结果<br>
     */
    public boolean setSearchResult(String txt, int pageNumber, RectF[] searchBoxes) {
        if (!PermissionConfig.allowsSearchText) return false;

        SearchTaskResult searchTaskResult = new SearchTaskResult(txt, pageNumber, searchBoxes);
        // The stored result is global, so it replaces any result a running search left behind.
        SearchTaskResult.set(searchTaskResult);

        return true;
    }

    /**
     * 搜索某一关键词的内容<br>
     * Searches for an keyword
     *
     * @param keyWord   被搜索的关键词<br>
     * @param direction 搜索方向<br>
     * @return true：搜索成功    <br>
     * false：搜索失败
     */
    public boolean searchKeyWord(final String keyWord, int direction) {
        if (!PermissionConfig.allowsSearchText) return false;

        if (mSearchTask == null) {
            // The task is built once and reused for every later search. Each hit is stored as the
            // global result, the view jumps to its page, and the children are laid out again so
            // the highlight shows.
            mSearchTask = new SearchTask(context, kmpdfFactory) {
                @Override
                protected void onTextFound(SearchTaskResult result) {
                    SearchTaskResult.set(result);
                    // Ask the ReaderView to move to the resulting page
                    KMPDFDocumentController.this.gotoPage(result.pageNumber);
                    // Make the ReaderView act on the change just made
                    KMPDFDocumentController.this.resetupChildren();
                }
            };
        }
        int displayPage = getCurrentPageNum();

        SearchTaskResult r = SearchTaskResult.get();
        // -1 means no earlier hit. Otherwise the page of the last hit is passed so the next search
        // continues from it rather than from the displayed page.
        int searchPage = r != null ? r.pageNumber : -1;

        mSearchTask.go(keyWord, direction, displayPage, searchPage);

        return true;
    }

    /**
     * 停止搜索<br>
     * Stop searching
     *
     * @return true：停止搜索状态成功    <br>
     * false：停止搜索状态失败
     */
    public boolean stopSearchKeyWord() {
        if (!PermissionConfig.allowsSearchText) return false;

        if (mSearchTask != null)
            mSearchTask.stop();
        // The global result is cleared even when no search task was ever created.
        SearchTaskResult.set(null);
        resetupChildren();

        return true;
    }

    /**
     * 清除上次的关键词的内容<br>
     * Clear the previous keyword content
     *
     * @return true：清除上次的关键词的内容成功    <br>
     * false：清除上次的关键词的内容失败
     */
    public boolean cleanPreviousSearchResults(String txt) {
        if (!PermissionConfig.allowsSearchText) return false;

        // When a result is stored, txt must not be null. The result is cleared only when the
        // keyword differs from the stored one, so repeating the same keyword keeps its hits.
        if (SearchTaskResult.get() != null && !txt.equals(SearchTaskResult.get().txt)) {
            SearchTaskResult.set(null);
            resetupChildren();
        }

        return true;
    }

    /**
     * 设置 PDF 文档的阅读模式<br>
     * Change the reading mode for PDF documents
     *
     * @param readMode 阅读模式<br>
     * @return true：设置 PDF 文档的阅读模式成功    <br>
     * false：设置 PDF 文档的阅读模式失败
     */
    public boolean setReadMode(Config.ReadMode readMode) {
        if (!PermissionConfig.allowsReadMode) return false;
        Config.READ_MODE = readMode;
        return true;
    }

    /**
     * 设置用户自定义模式
     *
     * @param R 红色
     * @param G 绿色
     * @param B 蓝色
     * @return true：设置用户自定义模式成功    <br>
     * false：设置用户自定义模式失败
     */
    public boolean setReadMode(int R, int G, int B) {
        if (!PermissionConfig.allowsReadMode) return false;
        // The mode is switched to USER_DEFINED before the factory is checked. A false return still
        // leaves the global mode changed.
        Config.READ_MODE = Config.ReadMode.USER_DEFINED;
        if (kmpdfFactory != null && kmpdfFactory.annotConfig != null) {
            // Components are stored as given, with no check against the 0 to 255 range.
            kmpdfFactory.annotConfig.pdfBgColor = new int[]{R, G, B};
        } else {
            return false;
        }
        return true;
    }

    /**
     * 获取当前PDF 文档的阅读模式<br>
     * Gets the reading mode of the current PDF document
     *
     * @return PDF 文档的阅读模式<br>
     */
    public Config.ReadMode getReadMode() {
        return Config.READ_MODE;
    }

    /**
     * 是否允许绘制批注<br>
     * Whether to allow drawing annotations
     *
     * @param DEAW_ANNOT true：绘制    <br>
     *                   false：不绘制
     * @return true：是否允许绘制批注成功    <br>
     * false：是否允许绘制批注失败
     */
    public boolean allowDrawAnnot(boolean DEAW_ANNOT) {
        Config.DEAW_ANNOT = DEAW_ANNOT;

        return true;
    }

    /**
     * 设置 ReaderView 阅读模式<br>
     * Sets the ReaderView reading mode
     *
     * @param pdfViewMode 阅读模式
     * @return true：设置 ReaderView 阅读模式成功    <br>
     * false：设置 ReaderView 阅读模式失败
     */
    public boolean setPDFViewMode(Config.PDFViewMode pdfViewMode) {
        // The two static flags encode the mode. Continuous scrolling and any unlisted mode both
        // clear them, and getPDFViewMode maps false/false back to VERTICAL_SINGLE_PAGE_CONTINUES.
        switch (pdfViewMode) {
            case HORIZONTAL_SINGLE_PAGE:
                /**
                 * 水平翻页 -- Turn pages horizontally <br>
                 */
                ReaderView.HORIZONTAL_SCROLLING = true;
                ReaderView.VERTICAL_SCROLLING = false;
                break;
            case VERTICAL_SINGLE_PAGE:
                /**
                 * 垂直翻页
                 */
                ReaderView.HORIZONTAL_SCROLLING = false;
                ReaderView.VERTICAL_SCROLLING = true;
                break;
            case VERTICAL_SINGLE_PAGE_CONTINUES:
                /**
                 * 垂直滚动
                 */
                ReaderView.HORIZONTAL_SCROLLING = false;
                ReaderView.VERTICAL_SCROLLING = false;
                break;
            default:
                /**
                 * 垂直滚动
                 */
                ReaderView.HORIZONTAL_SCROLLING = false;
                ReaderView.VERTICAL_SCROLLING = false;
                break;
        }


        return true;
    }

    /**
     * 获取PDF 文档阅读模式的（垂直翻页 / 垂直滚动 / 水平翻页）<br>
     * PDFViewMode.VERTICAL_SINGLE_PAGE_CONTINUES;//垂直(连续)滚动 <br>
     * PDFViewMode.VERTICAL_SINGLE_PAGE;//垂直翻页 <br>
     * PDFViewMode.HORIZONTAL_SINGLE_PAGE;//水平翻页 <br>
     * <p>
     * Get the reading mode of PDF document (vertical page / vertical scroll / horizontal page)<br>
     * PDFViewMode.VERTICAL_SINGLE_PAGE_CONTINUES;//Vertical (continuous) scrolling <br>
     * PDFViewMode.VERTICAL_SINGLE_PAGE;//Vertical page <br>
     * PDFViewMode.HORIZONTAL_SINGLE_PAGE;//Horizontal page <br>
     *
     * @return 阅读模式
     */
    public Config.PDFViewMode getPDFViewMode() {
        // Horizontal is tested first, so if both flags were ever true the mode reads as
        // horizontal. The flags are static and shared by every ReaderView.
        if (ReaderView.HORIZONTAL_SCROLLING) {
            return Config.PDFViewMode.HORIZONTAL_SINGLE_PAGE;
        } else if (ReaderView.VERTICAL_SCROLLING) {
            return Config.PDFViewMode.VERTICAL_SINGLE_PAGE;
        } else {
            return Config.PDFViewMode.VERTICAL_SINGLE_PAGE_CONTINUES;
        }
    }

    /**
     * 获取 PDF 文档中的 Bookmarks 对象<br>
     * Gets an Bookmarks object from a PDF document
     *
     * @return Bookmarks 对象
     */
    public Bookmark[] getBookmarks() {
        if (!isPDF()) {
            if (kmpdfFactory != null && kmpdfFactory.errorMessageCallback != null) {
                kmpdfFactory.errorMessageCallback.onError(KMPDFErrorMessageCallback.ErrorId.ONLY_SUPPORT_VIEWING);
            }
            return null;
        }

        if (!PermissionConfig.allowsBookmark) return null;

        if (core == null) return null;

        return core.getBookmark();
    }

    /**
     * 给当前页码增加书签<br>
     * Add a bookmark to the current page number
     *
     * @param title 要添加的书签名称<br>
     * @param page  要添加的书签的页码<br>
     * @return true：在当前页上增加了新书签    <br>
     * false：在当前页上未增加新书签
     */
    public boolean addBookmark(String title, int page) {
        if (!isPDF()) {
            if (kmpdfFactory != null && kmpdfFactory.errorMessageCallback != null) {
                kmpdfFactory.errorMessageCallback.onError(KMPDFErrorMessageCallback.ErrorId.ONLY_SUPPORT_VIEWING);
            }
            return false;
        }

        if (!PermissionConfig.allowsBookmark) return false;

        if (core == null || kmpdfFactory == null)
            return false;

        // The list is reloaded and the page redrawn only when the core accepts the bookmark and
        // both documentInfo and the reader view exist. Otherwise the result is false, even when
        // the core has already added it.
        if (core.addBookmark(title, page) && kmpdfFactory.documentInfo != null && kmpdfFactory.getReaderView() != null) {
            kmpdfFactory.documentInfo.bookmarks = getBookmarks();
            View view = kmpdfFactory.getReaderView().getDisplayedView();
            if (view != null) {
                view.requestLayout();
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * 删除某个书签<br>
     * Delete a bookmark
     *
     * @param page 要删除的书签的页码<br>
     * @return true：书签删除成功    <br>
     * false：书签删除失败
     */
    public boolean deleteBookmarks(int page) {
        if (!isPDF()) {
            if (kmpdfFactory != null && kmpdfFactory.errorMessageCallback != null) {
                kmpdfFactory.errorMessageCallback.onError(KMPDFErrorMessageCallback.ErrorId.ONLY_SUPPORT_VIEWING);
            }
            return false;
        }

        if (core == null || kmpdfFactory == null)
            return false;

        // The stored list is reloaded only after a successful core delete. The current page is
        // redrawn so its bookmark mark disappears.
        if (core.deleteBookmark(page) && kmpdfFactory.documentInfo != null) {
            kmpdfFactory.documentInfo.bookmarks = getBookmarks();
        } else {
            return false;
        }

        refreshCurrentPage();
        return true;
    }

    /**
     * 修改某个书签<br>
     * Modify a bookmark
     *
     * @param title 要修改的书签的名称<br>
     * @param page  要修改的书签的页码<br>
     * @return true：修改书签成功    <br>
     * false：修改书签失败
     */
    public boolean modifyBookmark(String title, int page) {
        if (!isPDF()) {
            if (kmpdfFactory != null && kmpdfFactory.errorMessageCallback != null) {
                kmpdfFactory.errorMessageCallback.onError(KMPDFErrorMessageCallback.ErrorId.ONLY_SUPPORT_VIEWING);
            }
            return false;
        }

        if (core == null) return false;

        return core.modifyBookmark(title, page);
    }

    /**
     * 将指定的 PDF 文档页转换成 bitmap 格式的文件<br>
     * 如果出现“java.lang.OutOfMemoryError”错误，则适当的将传入的图片宽度 width 减小即可<br>
     *
     * @param page         转换的页码<br>
     * @param bitmapWidth  转换为图片的宽度<br>
     * @param BITMAP_TYPE  转换的显示模式<br>
     * @param is_draw_annot 是否转换 PDF 文档上面的批注内容<br>
     * @return 一个 Bitmap 图片源对象
     */
    synchronized public Bitmap covertPDFToBitmap(int page, int bitmapWidth, int BITMAP_TYPE, boolean is_draw_annot) {
        if (core == null) return null;

        try {
            PointF pointF = core.getPageSize(page);
            // Height keeps the page's aspect ratio at the requested width, truncated toward zero
            // by the int cast. A 612 x 792 page at width 1224 gives 792 * 1224 / 612 = 1584.
            int bitmapHeight = (int) (pointF.y * bitmapWidth / pointF.x);

            // ARGB_4444 takes two bytes per pixel, so a 1224 x 1584 bitmap needs about 3.9 MB.
            // Memory grows with the square of the width, which is why a smaller width is the
            // remedy for OutOfMemoryError.
            Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_4444);

            // Only API levels 11 to 13 clear the new bitmap to transparent before drawing. On
            // every other level the core draws into the bitmap as it was created.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                bitmap.eraseColor(Color.TRANSPARENT);
            }

            // The patch origin is 0,0 and the patch size equals the bitmap size, so the whole page
            // is drawn into the whole bitmap. Each call passes a fresh Cookie.
            return core.drawPage(bitmap, page, bitmapWidth, bitmapHeight, 0, 0, bitmapWidth, bitmapHeight, BITMAP_TYPE, is_draw_annot, core.new Cookie());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 将指定的 PDF 文档页转换成 jpg 格式的图片<br>
     * 如果出现“java.lang.OutOfMemoryError”错误，则适当的将传入的图片宽度 width 减小即可<br>
     *
     * @param page         转换的页码<br>
     * @param bitmapWidth  转换为图片的宽度<br>
     * @param BITMAP_TYPE  转换的显示模式<br>
     * @param is_draw_annot 是否转换 PDF 文档上面的批注内容<br>
     * @param savePath     文件存放的文件夹路径<br>
     */
    synchronized public void covertPDFToJpg(int page, int bitmapWidth, int BITMAP_TYPE, boolean is_draw_annot, String savePath) {
        // The timestamp has one-second resolution. Two exports of the same page within one second
        // get the same name, and FileOutputStream truncates the earlier file.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Date curDate = new Date(System.currentTimeMillis());

        String fileName = kmpdfFactory.getFileName();
        // The factory file name must contain a '.'. With none, lastIndexOf gives -1 and substring
        // throws before the try block, so the exception reaches the caller. For "report.pdf" and
        // page 3 the name becomes "report-page_3-<yyyyMMddHHmmss>.jpg".
        fileName = fileName.substring(0, fileName.lastIndexOf("."));
        fileName = fileName + "-page_" + page + "-" + dateFormat.format(curDate);
        File saveDir = new File(savePath);
        // The mkdirs result is not checked. If the folder still cannot be created, opening the
        // stream fails inside the try and is only printed.
        if (!saveDir.exists())
            saveDir.mkdirs();

        FileOutputStream fos = null;
        try {
            File myCaptureFile = new File(savePath + File.separator + fileName + ".jpg");
            Bitmap bitmap = covertPDFToBitmap(page, bitmapWidth, BITMAP_TYPE, is_draw_annot);
            // A page that could not be drawn leaves no empty file.
            if (bitmap == null)
                return;
            fos = new FileOutputStream(myCaptureFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            // The bitmap is recycled here because it is not returned. The jpg export keeps no
            // pixels in memory after the file is written.
            bitmap.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    synchronized public void covertPDFToOneTxt(String savePath) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Date curDate = new Date(System.currentTimeMillis());

        String fileName = kmpdfFactory.getFileName();
        fileName = fileName.substring(0, fileName.lastIndexOf("."));
        fileName = fileName + "-" + sdf.format(curDate);
        File saveDir = new File(savePath);
        if (!saveDir.exists())
            saveDir.mkdirs();

        try {
            File myCaptureFile = new File(savePath + File.separator + fileName + ".txt");
            try (FileWriter fileWriter = new FileWriter(myCaptureFile)) {
                // The forced page count is evaluated again on every pass. Paragraphs are separated
                // by a blank line, and pages follow one another with no separator.
                for (int page = 0; page < getDocumentPageCount(true); page++) {
                    StringBuilder sb = new StringBuilder();
                    ArrayList<String> lisString = core.getParagraphs(page);
                    for (String string : lisString) {
                        sb.append(string).append("\n\n");
                    }
                    fileWriter.write(sb.toString());
                }
                fileWriter.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    synchronized public void covertPDFEachPageToOneTxt(int page, String savePath) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Date curDate = new Date(System.currentTimeMillis());

        String fileName = kmpdfFactory.getFileName();
        fileName = fileName.substring(0, fileName.lastIndexOf("."));
        fileName = fileName + "-page_" + page + "-" + sdf.format(curDate);
        File saveDir = new File(savePath);
        if (!saveDir.exists())
            saveDir.mkdirs();

        try {
            /** 获取文本字符串 Get text string**/
            ArrayList<String> lisString = core.getParagraphs(page);

            StringBuilder sb = new StringBuilder();
            for (String string : lisString) {
                sb.append(string).append("\n\n");
            }
            File myCaptureFile = new File(savePath + File.separator + fileName + ".txt");
            try (FileWriter fileWriter = new FileWriter(myCaptureFile)) {
                fileWriter.write(sb.toString());
                fileWriter.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    synchronized public String getTextFromPDF(int page) {
        /** 获取文本字符串 Get text string**/
        ArrayList<String> lisString = core.getParagraphs(page);

        StringBuilder sb = new StringBuilder();
        for (String string : lisString) {
            // Unlike the file exports, paragraphs here are separated by a single newline.
            sb.append(string).append("\n");
        }
        return sb.toString();
    }

    synchronized public void covertPDFToOneHtml(String savePath) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Date curDate = new Date(System.currentTimeMillis());

        String fileName = kmpdfFactory.getFileName();
        fileName = fileName.substring(0, fileName.lastIndexOf("."));
        fileName = fileName + "-" + sdf.format(curDate);
        File saveDir = new File(savePath);
        if (!saveDir.exists())
            saveDir.mkdirs();

        try {
            File myCaptureFile = new File(savePath + File.separator + fileName + ".html");
            try (FileWriter fileWriter = new FileWriter(myCaptureFile)) {
                for (int page = 0; page < getDocumentPageCount(true); page++) {
                    String htmlStr = core.getHTMLString(page);
                    // Pages with null or empty HTML are skipped. The rest are written one after
                    // another into one file as returned by the core.
                    if (htmlStr != null && !"".equals(htmlStr)) {
                        fileWriter.write(htmlStr);
                    }
                }
                fileWriter.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    synchronized public void covertPDFEachPageToOneHtml(int page, String savePath) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Date curDate = new Date(System.currentTimeMillis());

        String fileName = kmpdfFactory.getFileName();
        fileName = fileName.substring(0, fileName.lastIndexOf("."));
        fileName = fileName + "-page_" + page + "-" + sdf.format(curDate);
        File saveDir = new File(savePath);
        if (!saveDir.exists())
            saveDir.mkdirs();

        try {

            /** 获取 HTML 字符串 Get HTML string**/
            String htmlStr = core.getHTMLString(page);

            // A page with no HTML returns before any file is created, so no empty .html file is
            // left behind.
            if (htmlStr == null || "".equals(htmlStr))
                return;

            /** 获取文本字符串 Get text string**/
            core.getParagraphs(page);

            File myCaptureFile = new File(savePath + File.separator + fileName + ".html");
            try (FileWriter fileWriter = new FileWriter(myCaptureFile)) {
                fileWriter.write(htmlStr);
                fileWriter.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 开启复制文本功能<br>
     * Turn on the copy text function
     *
     * @return true:操作成功 ；false:操作失败
     */
    public boolean startCopyText() {
        if (!enableOperate(KMPDFFactory.ControllerType.DOCUMENT)) return false;
        if (kmpdfFactory != null && kmpdfFactory.annotConfig != null) {
            // Copy mode needs Selecting mode so text can be dragged over. The COPY_TEXT pen type
            // marks the selection as a copy rather than a markup.
            setReaderViewOperationMode(KMPDFReaderView.Mode.Selecting);
            kmpdfFactory.annotConfig.markerPenType = AnnotConfig.MarkerPenType.COPY_TEXT;

            return true;
        }
        return false;
    }

    /**
     * 关闭复制文本功能<br>
     * Turn off the copy text function
     *
     * @return true:操作成功 ；false:操作失败
     */
    public boolean stopCopyText() {
        if (!enableOperate(KMPDFFactory.ControllerType.DOCUMENT)) return false;
        if (kmpdfFactory != null && kmpdfFactory.annotConfig != null) {
            // Leaving copy mode returns to Viewing and clears the pen type, so no further
            // selections are taken.
            setReaderViewOperationMode(KMPDFReaderView.Mode.Viewing);
            kmpdfFactory.annotConfig.markerPenType = AnnotConfig.MarkerPenType.NULL;
            return true;
        }
        return false;
    }

    /**
     * 删除 PDF 文档某些页<br>
     * 注意：<br>
     * 调用此方法前须调用（ deselectCurrentPageAnnotation() ） 方法，以取消当前选中的批注<br>
     * 调用此方法前须调用（ deselectText() ） 方法，以取消当前选中文本<br>
     * Delete certain PDF document pages<br>
     * Note:<br>
     * Before calling this method, the deselectCurrentPageAnnotation etc must be called to cancel the current selected comment<br>
     * Before calling the method, you must call the deselectText() method to cancel the currently selected text<br>
     *
     * @param page 要删除的页码集合<br>
     * @return true：删除成功    <br>
     * false：删除失败
     * @throws Exception 注意捕获该异常<br>
     */
    public boolean deletePages(int[] page) throws Exception {
        if (!isPDF()) {
            if (kmpdfFactory != null && kmpdfFactory.errorMessageCallback != null) {
                kmpdfFactory.errorMessageCallback.onError(KMPDFErrorMessageCallback.ErrorId.ONLY_SUPPORT_VIEWING);
            }
            return false;
        }

        if (!PermissionConfig.allowsEditPage)
            return false;

        // The count is forced, so indexes are checked against the document as it stands after any
        // earlier insert or delete.
        int pageCount = getDocumentPageCount(true);

        // One bad index rejects the whole call before the core is touched, so nothing is deleted.
        String pageIndex = pageList(page, pageCount);
        if (pageIndex == null)
            return false;

        boolean isSuccess = core.deletePages(pageIndex);
        // The adapter is rebuilt whether or not the core reports success, so the views always
        // reflect the core's current page list.
        if (kmpdfFactory != null && kmpdfFactory.getReaderView() != null)
            kmpdfFactory.getReaderView().refreshAdapter();

        return isSuccess;
    }

    /**
     * 旋转页面<br>
     *
     * @param page              要旋转页面的页码集合<br>
     * @param rotationalDirection 旋转的方向<br>
     * @return true：旋转页面成功 <br>
     * false：旋转页面失败<br>
     * @throws Exception 注意捕获该异常<br>
     */
    public boolean rotatePages(int[] page, RotationalDirection rotationalDirection) throws Exception {
        if (!isPDF()) {
            if (kmpdfFactory != null && kmpdfFactory.errorMessageCallback != null) {
                kmpdfFactory.errorMessageCallback.onError(KMPDFErrorMessageCallback.ErrorId.ONLY_SUPPORT_VIEWING);
            }
            return false;
        }

        if (!PermissionConfig.allowsRotatePage)
            return false;

        if (core == null) return false;

        int pageCount = getDocumentPageCount(true);

        // Same rule as deletePages: all indexes must lie in 0 to pageCount - 1, or the call
        // returns false with no page rotated.
        String pageIndex = pageList(page, pageCount);
        if (pageIndex == null)
            return false;

        boolean isSuccess = false;
        // Clockwise sends +90 degrees and anticlockwise sends -90. Any other value leaves
        // isSuccess false and skips the refresh.
        switch (rotationalDirection) {
            case CLOCK_WISE:
                isSuccess = core.rotatePages(pageIndex, 90);
                if (kmpdfFactory != null && kmpdfFactory.getReaderView() != null) {
                    kmpdfFactory.getReaderView().refreshAdapter();
                }
                break;
            case ANTI_CLOCK_WISE:
                isSuccess = core.rotatePages(pageIndex, -90);
                if (kmpdfFactory != null && kmpdfFactory.getReaderView() != null)
                    kmpdfFactory.getReaderView().refreshAdapter();
                break;
        }

        return isSuccess;
    }

    /**
     * 重新排版页面<br>
     * 调用该方法前请先调用 2 个方法<br>
     * 终止搜索 stopSearchKeyWord();<br>
     * 取消选中批注 deselectCurrentPageAnnotation();<br>
     * Reorder the page<br>
     * stop the search and cancel the selected comment <br>
     *
     * @param currentPage 当前页码<br>
     * @param targetPage  目标页码<br>
     * @return true:重新排版页成功 ； false:重新排版页失败
     * @throws Exception 注意捕获该异常<br>
     */
    public boolean reorderPages(int currentPage, int targetPage) throws Exception {
        if (!isPDF()) {
            if (kmpdfFactory != null && kmpdfFactory.errorMessageCallback != null) {
                kmpdfFactory.errorMessageCallback.onError(KMPDFErrorMessageCallback.ErrorId.ONLY_SUPPORT_VIEWING);
            }
            return false;
        }

        if (!PermissionConfig.allowsEditPage)
            return false;

        if (core == null) return false;

        int pageCount = getDocumentPageCount(true);

        // Both pages must already exist. A target equal to pageCount is rejected, so a page cannot
        // be moved past the last one by this call.
        if (currentPage < 0 || currentPage >= pageCount) {
            return false;
        }

        if (targetPage < 0 || targetPage >= pageCount) {
            return false;
        }

        boolean isSuccess = core.reorderPages(currentPage, targetPage);
        if (kmpdfFactory != null && kmpdfFactory.getReaderView() != null)
            kmpdfFactory.getReaderView().refreshAdapter();

        return isSuccess;
    }

    /**
     * 交换 PDF 文档两页的位置<br>
     * 调用该方法前请先调用 2 个方法<br>
     * 终止搜索 stopSearchKeyWord();<br>
     * 取消选中批注 deselectCurrentPageAnnotation();<br>
     * Swap the position of two pages of a PDF document<br>
     * stop the search and cancel the selected comment <br>
     *
     * @param currentPage 当前页页码<br>
     * @param targetPage  目标页页码<br>
     * @return true:交换 PDF 文档两页的位置成功 ； false:交换 PDF 文档两页的位置失败
     * @throws Exception 注意捕获该异常<br>
     */
    public boolean exchangePages(int currentPage, int targetPage) throws Exception {
        if (!isPDF()) {
            if (kmpdfFactory != null && kmpdfFactory.errorMessageCallback != null) {
                kmpdfFactory.errorMessageCallback.onError(KMPDFErrorMessageCallback.ErrorId.ONLY_SUPPORT_VIEWING);
            }
            return false;
        }

        if (!PermissionConfig.allowsEditPage)
            return false;

        if (core == null) return false;

        int pageCount = getDocumentPageCount(true);

        if (currentPage < 0 || currentPage >= pageCount) {
            return false;
        }

        if (targetPage < 0 || targetPage >= pageCount) {
            return false;
        }

        boolean isSuccess = core.exchangePages(currentPage, targetPage);
        if (kmpdfFactory != null && kmpdfFactory.getReaderView() != null) {
            kmpdfFactory.getReaderView().refreshAdapter();
        }

        return isSuccess;
    }

    /**
     * 新建一空页<br>
     *
     * @param at     要新建页面的下一页码<br>
     * @param width  要新建页面的宽<br>
     * @param height 要新建页面的高<br>
     * @return true：新建一空页成功    <br>
     * false：新建一空页失败
     */
    synchronized public boolean insertNewPage(int at, int width, int height) {
        // A blank page is an image insert with a null file and zero image size.
        return insertNewPage(at, null, 0, 0, width, height);
    }

    /**
     * 新建一页，可带图片<br>
     * 调用该方法前请先调用 2 个方法<br>
     * 终止搜索 stopSearchKeyWord();<br>
     * 取消选中批注 deselectCurrentPageAnnotation();<br>
     * Create a new page, optionally with an image. <br>
     *
     * @param at        要新建页面的下一页码<br>
     * @param rasterizedFile 图片文件路径，为 null 时新建空页<br>
     * @param w         要新建图片的宽<br>
     * @param h         要新建图片的高<br>
     * @param width     要新建页面的宽<br>
     * @param height    要新建页面的高<br>
     * @return true：新建一页图片成功；false：新建一页图片失败
     */
    synchronized public boolean insertNewPage(int at, String rasterizedFile, int w, int h, int width, int height) {
        if (!isPDF()) {
            if (kmpdfFactory != null && kmpdfFactory.errorMessageCallback != null) {
                kmpdfFactory.errorMessageCallback.onError(KMPDFErrorMessageCallback.ErrorId.ONLY_SUPPORT_VIEWING);
            }
            return false;
        }

        int pageCount = getDocumentPageCount(true);

        // at must name an existing page, 0 to pageCount - 1. A value equal to pageCount is
        // rejected.
        if (at < 0 || at >= pageCount) {
            return false;
        }

        // kmpdfFactory.core is the object this.core was taken from in the constructor. This method
        // reads the factory field directly rather than the cached copy.
        if (kmpdfFactory != null && kmpdfFactory.core != null) {
            boolean isSuccess = kmpdfFactory.core.insertNewPage(at, rasterizedFile, w, h, width, height);
            // A false refresh also reloads the bookmark list into documentInfo before the pages
            // are redrawn.
            refresh(false);
            return isSuccess;
        }

        return false;
    }

    /**
     * 重新仅保存文档指定几页<br>
     *
     * @param toFileName 文件名称   <br>
     * @param pages      要保存的页码集合    <br>
     * @return true:保存指定页的 PDF 新文件成功 ； false:保存指定页的 PDF 新文件失败
     * @throws Exception 注意捕获该异常<br>
     */
    public boolean splitPDFWithPages(String toFileName, int[] pages) throws Exception {
        if (!isPDF()) {
            if (kmpdfFactory != null && kmpdfFactory.errorMessageCallback != null) {
                kmpdfFactory.errorMessageCallback.onError(KMPDFErrorMessageCallback.ErrorId.ONLY_SUPPORT_VIEWING);
            }
            return false;
        }

        if (!PermissionConfig.allowsSplit)
            return false;

        if (core == null) return false;

        int pageCount = getDocumentPageCount(true);

        // Same range rule as deletePages. The new file receives exactly the listed pages in the
        // order given.
        String pageIndex = pageList(pages, pageCount);
        if (pageIndex == null)
            return false;

        boolean isSuccess = core.splitPDFWithPages(toFileName, pageIndex);
        if (kmpdfFactory != null && kmpdfFactory.getReaderView() != null) {
            kmpdfFactory.getReaderView().refreshAdapter();
        }

        return isSuccess;
    }

    /**
     * The page indexes as the core takes them: zero-based, {0, 2, 5} as "0,2,5", duplicates passed
     * through unchanged. Null when no page is given or any index lies outside 0 to pageCount - 1.
     */
    private String pageList(int[] pages, int pageCount) {
        StringBuffer pageIndex = new StringBuffer();
        for (int i : pages) {
            if (i < 0 || i >= pageCount) {
                return null;
            }
            pageIndex.append(i + ",");
        }

        // No page given: nothing to do.
        if (pageIndex.length() == 0)
            return null;
        // 循环结束后,多一个","需要去除掉
        pageIndex.deleteCharAt(pageIndex.length() - 1);
        return pageIndex.toString();
    }

    /**
     * 设置是否开启切边功能<br>
     * Set whether to open the edging function
     *
     * @param cropMode true：开启切边功能 <br>
     *                 false：关闭切边功能<br>
     * @return true：设置是否开启切边功能成功 <br>
     * false：设置是否开启切边功能失败<br>
     */
    public boolean setCropMode(boolean cropMode) {
        // The global flag is stored even when there is no reader view. In that case the call
        // returns false although the setting has already changed.
        Config.cropMode = cropMode;

        if (kmpdfFactory != null && kmpdfFactory.getReaderView() != null) {
            // Annotation edit mode is reset, links are turned off and the view drops to Viewing
            // before the pending edits are saved. The adapter is then rebuilt so pages are laid
            // out again with the new crop setting.
            if (kmpdfFactory != null && kmpdfFactory.kmpdfAnnotEditMode != null)
                kmpdfFactory.kmpdfAnnotEditMode.setPDFAnnotEditMode(KMPDFAnnotEditMode.Mode.NULL);

            if (kmpdfFactory.getReaderView() instanceof KMPDFReaderView) {
                ((KMPDFReaderView) kmpdfFactory.getReaderView()).setLinksEnabled(false);
                ((KMPDFReaderView) kmpdfFactory.getReaderView()).setMode(KMPDFReaderView.Mode.Viewing);
            }
            saveModifingAnnot();

            kmpdfFactory.getReaderView().refreshAdapter();
            return true;
        }
        return false;
    }

    /**
     * 获取我们所设置的是否开启切边功能的模式<br>
     * Gets which mode we set to turn on the edging function
     *
     * @return true：表示是开启切边功能<br>
     * false：表示是关闭切边功能<br>
     */
    public boolean getCropMode() {
        return Config.cropMode;
    }

    /**
     * 获取 PDF 文档的基本信息<br>
     *
     * @return PDF 文档的基本信息
     */
    public PDFInfo getPDFInfo() {
        if (!isPDF()) {
            if (kmpdfFactory != null && kmpdfFactory.errorMessageCallback != null) {
                kmpdfFactory.errorMessageCallback.onError(KMPDFErrorMessageCallback.ErrorId.ONLY_SUPPORT_VIEWING);
            }
            return null;
        }

        if (!PermissionConfig.allowsFileProperties)
            return null;

        if (core == null) return null;

        return core.getPDFInfo();
    }

    /**
     * 设置批注的长按弹出框菜单<br>
     *
     * @param contextMenuLayoutResId 长按弹出框菜单 id <br>
     * @return true：设置批注的长按弹出框菜单成功    <br>
     * false：批注的长按弹出框菜单失败
     */
    public boolean setContextMenuLayoutResId(int contextMenuLayoutResId) {
        // Layout resource ids are positive, so 0 and negative values are rejected and the stored
        // id is left unchanged.
        if (contextMenuLayoutResId <= 0)
            return false;

        Config.contextMenuResId = contextMenuLayoutResId;
        return true;
    }

    /**
     * 获取对应页码的批注<br>
     *
     * @param page 页码<br>
     * @return 某页的批注集合
     */
    public Annotation[] getAnnotations(int page) {
        if (!PermissionConfig.allowsAnnotations)
            return null;

        if (core != null) {
            return core.getAnnotations(page);
        }
        return null;
    }

    /**
     * 设置批注边框颜色 <br>
     *
     * @param viewFrameLineColor 颜色值（android.graphics.Color，例如 Color.WHITE, Color.BLUE, Color.TRANSPARENT）<br>
     * @return true：设置批注边框颜色成功 <br>
     * false：批注边框颜色失败<br>
     */
    public boolean setAnnotViewFrameLineColor(int viewFrameLineColor) {
        Config.annotViewFrameLineColor = viewFrameLineColor;

        return true;
    }

    /**
     * 允许画连接<br>
     * Allow painting join
     *
     * @param isDrawLink 是否允许画连接<br>
     * @return true：设置允许画连接成功    <br>
     * false：设置允许画连接失败
     */
    public boolean setEnableDrawLink(boolean isDrawLink) {
        Config.enableDrawLink = isDrawLink;

        return true;
    }

    /**
     * 获取 PDF 当前页面的所有批注对象内容<br>
     * Get the content of all the annotation objects on the current page of the PDF
     *
     * @param page 当前页码<br>
     * @return 批注对象集合
     */
    public AnnotationAttr[] getAnnotationAttr(int page) {
        // core is checked before isPDF, and a non-PDF document returns null here without reporting
        // an error.
        if (core == null) return null;

        if (!isPDF()) return null;

        return core.getAnnotationsAttr(page);
    }

    /**
     * 设置 PDF 批注中作者内容<br>
     *
     * @param authorName 要设置的作者名称<br>
     * @return true：设置成功    <br>
     * false：设置失败
     */
    public boolean setAnnotAuthor(String authorName) {
        Config.setAuthor(authorName);
        return true;
    }

    /**
     * 将多个 PDF 文档合并<br>
     * 或将文件夹里的多个 PDF 文档合并<br>
     *
     * @param destFilePath 合并后的文件路径<br>
     * @param files        合并的文件集合<br>
     * @param pwds         文件集合的密码集合<br>
     * @return 是否合并成功
     */
    public boolean mergeMultiPDF(String destFilePath, String[] files, String[] pwds) {
        if (!isPDF()) {
            if (kmpdfFactory != null && kmpdfFactory.errorMessageCallback != null) {
                kmpdfFactory.errorMessageCallback.onError(KMPDFErrorMessageCallback.ErrorId.ONLY_SUPPORT_VIEWING);
            }
            return false;
        }

        // The merge is refused unless the open document is itself a PDF, although the merged files
        // are passed separately.
        if (core != null) {
            return core.mergePDF(destFilePath, files, pwds);
        }
        return false;
    }

    /**
     * 启用语音朗读<br>
     * enables Text to Speech
     *
     * @param isEnableTTS 是否启用语音朗读<br>
     * @return true：启用语音朗读成功    <br>
     * false：启用语音朗读失败
     */
    public boolean enableTTS(boolean isEnableTTS) {
        // The flag is stored even without a reader view, and the call still returns true. With a
        // view present, the cast expects a KMPDFReaderView.
        Config.isEnableTTS = isEnableTTS;
        if (kmpdfFactory == null || kmpdfFactory.getReaderView() == null)
            return true;

        ((KMPDFReaderView) kmpdfFactory.getReaderView()).enableTTS();
        return true;
    }

    /**
     * 开始语音朗读，从指定的位置开始<br>
     * Start text to speech, starting from the specified location
     *
     * @param ttsMode 从哪个位置开始朗读
     * @return true：开始朗读成功    <br>
     * false：开始朗读失败
     */
    public boolean startTextToSpeech(KMPDFReaderView.TTSMode ttsMode) {
        // The cast expects a KMPDFReaderView. setReaderViewOperationMode checks the type first,
        // but this method does not.
        if (kmpdfFactory == null || kmpdfFactory.getReaderView() == null)
            return false;

        ((KMPDFReaderView) kmpdfFactory.getReaderView()).readContent_TTS(ttsMode);
        return true;
    }

    /**
     * 停止语音朗读<br>
     *
     * @return true：停止语音播放成功    <br>
     * false：停止语音播放失败
     */
    public boolean stopTextToSpeech() {
        if (kmpdfFactory == null || kmpdfFactory.getReaderView() == null)
            return false;

        ((KMPDFReaderView) kmpdfFactory.getReaderView()).stopTTS();
        return true;
    }

    /**
     * 通过语音朗读指定的文本<br>
     *
     * @param text 所读的文本 <br>
     * @return true：语音朗读成功    <br>
     * false：语音朗读失败
     */
    public boolean readByTextToSpeech(String text) {
        if (kmpdfFactory == null || kmpdfFactory.getReaderView() == null)
            return false;

        ((KMPDFReaderView) kmpdfFactory.getReaderView()).readByTTS(text);
        return true;
    }

    /**
     * 为文档设置密码<br>
     * 参数一为打开密码,参数二为授权密码<br>
     *
     * @param upw        用户密码（打开密码） <br>
     * @param opw        授权密码 <br>
     * @param permission 文档权限<br>
     * @return true:给文档设置密码成功 ；false:给文档设置密码失败
     */
    synchronized public boolean addPasswordForDocument(String upw, String opw, int permission) {
        if (kmpdfFactory != null && kmpdfFactory.core != null)
            return kmpdfFactory.core.addPasswordForDocument(upw, opw, permission);
        return false;
    }

    /**
     * 为文档设置密码（一个）<br>
     *
     * @param upw 用户密码（打开密码）<br>
     * @return true:给文档设置密码成功 ；false:给文档设置密码失败
     */
    synchronized public boolean addPasswordForDocument(String upw) {
        if (kmpdfFactory != null && kmpdfFactory.core != null)
            return kmpdfFactory.core.addPasswordForDocument(upw, null, 0);
        return false;
    }

    /**
     * 将 PDF 文档中的批注导出为 XFDF 文件<br>
     *
     * @param xfdfPath xfdf 路径<br>
     * @return 是否成功
     */
    synchronized public boolean exportAnnotationToXFDF(String xfdfPath) {
        if (kmpdfFactory == null) return false;

        if (kmpdfFactory.core == null) return false;

        // An empty path is rejected here. cachePath is passed to the core unchecked.
        if (xfdfPath == null || "".equals(xfdfPath)) return false;

        return kmpdfFactory.core.exportAnnotationToXFDF(xfdfPath);
    }

    /**
     * 把 xfdf 文件中的批注导入到 pdf 文档中<br>
     *
     * @param xfdfPath  xfdf 路径/filepath/2.xfdf <br>
     * @param cachePath 缓存路径<br>
     * @return 是否成功
     */
    synchronized public boolean importAnnotationXFDFToPDF(String xfdfPath, String cachePath) {
        if (kmpdfFactory == null) return false;

        if (kmpdfFactory.core == null) return false;

        // Same path rule as the export: a null or empty XFDF path returns false before the core is
        // called.
        if (xfdfPath == null || "".equals(xfdfPath)) return false;

        return kmpdfFactory.core.importAnnotationXFDFToPDF(xfdfPath, cachePath);
    }

    /**
     * 将 PDF 文档扁平化并保存为新的 PDF 文件<br>
     *
     * @param fileName 新文件名 <br>
     * @return 是否成功
     */
    synchronized public boolean flattenToNewPDF(String fileName) {
        if (kmpdfFactory != null && kmpdfFactory.core != null) {
            return kmpdfFactory.core.flattenToNewPDF(fileName);
        }
        return false;
    }

    /**
     * 旋转枚举
     */
    public enum RotationalDirection {

        /**
         * 顺时针旋转<br>
         */
        CLOCK_WISE,

        /**
         * 逆时针旋转<br>
         */
        ANTI_CLOCK_WISE

    }
}
