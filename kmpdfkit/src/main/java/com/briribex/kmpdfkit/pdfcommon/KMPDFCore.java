/*
 * Wraps a native PDF engine behind one Java object: a constructor opens a file path or an
 * in-memory buffer into a native handle, and every later feature (rendering, text extraction, form
 * widgets, annotations, bookmarks, page edits, watermarks, saving) is a call into that engine.
 * Many native calls act on a current page chosen by gotoPage, so public methods run gotoPage and
 * then the native operation inside the object's lock, keeping the pair atomic across threads. Text
 * features take the four-level TextChar array from text() (blocks, lines, spans, characters) and
 * regroup it into words, sorted lines, sentences, paragraphs or rectangle-filtered strings.
 * Structural page edits are bracketed by onBeginPageEditMode and onEndPageEditMode, draw calls
 * take a Cookie's native pointer, and onDestroy releases the engine.
 */
package com.briribex.kmpdfkit.pdfcommon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.format.Time;

import com.briribex.kmpdfkit.annotation.Annotation;
import com.briribex.kmpdfkit.annotation.AnnotationAttr;
import com.briribex.kmpdfkit.annotation.freeText.bean.FreeTextAnnotation;
import com.briribex.kmpdfkit.annotation.link.LinkInfo;
import com.briribex.kmpdfkit.annotation.shape.bean.ShapeAnnotation;
import com.briribex.kmpdfkit.form.WidgetType;
import com.briribex.kmpdfkit.form.edittext.PDFTextFieldWidgetInfo;
import com.briribex.kmpdfkit.form.pushbutton.PushButtonActionInfo;
import com.briribex.kmpdfkit.globaldata.Config;
import com.briribex.kmpdfkit.textselector.bean.ShowChar;
import com.briribex.kmpdfkit.textselector.bean.ShowLine;
import com.briribex.kmpdfkit.textselector.bean.ShowWord;
import com.briribex.kmpdfkit.utlis.KMFileUtil;
import com.briribex.kmpdfkit.utlis.KMTimeUtil;
import com.briribex.kmpdfkit.watermark.KMWatermark;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class KMPDFCore {
    /*
	* Load native libraries
	 */

    static
    {
        // The main engine library is loaded first because gprfSupportedInternal, called just
        // below, is itself a static native method that only resolves once this library is in the
        // process.
        System.out.println("Loading dll");
        System.loadLibrary("kmpdf");
        System.out.println("Loaded dll");
        // The second library is attempted only when the engine reports support; a missing library
        // is caught and recorded in gs_so_available instead of failing class loading, so
        // gprfSupported later returns false.
        if (gprfSupportedInternal()) {
            try {
                System.loadLibrary("gs");
                gs_so_available = true;
            } catch (UnsatisfiedLinkError e) {
                gs_so_available = false;
            }
        }
    }

    /**
     * Width and height of the page most recently selected by gotoPage, in the engine's page units;
     * getPageSize reads them right after gotoPage while still holding the lock.
     */
    private float pageWidth;
    private float pageHeight;

    /**
     * Native handle returned by openFile or openBuffer; zero means opening failed (the
     * constructors throw) or that onDestroy has already run.
     */
    private long globals;

    /**
     * True only when the optional second native library loaded in the static block; gprfSupported
     * checks it before asking the engine.
     */
    private static boolean gs_so_available;

    // 当前页面总数
    private int numPages = -1;

    // 文件格式
    private String file_format;
    // 将此PDF标识为未加密。
    private boolean isUnencryptedPDF;
    /**
     * Lets callers tell which constructor built this instance; set last in each constructor, after
     * opening and counting succeeded.
     */
    private boolean wasOpenedFromBuffer = false;

    /**
     * Holds the caller's byte array for a buffer-opened document; the array is kept by reference,
     * so the caller should not reuse it while this object is alive.
     */
    private byte[] fileBuffer;
    /**
     * Lazily built metadata cache filled on the first getPDFInfo call and returned unchanged
     * afterwards.
     */
    private PDFInfo info;
    /**
     * Returned by getOutline when non-null; otherwise each call goes to the native outline query.
     */
    private OutlineItem[] mOutlineItems;


    public KMPDFCore() {
    }

    /**
     * 创建new KMPDFCore
     *
     * @param context
     * @param filename PDF路径
     * @throws Exception
     */
    public KMPDFCore(Context context, String filename)
            throws Exception {
        // The native side reports failure by returning a zero handle rather than throwing, so the
        // check below turns that into an Exception and no half-open object escapes the
        // constructor.
        globals = openFile(filename);

        if (globals == 0) {
            throw new Exception();
        }

        // Format, encryption flag and page count are read once here and cached in fields;
        // fileFormat and isUnencryptedPDF never query the engine again.
        file_format = fileFormatInternal();
        isUnencryptedPDF = isUnencryptedPDFInternal();
        // Passing true forces a native recount; a negative native count is stored as 0 by
        // onCountPageSynchronized.
        numPages = onCountPageSynchronized(true);
        wasOpenedFromBuffer = false;
    }

    /**
     * @param context
     * @param buffer   PDF文档的内存缓冲。
     * @param magic   代表文件类型。
     * @throws Exception
     */
    public KMPDFCore(Context context, byte buffer[], String magic)
            throws Exception {
        // The buffer is stored before openBuffer runs because openBuffer receives only the magic
        // string and no bytes as arguments.
        fileBuffer = buffer;
        // A null magic is replaced by an empty string so the native call never receives null.
        globals = openBuffer(magic != null ? magic : "");

        if (globals == 0) {
            throw new Exception();
        }

        file_format = fileFormatInternal();
        isUnencryptedPDF = isUnencryptedPDFInternal();
        numPages = onCountPageSynchronized(true);
        // Marks buffer origin only after the open and count succeeded; a thrown Exception leaves
        // no usable object.
        wasOpenedFromBuffer = true;
    }


    /**
     * Inner class wrapping a native cookie pointer that the draw and update calls pass to the
     * engine; abort can be called from another thread to ask a running render to stop, and destroy
     * must be called by the owner once the cookie is no longer used, since nothing here frees it
     * automatically.
     */
    public class Cookie {
        /**
         * Final, so a cookie always refers to the pointer created in its constructor; the pointer
         * is used after destroy only if the caller keeps using the object.
         */
        private final long cookiePtr;

        public Cookie() {
            cookiePtr = createCookie();
            if (cookiePtr == 0) {

            }
        }

        /**
         * Signals the native cookie; this does not take the KMPDFCore lock, which is what lets it
         * reach a render that is holding that lock.
         */
        public void abort() {
            abortCookie(cookiePtr);
        }

        public void destroy() {
            destroyCookie(cookiePtr);
        }
    }

    /**
     * Builds PDFInfo on first use from the individual native metadata getters and caches it; later
     * calls return the same object even if the document changes afterwards.
     */
    public PDFInfo getPDFInfo() {
        if (info == null) {
            info = new PDFInfo();
            info.fileFormat = fileFormat();
            info.title = getPdfInfoTitle();
            info.author = getPdfInfoAuthor();
            info.creationDate = getPdfInfoCreationDate();
            info.creator = getPdfInfoCreator();
            info.modification = getPdfInfoModDate();
            info.producer = getPdfInfoProducer();
            info.subject = getPdfInfoSubject();
            info.keywords = getPdfInfoKeywords();
            info.encrypted = getPdfInfoEncrypted();
            // Uses the cached page count (false) rather than a native recount, so the value
            // matches numPages as of the last refresh.
            info.count = onCountPageSynchronized(false);
        }
        return info;
    }

    /**
     * @return 标题
     */
    private String getPdfInfoTitle() {
        return getPdfTitle();
    }

    /**
     * @return 作者
     */
    private String getPdfInfoAuthor() {
        return getPdfAuthor();
    }

    /**
     * @return 创建日期
     */
    private String getPdfInfoCreationDate() {
        return getPdfCreationDate();
    }

    /**
     * @return 创建者
     */
    private String getPdfInfoCreator() {
        return getPdfCreator();
    }

    /**
     * @return 修改日期
     */
    private String getPdfInfoModDate() {
        return getPdfModDate();
    }

    /**
     * @return 生产商
     */
    private String getPdfInfoProducer() {
        return getPdfProducer();
    }

    /**
     * @return 题目
     */
    private String getPdfInfoSubject() {
        return getPdfSubject();
    }

    /**
     * @return 关键字
     */
    private String getPdfInfoKeywords() {
        return getPdfKeywords();
    }

    /**
     * @return 是否被加密
     */
    private boolean getPdfInfoEncrypted() {
        return getPdfEncrypted();
    }

    /**
     * @return PDF页数
     */
    public int onCountPageSynchronized(boolean isNativeRefresh) {

        // Only a true argument refreshes the cached count from the engine; false just returns the
        // cached value, which the constructors, getPDFInfo and authenticatePassword rely on.
        if (isNativeRefresh) {
            numPages = countPagesInternal();
        }

        // Clamps a failed or negative native count, and the initial -1, to 0 so callers never see
        // a negative page count.
        if (numPages < 0) {
            // 如果外部计算不到PDF页数则初始赋值为0
            numPages = 0;
        }

        return numPages;
    }

    public String fileFormat() {
        return file_format;
    }


    /**
     * @return 是否是未加密的PDF文档
     */
    public boolean isUnencryptedPDF() {
        return isUnencryptedPDF;
    }

    /**
     * @return 标识当前PDF是读取文档还是读取文档Buffer
     */
    public boolean wasOpenedFromBuffer() {
        return wasOpenedFromBuffer;
    }


    /**
     * 跳转指定页面
     *
     * @param page 指定页码
     */
    private void gotoPage(int page) {
        // Clamps the index into the valid range before the native call: with 10 pages, 12 becomes
        // 9 and -3 becomes 0; when numPages is 0, any non-negative page becomes -1 from the first
        // branch.
        if (page > numPages - 1)
            page = numPages - 1;
        else if (page < 0)
            page = 0;
        // Selects the page inside the engine; the width and height queries on the next lines, and
        // most native calls after gotoPage, act on this selected page, which is why callers hold
        // the lock across both steps.
        gotoPageInternal(page);
        pageWidth = getPageWidth();
        pageHeight = getPageHeight();
    }

    /**
     * 获取指定页面尺寸
     *
     * @param page 当前页码
     * @return PDF页面大小
     */
    public synchronized PointF getPageSize(int page) {
        // Method is synchronized so another thread cannot select a different page between gotoPage
        // and reading pageWidth and pageHeight.
        gotoPage(page);
        return new PointF(pageWidth, pageHeight);
    }

    /**
     * <p>
     * 获取PDF页面边界
     * <p/>
     *
     * @param page PDF页码
     * @return PDF页面边界RectF
     * @throws Exception
     */
    public RectF getPageBoundsBySmartCut(int page) throws Exception {

        synchronized (this) {
            // Page index is handed straight to the native call without gotoPage or clamping, so
            // callers must pass a valid index.
            return nativeGetPageBoundsBySmartCut(page);
        }
    }

    public KMPDFAlert waitForAlert() {
        // Converts the native alert wrapper to the public alert type, returning null when the
        // engine has none; this and the other alert methods take no lock, so a caller can wait on
        // alerts while other threads render.
        KMPDFAlertInternal alert = waitForAlertInternal();
        return alert != null ? alert.toAlert() : null;
    }

    public void replyToAlert(KMPDFAlert alert) {
        // Wraps the caller's alert back into the internal form before returning it to the engine.
        replyToAlertInternal(new KMPDFAlertInternal(alert));
    }

    public void stopAlerts() {
        stopAlertsInternal();
    }

    public void startAlerts() {
        startAlertsInternal();
    }

    public synchronized void onDestroy() {
        // Releases the native document, then zeroes the handle so the field no longer refers to
        // freed state; the object must not be used for further document calls afterwards.
        destroying();
        globals = 0;
    }


    public Bitmap drawPage(Bitmap bmp, int page,
                           int pageW, int pageH,
                           int patchX, int patchY,
                           int patchW, int patchH,
                           int displayMode,
                           boolean isDrawAnnot, Cookie cookie) {
        // The lock covers both page selection and drawing so another thread cannot switch the
        // engine's current page in between.
        synchronized (this) {
            try {
                // gotoPage clamps out-of-range pages, so a too-large page renders the last page
                // rather than failing.
                gotoPage(page);
                // Renders the patch (patchX, patchY, patchW, patchH) of a page scaled to pageW by
                // pageH into bmp in place; cookie must be non-null because its pointer is read
                // here.
                drawPage(bmp, pageW, pageH,
                        patchX, patchY, patchW, patchH, cookie.cookiePtr, displayMode, isDrawAnnot);
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, including a null cookie, is logged and reported as a null result
                // instead of propagating.
                return null;
            }
            // The caller's bitmap object is returned, now holding the rendered pixels.
            return bmp;
        }
    }

    /**
     * 调用JNI层为PDF填充指定背景色
     *
     * @param bmp
     * @param page
     * @param pageW
     * @param pageH
     * @param patchX
     * @param patchY
     * @param patchW
     * @param patchH
     * @param isDrawAnnot
     * @param cookie
     * @return
     */
    public Bitmap drawPageWithBgColor(Bitmap bmp, int page,
                                      int pageW, int pageH,
                                      int patchX, int patchY,
                                      int patchW, int patchH, boolean isDrawAnnot,
                                      Cookie cookie, int r, int g, int b) {
        synchronized (this) {
            try {
                gotoPage(page);
                drawPageWithBgColor(bmp, pageW, pageH,
                        patchX, patchY, patchW, patchH, cookie.cookiePtr, isDrawAnnot, r, g, b);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return bmp;
        }
    }

    public void updatePage(Bitmap bmp, int page,
                           int pageW, int pageH,
                           int patchX, int patchY,
                           int patchW, int patchH,
                           int displayMode,
                           boolean isDrawAnnot, Cookie cookie) {
        synchronized (this) {

            // Unlike drawPage, there is no gotoPage; the page index is passed to the native update
            // call directly.
            updatePageInternal(bmp, page, pageW, pageH,
                    patchX, patchY, patchW, patchH, cookie.cookiePtr, displayMode, isDrawAnnot);
        }
    }

    /**
     * 调用JNI层设置PDF背景色
     *
     * @param bmp
     * @param page
     * @param pageW
     * @param pageH
     * @param patchX
     * @param patchY
     * @param patchW
     * @param patchH
     * @param isDrawAnnot
     * @param cookie
     */
    public void updatePageWithBgColor(Bitmap bmp, int page,
                                      int pageW, int pageH,
                                      int patchX, int patchY,
                                      int patchW, int patchH,
                                      boolean isDrawAnnot,
                                      Cookie cookie, int r, int g, int b) {
        synchronized (this) {

            // Resolves to the native overload with the same name and argument list, which includes
            // the cookie pointer and the r, g, b background components.
            updatePageWithBgColor(bmp, page, pageW, pageH,
                    patchX, patchY, patchW, patchH, cookie.cookiePtr, isDrawAnnot, r, g, b);
        }
    }

    /*
     * 点击PDF页面，并返回该处控件信息
     * @param page
     * @param x
     * @param y
     */
    public synchronized PassClickResult passClickEvent(int page, float x, float y) {
        // A nonzero native result means the click changed widget state; the focused widget's type
        // is read afterwards because the click may have moved focus.
        boolean changed = passClickEventInternal(page, x, y) != 0;

        // The native widget type is used as an ordinal into WidgetType, so the native numbering
        // must stay in the same order as the Java enum; a value outside its range throws
        // ArrayIndexOutOfBoundsException.
        switch (WidgetType.values()[getFocusedWidgetTypeInternal()]) {
            case PUSHBUTTON:
                return new PassClickResultPushButton(changed, getPushButtonActionInfo());
            // Check boxes and radio buttons carry only the changed flag; their new state is not
            // read back here.
            case CHECKBOX:
                return new PassClickResult(changed);
            case RADIOBUTTON:
                return new PassClickResult(changed);
            case TEXT:
                return new PassClickResultText(changed, getFocusedWidgetTextInternal());
            case LISTBOX:
            case COMBOBOX:
                // List boxes and combo boxes share one result type holding all options and the
                // currently selected values of the focused widget.
                return new PassClickResultChoice(changed, getFocusedWidgetChoiceOptions(), getFocusedWidgetChoiceSelected());
            case SIGNATURE:
                return new PassClickResultSignature(changed, getFocusedWidgetSignatureState());
            default:
                return new PassClickResult(changed);
        }
    }

    /**
     * 获取PDF页面控件信息
     *
     * @return 当前PushButton按钮的信息
     */
    public PushButtonActionInfo getPushButtonActionInfo() {
        PushButtonActionInfo pushButtonActionInfo = new PushButtonActionInfo();

        // The native format code is mapped to ButtonType, and only the field matching that type is
        // filled below; for other types pageIndex, url and action_name stay at their defaults.
        int value = getFocusedWidgetPushButtonFormatInternal();
        pushButtonActionInfo.buttonType = PushButtonActionInfo.ButtonType.valueOf(value);

        /**
         * 跳转，URL链接特殊处理
         */
        switch (pushButtonActionInfo.buttonType) {
            // Go-to buttons get their target page index, URL buttons their link, and named-action
            // buttons their action name, each read from the focused widget.
            case BUTTON_GOTO:
                pushButtonActionInfo.pageIndex = getFocusedWidgetPushButtonGotoInternal();
                break;
            case BUTTON_URL:
                pushButtonActionInfo.url = getFocusedWidgetPushButtonUrlInternal();
                break;
            case BUTTON_NAMED_ACTION:
                pushButtonActionInfo.action_name = getFocusedWidgetPushButtonNameInternal();
                break;
            default:

                break;
        }
        return pushButtonActionInfo;
    }


    /*
     * 点击PDF页面会对当前页面设置文本
     * @param text
     */
    public synchronized boolean setFocusedWidgetText(int page, String text) {
        // Selects the page first so the text goes to the focused widget of that page; a nonzero
        // native result is reported as true.
        gotoPage(page);
        return setFocusedWidgetTextInternal(text) != 0;
    }

    /**
     * 设置选中值
     *
     * @param selected
     */
    public synchronized void setFocusedWidgetChoiceSelected(String selected[]) {
        // Has no page argument, so it applies to whichever widget the engine currently has
        // focused, typically the one from the last passClickEvent.
        setFocusedWidgetChoiceSelectedInternal(selected);
    }

    /*
     * 检查单个PDF文档中的签名控件
     * @return 结果State
     */
    public synchronized String checkFocusedSignature() {
        return checkFocusedSignatureInternal();
    }

    /*
     *  签名单个PDF文档中的签名控件
     */
    public synchronized boolean signFocusedSignature(String keyFile, String password) {
        return signFocusedSignatureInternal(keyFile, password);
    }

    public synchronized LinkInfo[] getPageLinks(int page) {
        // Page index is passed through without clamping; links, widget areas and annotations are
        // each read for the given page.
        return getPageLinksInternal(page);
    }

    public synchronized RectF[] getWidgetAreas(int page) {
        return getWidgetAreasInternal(page);
    }

    public synchronized Annotation[] getAnnotations(int page) {
        return getAnnotationsInternal(page);
    }

    public synchronized RectF[] searchPage(int page, String text) {
        // Search runs on the page selected by gotoPage and returns the native match rectangles for
        // that page.
        gotoPage(page);
        return searchPage(text);
    }

    public synchronized byte[] html(int page) {
        gotoPage(page);
        return textAsHtml();
    }


    /**
     * 根据页码返回每页链文本
     *
     * @param page 页码
     * @throws Exception
     */
    public List<String> getTextList(int page) throws Exception {
        // Joins each word from textLines with a following space, one string per line: the words
        // Hello and world give "Hello world " with a trailing space; a page with no text gives an
        // empty list, not null.
        List<String> list = new ArrayList<String>();
        // textLines returns null for pages with no text, which the null check below turns into an
        // empty list.
        TextWord[][] textWords = textLines(page);
        if (textWords != null) {
            for (TextWord[] tws : textWords) {
                StringBuilder sb = new StringBuilder();
                for (TextWord tw : tws) {
                    sb.append(tw.w).append(" ");
                }
                list.add(sb.toString());
            }
        }
        return list;
    }

    /**
     * 返回每页链文本
     *
     * @param page 页码
     * @throws Exception
     */
    public synchronized TextWord[][] textLines(int page) {
        // Word grouping: within each line of the native text, a space character closes the current
        // word and non-space characters are added to it; the word is not reset at span boundaries,
        // so a word can continue across spans in one line.
        gotoPage(page);
        // Starts as an empty array so a failed text() call, which is only logged, falls through to
        // the empty check below and yields null.
        TextChar[][][][] chars = new TextChar[][][][]{};
        try {
            chars = text();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returns null when the first block, its first line, or that line's first span is missing
        // or empty; only the first entry at each level is inspected, later null blocks are skipped
        // in the loop.
        if (chars == null || chars.length == 0 || chars[0] == null || chars[0].length == 0 || chars[0][0] == null || chars[0][0].length == 0 || chars[0][0][0] == null || chars[0][0][0].length == 0) {
            return null;
        }

        ArrayList<TextWord[]> lns = new ArrayList<TextWord[]>();
        for (TextChar[][][] bl : chars) {
            if (bl == null)
                continue;
            for (TextChar[][] ln : bl) {
                ArrayList<TextWord> wds = new ArrayList<TextWord>();
                // One TextWord is reused across spans of a line and replaced only after it is
                // stored, so runs of spaces never produce empty words.
                TextWord wd = new TextWord();
                for (TextChar[] sp : ln) {
                    for (TextChar tc : sp) {
                        // Spaces never enter a word; a space after collected characters stores the
                        // word and starts a new one, a space with nothing collected is ignored.
                        if (tc.c != ' ') {
                            wd.Add(tc);
                        } else if (wd.w.length() > 0) {
                            wds.add(wd);
                            wd = new TextWord();
                        }
                    }
                }

                // Stores the last word of the line, which has no trailing space to close it.
                if (wd.w.length() > 0)
                    wds.add(wd);

                // Lines that yield no words (only spaces) are left out, so the result can have
                // fewer lines than the native data.
                if (wds.size() > 0)
                    lns.add(wds.toArray(new TextWord[wds.size()]));
            }
        }

        // Each outer entry is one line's words in reading order as delivered by the engine.
        return lns.toArray(new TextWord[lns.size()][]);
    }

    /**
     * 返回每页的文本
     *
     * @param page 页码
     */
    public synchronized TextChar[][][][] getPageChars(int page) {
        gotoPage(page);
        // Returns the raw four-level array (blocks, lines, spans, characters) for the selected
        // page without regrouping.
        return text();
    }

    /**
     * 根据页码以及注释的大小返回链文本
     *
     * @param page
     * @param annotation
     * @return
     */
    public synchronized String getTAnnotationText(int page, RectF annotation) {
        gotoPage(page);
        // Empty default so a logged failure of text() reaches the empty-structure check and
        // returns null.
        TextChar[][][][] chars = new TextChar[][][][]{};
        try {
            chars = text();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Same first-entry emptiness test as textLines: a page with no text returns null, while a
        // page with text but nothing inside the rectangle returns an empty string.
        if (chars == null || chars.length == 0 || chars[0] == null || chars[0].length == 0 || chars[0][0] == null || chars[0][0].length == 0 || chars[0][0][0] == null || chars[0][0][0].length == 0) {
            return null;
        }
        // Collects only characters whose box lies fully inside the annotation rectangle, in native
        // reading order and without spaces.
        StringBuffer annotationText = new StringBuffer();
        for (TextChar[][][] bl : chars) {
            if (bl == null)
                continue;
            for (TextChar[][] ln : bl) {
                // 字符超出注释的纵向范围时跳过本行剩余部分
                spans:
                for (TextChar[] sp : ln) {
                    // Space characters are skipped entirely; they neither add text nor trigger the
                    // vertical range test.
                    for (TextChar tc : sp) {
                        if (tc.c != ' ') {
                            // With top smaller than bottom, a character ending above the rectangle
                            // or starting below it makes the rest of its line irrelevant, so the
                            // labeled break skips the remaining spans of that line and moves to
                            // the next line.
                            if (tc.bottom < annotation.top || tc.top > annotation.bottom) {
                                break spans;
                            }
                            // Containment is strict on all four sides: a rectangle from left 10 to
                            // right 100 keeps a character spanning 20 to 30 but drops one spanning
                            // 95 to 105.
                            if (tc.left >= annotation.left && tc.right <= annotation.right && tc.top >= annotation.top && tc.bottom <= annotation.bottom) {
                                annotationText.append(tc.c);
                            }
                        }
                    }
                }
            }

        }
        if (annotationText != null) {
            return annotationText.toString();
        }
        return null;
    }


    /**
     * 文本排序
     */
    public synchronized ArrayList<ShowLine> documentsLines(int page) {
        // Builds selectable ShowLine objects with per-character corner points, sorts them top to
        // bottom, and numbers every character; returns null when the engine gives no text or no
        // characters survive.
        gotoPage(page);
        // Called without the try/catch used by textLines, so a native exception propagates to the
        // caller.
        TextChar[][][][] chars = text();
        if (chars == null)
            return null;
        ArrayList<ShowLine> showLines = new ArrayList<ShowLine>();
        // Running character number assigned only after sorting, so indices follow the final visual
        // order.
        int index = 0;
        for (TextChar[][][] bl : chars) {
            if (bl == null)
                continue;
            for (TextChar[][] ln : bl) {
                if (ln == null)
                    continue;
                // A fresh line is created for each engine line, then replaced after each span
                // below, so every span that holds visible characters becomes its own ShowLine.
                ShowLine showLine = new ShowLine();
                showLine.characterArr = new ArrayList<ShowWord>();
                for (TextChar[] sp : ln) {
                    if (sp == null)
                        continue;
                    // One word accumulator per span; words split at spaces inside the span, and
                    // any unfinished word is flushed when the span ends.
                    ShowWord showword = new ShowWord();
                    showword.WordData = new ArrayList<ShowChar>();
                    for (TextChar tc : sp) {
                        if (tc == null)
                            continue;
                        ShowChar showChar = new ShowChar();
                        // Only non-space characters are recorded; their four corners come from the
                        // character box, e.g. left 10, right 16, top 40, bottom 52 gives width 6
                        // and height 12.
                        if (tc.c != ' ') {
                            showChar.BottomLeftPosition = new PointF(tc.left,
                                    tc.bottom);
                            showChar.BottomRightPosition = new PointF(tc.right,
                                    tc.bottom);
                            showChar.TopLeftPosition = new PointF(tc.left,
                                    tc.top);
                            showChar.TopRightPosition = new PointF(tc.right,
                                    tc.top);
                            showChar.character = tc.c;
                            // Math.abs keeps width and height positive regardless of how the
                            // engine orders the coordinates.
                            showChar.charWidth = Math.abs(tc.right - tc.left);
                            showChar.charHeight = Math.abs(tc.bottom - tc.top);

                            if (showword.WordData != null)
                                showword.WordData.add(showChar);
                            // wordLeft takes the first character's left edge; 0 means not yet set,
                            // so a first character exactly at x 0 leaves it at 0 and the next
                            // character's left is taken.
                            if (showword.wordLeft == 0)
                                showword.wordLeft = tc.left;
                            // Top keeps the smallest value seen (mode 1), bottom and right keep
                            // the largest (mode 2), so the word box grows to cover all its
                            // characters; see setPosition for the zero-means-unset rule.
                            showword.wordTop = setPosition(showword.wordTop, tc.top, 1);
                            showword.wordBottom = setPosition(showword.wordBottom, tc.bottom, 2);
                            showword.wordRight = setPosition(showword.wordRight, tc.right, 2);
                        } else {
                            // A space closes a non-empty word: its top and bottom widen the line's
                            // bounds, the word is stored, and a new empty word starts; a space
                            // with no collected characters does nothing.
                            if (showword.WordData != null && showword.WordData.size() > 0) {
                                showLine.LineTop = setPosition(showLine.LineTop, showword.wordTop, 1);
                                showLine.LineBottom = setPosition(showLine.LineBottom, showword.wordBottom, 2);
                                showLine.characterArr.add(showword);
                                showword = new ShowWord();
                                showword.WordData = new ArrayList<ShowChar>();
                            }
                        }
                    }

                    // Stores the word left open at the end of the span; the line's top and bottom
                    // are set to this final word's bounds rather than merged with earlier words.
                    if (showLine.characterArr != null && showword.WordData != null && showword.WordData.size() > 0) {
                        showLine.LineTop = showword.wordTop;
                        showLine.LineBottom = showword.wordBottom;
                        showLine.characterArr.add(showword);
                    }

                    // Only lines holding at least one word are kept, so spans with only spaces
                    // leave no ShowLine.
                    if (showLine.characterArr != null && showLine.characterArr.size() > 0) {
                        showLines.add(showLine);
                    }

                    // Resetting inside the span loop starts a new ShowLine for the next span.
                    showLine = new ShowLine();
                    showLine.characterArr = new ArrayList<ShowWord>();
                }
            }

        }
        // A page with no visible characters yields null rather than an empty list.
        if (showLines == null || showLines.size() == 0)
            return null;
        // Copied to an array so the bubble sort below can swap elements in place.
        ShowLine[] showLinesArr = showLines.toArray(new ShowLine[showLines.size()]);
        if (showLinesArr == null) {
            return showLines;
        }
        // Bubble sort using compare: a pair is swapped only when compare returns 1, so lines whose
        // bottoms are within the same-line tolerance keep their original relative order, and lines
        // further down move later.
        for (int i = 0; i < showLinesArr.length - 1; i++)//行排序
        {
            for (int j = 0; j < showLinesArr.length - 1 - i; j++) {
                // Example: bottoms 110 then 100 with heights 12 each give a tolerance of 4 and a
                // gap of 10, so compare returns 1 and the pair is swapped to 100, 110.
                if (this.compare(showLinesArr[j], showLinesArr[j + 1]) == 1) {
                    ShowLine k = showLinesArr[j];
                    showLinesArr[j] = showLinesArr[j + 1];
                    showLinesArr[j + 1] = k;
                }
            }
        }
        // Rebuilt as a new list from the sorted array; the index pass below then numbers
        // characters line by line, word by word, starting at 0.
        showLines = new ArrayList<ShowLine>(Arrays.asList(showLinesArr));
        for (ShowLine l : showLines) {
            for (ShowWord w : l.characterArr) {
                for (ShowChar c : w.WordData) {
                    c.Index = index;
                    index++;
                }

            }
        }

        return showLines;
    }

    public int compare(ShowLine lhs, ShowLine rhs) {
        // Tolerance is one sixth of the two line heights added together: heights 12 and 12 give 4,
        // so bottoms 100 and 103 count as the same line and return 0.
        float sameLine = (Math.abs(lhs.LineBottom - lhs.LineTop) + Math.abs(rhs.LineBottom - rhs.LineTop)) / 6;
        // Only bottoms are compared; tops matter only through the tolerance.
        float sub = Math.abs(lhs.LineBottom - rhs.LineBottom);
        // Returns 1 when lhs sits lower by more than the tolerance, -1 when it sits higher by more
        // than the tolerance, and 0 otherwise; the sort only acts on 1.
        if (lhs.LineBottom >= rhs.LineBottom) {
            if (sub > sameLine) {
                return 1;
            }
        } else {
            if (sub > sameLine) {
                return -1;
            }
        }
        return 0;

    }


    private float setPosition(float position, float place, int type) {
        // 0 is treated as unset, so the first value seen always wins: position 0 and place 50
        // return 50, even in min mode.
        if (position == 0) {
            return place;
        }
        // Mode 1 keeps the smaller value (position 40, place 50 returns 40); any other mode keeps
        // the larger (position 40, place 50 returns 50).
        if (type == 1) {
            if (position < place) {
                return position;
            }
            return place;
        } else {
            if (position > place) {
                return position;
            }
            return place;
        }

    }

    public synchronized void addLineAnnotation(int page, PointF[] quadPoints, Annotation.Type type) throws Exception {
        gotoPage(page);
        // The annotation type is sent as its enum ordinal, so the native side relies on
        // Annotation.Type keeping its declaration order; reordering the enum changes which
        // annotation gets created.
        addLineAnnotationInternal(quadPoints, type.ordinal());
    }

    public synchronized void addRectAnnotation(int page, PointF[] rectPoints, Annotation.Type type) throws Exception {
        gotoPage(page);
        addRectAnnotationInternal(rectPoints, type.ordinal());
    }

    public synchronized void addTextAnnotation(int page, PointF[] rectPoints, Annotation.Type type) throws Exception {
        gotoPage(page);
        // Text annotations are created with a fixed content string; the caller supplies only the
        // rectangle and type.
        addTextAnnotationInternal("ni hao.", rectPoints, type.ordinal());
    }

    public synchronized boolean addMarkupAnnotation(int page, PointF[] quadPoints, Annotation.Type type, float alpha, float r, float g, float b) throws Exception {
        gotoPage(page);
        // The author stored with the annotation comes from Config.author, shared by every add call
        // in this class that takes an author.
        return addMarkupAnnotationInternal(Config.author, quadPoints, type.ordinal(), alpha, r, g, b);
    }

    public synchronized boolean modifyMarkupAnnotation(int page, int index, Annotation.Type type, float alpha, float r, float g, float b) throws Exception {
        gotoPage(page);
        // index refers to an annotation on the page selected just before, so it is only meaningful
        // together with that page number.
        return modifyMarkupAnnotationInternal(index, type.ordinal(), alpha, r, g, b);
    }

    public synchronized boolean addInkAnnotation(int page, PointF[][] arcs, float alpha, float r, float g, float b, float thickness) throws Exception {
        gotoPage(page);
        // arcs holds one point array per stroke; colour components, alpha and thickness are passed
        // through unchanged.
        return addInkAnnotationInternal(Config.author, arcs, alpha, r, g, b, thickness);
    }

    public synchronized boolean modifyInkAnnotation(int page, int index, float alpha, float r, float g, float b, float thickness) throws Exception {
        gotoPage(page);
        return modifyInkAnnotationInternal(index, alpha, r, g, b, thickness);
    }

    public synchronized void deleteAnnotation(int page, int annot_index) throws Exception {
        gotoPage(page);
        deleteAnnotationInternal(annot_index);
    }

    public synchronized boolean hasOutline() {
        return hasOutlineInternal();
    }

    public synchronized OutlineItem[] getOutline() {
        // Returns the cached outline only when mOutlineItems is already set; otherwise the engine
        // is queried on every call and the result is not stored.
        if (mOutlineItems == null) {
            return getOutlineInternal();
        } else {
            return mOutlineItems;
        }
    }

    /**
     * 获取书签
     */
    public synchronized Bookmark[] getBookmark() {
        return getBookmarkInternal();
    }

    /**
     * 添加书签
     *
     * @param title
     * @param page
     * @return
     */
    public synchronized boolean addBookmark(String title, int page) {
        // Builds a creation-time string from the device clock and stores it with the bookmark.
        Time t = new Time();
        t.setToNow(); // 取得系统时间。
        int year = t.year;
        // Time numbers months from 0, so 1 is added to get 1 to 12; hour is already 0 to 23.
        int month = t.month + 1;
        int date = t.monthDay;
        int hour = t.hour; // 0-23
        int minute = t.minute;
        int second = t.second;
        // Every field is written as a quoted decimal string in a JSON-shaped object, with no zero
        // padding; the native bookmark call stores this string as given.
        String createTime = String.format("{\"year\":\"%d\",\"month\":\"%d\",\"date\":\"%d\",\"hour\":\"%d\",\"minute\":\"%d\",\"second\":\"%d\"}", year, month, date, hour, minute, second);
        return addBookmarkInternal(title, page, createTime);
    }

    /**
     * 删除书签
     *
     * @param page
     * @return
     */
    public synchronized boolean deleteBookmark(int page) {
        return deleteBookmarkInternal(page);
    }

    /**
     * 修改书签
     *
     * @param newTitle
     * @param pageNum
     * @return
     */
    public synchronized boolean modifyBookmark(String newTitle, int pageNum) {
        return modifyBookmarkInternal(newTitle, pageNum);
    }

    public synchronized boolean needsPassword() {
        return needsPasswordInternal();
    }

    public synchronized boolean authenticatePassword(String password) {
        // After a successful password the page count is read again so numPages reflects the
        // unlocked document; a failed attempt leaves the cached count untouched.
        boolean res = authenticatePasswordInternal(password);
        if (res) {
            numPages = countPagesInternal();
        }
        return res;
    }

    public synchronized boolean hasChanges() {
        return hasChangesInternal();
    }

    public synchronized boolean save() throws Exception {
        return saveInternal();
    }

    public synchronized boolean temporarySave() {
        return nativeTemporarySave();
    }

    /**
     * @param filename 目标路径
     */
    public synchronized boolean saveBuffer(String filename) throws Exception {
        return saveBufferInternal(filename);
    }

    public synchronized String startProof(int resolution) {
        return startProofInternal(resolution);
    }

    public synchronized void endProof(String filename) {
        endProofInternal(filename);
    }

    /**
     * Needs both the optional library loaded in the static block and the engine's own support
     * flag; the library check comes first so the engine is not asked when the library is absent.
     */
    public static boolean gprfSupported() {
        if (!gs_so_available)
            return false;
        return gprfSupportedInternal();
    }

    // 判断文档格式是否为PDF
    public boolean canProof() {

        String format = fileFormat();
        // Any format string containing the upper-case letters PDF counts as a proof-capable
        // format.
        if (format.contains("PDF")) {
            return true;
        }
        return false;
    }

    public synchronized int getNumSepsOnPage(int page) {
        return getNumSepsOnPageInternal(page);
    }

    public synchronized int controlSepOnPage(int page, int sep, boolean disable) {
        return controlSepOnPageInternal(page, sep, disable);
    }

    public synchronized Separation getSep(int page, int sep) {
        return getSepInternal(page, sep);
    }

    public native boolean javascriptSupported();


    /**
     * Structural edits follow begin, native operation, end: the edit session is closed and its
     * result returned only when the operation succeeds, and a failed operation returns false
     * without calling onEndPageEditMode.
     */
    public synchronized boolean rotatePages(String pages, int mode) throws Exception {
        // The boolean from the native begin call is not checked; the operation runs regardless.
        onBeginPageEditMode();

        // pages is a string of page numbers in the format the native rotate call expects, and mode
        // selects the rotation.
        if (rotatePageInternal(pages, mode)) {
            return onEndPageEditMode();
        }

        return false;
    }

    public synchronized boolean deletePages(String pages) throws Exception {
        onBeginPageEditMode();
        if (nativeDeletePage(pages)) {
            return onEndPageEditMode();
        }

        return false;
    }

    public synchronized boolean exchangePages(int currentPageNum, int targetPage) throws Exception {
        onBeginPageEditMode();
        if (nativeExChangePage(currentPageNum, targetPage)) {
            return onEndPageEditMode();
        }
        return false;
    }

    /**
     * 把pdf指定页面提取出来新生成一个pdf
     *
     * @param pages 指定pdf页面
     * @return 是否切割成功
     */
    public synchronized boolean splitPDFWithPages(String filename, String pages) {

        // Creates the output's parent directory when it is missing. If extraction fails, the
        // parent directory is deleted when it holds nothing.
        File outFile = new File(filename);
        File parentFile = outFile.getParentFile();
        if (!parentFile.exists()) {
            KMFileUtil.createFile(parentFile, false);
        }

        // Extraction writes a new file from the listed pages; this document's own pages are not
        // changed and no page edit session is opened.
        boolean success = nativeExtractPagesToPDFNew(filename, pages);
        // Only a failed extraction triggers the directory cleanup; on success the created
        // directory stays.
        if (!success) {
            // 失败，移除文件夹
            KMFileUtil.deleteFile(parentFile, true);
        }

        return success;
    }


    /**
     * 页面重排序
     *
     * @param currentPageNum 当前页面页码
     * @param targetPageNum  目标页码
     * @return 是否操作成功
     */
    public synchronized boolean reorderPages(int currentPageNum, int targetPageNum) throws Exception {

        onBeginPageEditMode();
        if (nativeMovePage(currentPageNum, targetPageNum)) {
            return onEndPageEditMode();
        }

        return false;
    }


    /**
     * Starts a native page edit session; each structural edit in this class calls it before its
     * native operation.
     */
    public synchronized void onBeginPageEditMode() {

        nativeBeginPageEdit();

    }

    /**
     * Closes the session opened by onBeginPageEditMode and returns whether committing the edits
     * succeeded; the callers above return this value as their overall result.
     */
    public synchronized boolean onEndPageEditMode() {

        return nativeEndPageEdit();
    }


    private native void stopAlertsInternal();

    private native KMPDFAlertInternal waitForAlertInternal();

    private native void replyToAlertInternal(KMPDFAlertInternal alert);

    private native void startAlertsInternal();

    /**
     * Returns the native document handle or 0 on failure; only the constructors call it.
     */
    private native long openFile(String filename);

    private native long openBuffer(String magic);

    private native String fileFormatInternal();

    private native boolean isUnencryptedPDFInternal();

    private native String getPdfAuthor();

    private native String getPdfCreationDate();

    private native String getPdfCreator();

    private native String getPdfModDate();

    private native String getPdfProducer();

    private native String getPdfTitle();

    private native String getPdfSubject();

    private native String getPdfKeywords();

    private native boolean getPdfEncrypted();

    /**
     * May return a negative value, which onCountPageSynchronized clamps to 0.
     */
    private native int countPagesInternal();

    /**
     * Sets the engine's current page used by the page-less native calls that follow, such as
     * getPageWidth, searchPage and nativeText.
     */
    private native void gotoPageInternal(int page);

    private native float getPageWidth();

    private native float getPageHeight();

    private native boolean drawPage(Bitmap bitmap,
                                    int pageW, int pageH,
                                    int patchX, int patchY,
                                    int patchW, int patchH, long cookiePtr,
                                    int displayMode,
                                    boolean isDrawAnnot);


    private native boolean drawPageWithBgColor(Bitmap bitmap,
                                               int pageW, int pageH,
                                               int patchX, int patchY,
                                               int patchW, int patchH,
                                               long cookiePtr,
                                               boolean isDrawAnnot,
                                               int bgR, int bgG, int bgB);

    private native boolean updatePageInternal(Bitmap bitmap,
                                              int page,
                                              int pageW, int pageH,
                                              int patchX, int patchY,
                                              int patchW, int patchH, long cookiePtr,
                                              int displayMode,
                                              boolean isDrawAnnot);

    private native boolean updatePageWithBgColor(Bitmap bitmap,
                                                 int page,
                                                 int pageW, int pageH,
                                                 int patchX, int patchY,
                                                 int patchW, int patchH,
                                                 long cookiePtr,
                                                 boolean isDrawAnnot, int bgR, int bgG, int bgB);

    private native RectF nativeGetPageBoundsBySmartCut(int page);

    /**
     * Searches the engine's current page only, so callers must run gotoPage first.
     */
    private native RectF[] searchPage(String text);

    /**
     * Returns characters grouped as blocks, lines, spans, characters for the current page; the
     * helpers here reach it through text(), which adds locking.
     */
    private native TextChar[][][][] nativeText();

    private native byte[] textAsHtml();

    /**
     * type is the ordinal of Annotation.Type from the Java caller.
     */
    private native void addLineAnnotationInternal(PointF[] quadPoints, int type);

    private native void addRectAnnotationInternal(PointF[] rectPoints, int type);

    private native void addTextAnnotationInternal(String content, PointF[] rectPoints, int type);

    private native boolean addMarkupAnnotationInternal(String author, PointF[] quadPoints, int type, float alpha, float r, float g, float b);

    private native boolean modifyMarkupAnnotationInternal(int index, int type, float alpha, float r, float g, float b);

    private native boolean addInkAnnotationInternal(String author, PointF[][] arcs, float alpha, float r, float g, float b, float thickness);

    private native boolean modifyInkAnnotationInternal(int index, float alpha, float r, float g, float b, float thickness);

    private native boolean deleteAnnotationInternal(int annot_index);

    private native boolean addFreetextAnnotationInternal(PointF point, String text, String font_name, float font_size, float r, float g, float b);

    /**
     * Takes the page explicitly and returns nonzero when the click changed a widget.
     */
    private native int passClickEventInternal(int page, float x, float y);

    private native void setFocusedWidgetChoiceSelectedInternal(String[] selected);

    private native String[] getFocusedWidgetChoiceSelected();

    private native String[] getFocusedWidgetChoiceOptions();

    private native int getFocusedWidgetPushButtonFormatInternal();

    /**
     * 获取按钮点击事件跳转URL链接
     *
     * @return url 链接
     */
    private native String getFocusedWidgetPushButtonUrlInternal();

    private native String getFocusedWidgetPushButtonNameInternal();

    /**
     * 获取点击按钮事件跳转页码
     *
     * @return 跳转页码
     */
    private native int getFocusedWidgetPushButtonGotoInternal();

    private native int getFocusedWidgetSignatureState();

    private native String checkFocusedSignatureInternal();

    private native boolean signFocusedSignatureInternal(String keyFile, String password);

    private native int setFocusedWidgetTextInternal(String text);

    private native String getFocusedWidgetTextInternal();

    /**
     * Returns an ordinal into WidgetType, read by passClickEvent right after a click.
     */
    private native int getFocusedWidgetTypeInternal();

    private native LinkInfo[] getPageLinksInternal(int page);

    private native RectF[] getWidgetAreasInternal(int page);

    private native Annotation[] getAnnotationsInternal(int page);

    private native OutlineItem[] getOutlineInternal();

    private native Bookmark[] getBookmarkInternal();

    private native boolean addBookmarkInternal(String title, int page, String createTime);

    private native boolean deleteBookmarkInternal(int page);

    private native boolean modifyBookmarkInternal(String newTitle, int pageNum);

    private native boolean hasOutlineInternal();

    private native boolean needsPasswordInternal();

    private native boolean authenticatePasswordInternal(String password);

    /**
     * Frees the native document; onDestroy clears globals right after.
     */
    private native void destroying();

    private native boolean hasChangesInternal();

    private native boolean saveInternal();

    private native boolean nativeTemporarySave();

    private native boolean saveBufferInternal(String filename);

    /* Support for cookies */
    private native long createCookie();

    private native void destroyCookie(long cookiePtr);

    private native void abortCookie(long cookiePtr);

    private native String startProofInternal(int resolution);

    private native void endProofInternal(String filename);

    /**
     * Static so the static initializer can call it before any instance exists.
     */
    private static native boolean gprfSupportedInternal();

    private native int getNumSepsOnPageInternal(int page);

    private native int controlSepOnPageInternal(int page, int sep, boolean disable);

    private native Separation getSepInternal(int page, int sep);

    /**
     * Paired with nativeEndPageEdit through onBeginPageEditMode and onEndPageEditMode.
     */
    private native boolean nativeBeginPageEdit();

    private native boolean nativeEndPageEdit();

    /**
     * 针对PDF页面切转
     *
     * @param pages 指定页码
     * @param mode  旋转模式
     */
    private native boolean rotatePageInternal(String pages, int mode);

    /**
     * 删除指定PDF页码
     *
     * @param indexs 要被删除的页码
     * @return 是否操作成功
     */
    private native boolean nativeDeletePage(String indexs);

    /**
     * 提取指定PDF页
     *
     * @param dstPath 目标路径
     * @param indexs  要被提取的页码
     * @return 是否操作成功
     */
    private native boolean nativeExtractPagesToPDF(String dstPath, String indexs);

    /**
     * 目标PDF与PDF合并
     *
     * @param dstPath      目标路径
     * @param filesPathArr
     * @param dstPws       附加PDF密码
     * @return 是否操作成功
     */
    private native boolean nativeMergePDF(String dstPath, String[] filesPathArr, String[] dstPws);

    /**
     * 移动PDF页面
     *
     * @param currentPage 当前页码
     * @param targetPage  目标页码
     * @return 是否操作成功
     */
    private native boolean nativeMovePage(int currentPage, int targetPage);

    /**
     * 页面交换
     *
     * @param currentPage
     * @param targetPage
     * @return
     */
    private native boolean nativeExChangePage(int currentPage, int targetPage);

    /**
     * 将PDF指定页面转换为图片
     *
     * @param dstPath 目标路径
     * @param page    指定页码
     * @param dpi     图像精度
     * @param zoom    图片大小
     * @param format  图片格式
     * @return 是否操作成功
     */
    private native boolean nativeTransformPageToImage(String dstPath, int page, int dpi, float zoom, int format);

    /**
     * @param dstPath 目标路径
     * @param dpi     图像精度
     * @param zoom    图片大小
     * @param format  图片格式
     * @return 是否操作成功
     */
    private native boolean nativeTransformDocToImage(String dstPath, int dpi, float zoom, int format);

    /**
     * 将PDF转换为Word
     *
     * @param pdfPath       pdf路径
     * @param wordPath      word路径
     * @param userPassword  用户密码
     * @param ownerPassword 附加密码
     * @return 是否操作成功
     */
    private native boolean nativeTransformDocToWord(String pdfPath, String wordPath, String userPassword, String ownerPassword);

    /**
     * 从PDF中提取图片
     *
     * @param dstPath
     * @param filepath
     */
    private native boolean nativeExtractImage(String dstPath, String filepath);

    /**
     * Used by splitPDFWithPages; filename is the output PDF and pages the page list string.
     */
    private native boolean nativeExtractPagesToPDFNew(String filename, String pages);

    private native boolean addSquareAnnotationInternal(String author, PointF point, float width, float height, float paint_size, float[] color_rgba, float alpha, float[] fillColor_rgba, float fillAlpha, String contents);

    public synchronized native ShapeAnnotation getSquareOrCircleAnnotation(int page, int index);


    public native ShapeAnnotation getLineOrArrowAnnotation(int page, int index);

    private native boolean addCircleAnnotationInternal(String author, PointF point, float width, float height, float paint_size, float[] color_rgba, float alpha, float[] fillColor_rgba, float fillAlpha, String contents);

    private native boolean modifyCircleAnnotationInternal(int index, PointF point, float width, float height, float paint_size, float[] color_rgba, float alpha, float[] fillColor_rgba, float fillAlpha, String contents);

    private native boolean modifySquareAnnotationInternal(int index, PointF point, float width, float height, float paint_size, float[] color_rgba, float alpha, float[] fillColor_rgba, float fillAlpha, String contents);

    private native boolean addLineOrArrowAnnotationInternal(String author, int ann_type, PointF start_point, PointF end_point, RectF rectF, int border, float[] line_color_rgba, float alpha, String contents);

    private native boolean modifyLineOrArrowAnnotationInternal(int index, int lineType, PointF startPoint, PointF endPoint, RectF rectF, int borderSize, float[] line_color_rgba, float alpha, String contents);

    /**
     * Marks the annotation at index on the current page as the one being modified;
     * setModifyingAnnotIndexSafely selects the page first.
     */
    private native boolean setModifyingAnnotIndex(int index);

    public native boolean modifyLinkInternal(int page, int linkIndex, RectF areaRect, int type, String link_data);

    private native boolean addLinkAnnotInternal(String author, RectF rect, int type, String url);

    public native int deleteLinkInternal(int page, int index);

    public native PDFTextFieldWidgetInfo getFormEditTextInfoInternal(int page, int annot_index);

    /**
     * 获取FreeText排版方式
     *
     * @return int数组
     */
    public native int[] getFreeTextJustified(int page, int annot_index);

    private native boolean addFreeTextAnnotationInternal(String author, PointF point, String freeText, String font, float size, float[] color_rgba, float alpha);

    private native boolean modifyFreeTextAnnotationInternal(int index, PointF point, String freeText, String font, float size, float[] color_rgba, float alpha);


    /**
     * Declared synchronized natively, so it shares the object lock with the Java methods but takes
     * the page directly instead of relying on gotoPage.
     */
    public synchronized native FreeTextAnnotation getFreeTextAnnotation(int page, int index);

    private native boolean addStandardStampInternal(String author, RectF rectF, String type);

    private native boolean addTextStampInternal(String author, PointF point, String content, String dateLine, int styleColor, int styleShape);

    private native boolean addImageStampInternal(String author, RectF rectF, String img_path);

    private native boolean getStampImage(int index, Bitmap stampBmp);

    private native boolean modifyStampRect(int index, RectF rectF);

    private native boolean addSignImageInternal(RectF rectF, String img_path);

    private native void deleteAllSignInternal();

    private native boolean addNoteAnnotationInternal(String author, RectF rectF, String insert_text);

    private native boolean modifyNoteAnnotationInternal(int index, RectF rectF, String insert_text);

    private native String nativeGetNoteAnnotContent(int index);

    private native String nativeGetMarkupSelectText(int index);

    private native boolean nativeAddMarkupSelectText(int index, String text);

    private native RectF[] nativeGetMarkupSelectRect(int index);

    private native AnnotationAttr[] getAnnotationsAttrInternal(int page);

    private native boolean nativeResetForm();

    private native String nativeGetFoucedAnnotNote(int index);

    private native boolean nativeSetFoucedAnnotNote(int index, String note);

    private native boolean nativeAddTextFieldWidget(String id, RectF rectF, float[] lineColor, float[] bgColor);

    private native boolean nativeAddCheckBoxWidget(String id, RectF rectF, int modeType, float[] lineColor, float[] bgColor);

    private native boolean nativeExportWidgetToXFDF(String xfdfPath);

    private native boolean nativeExportSpecifiedWidgetToXFDF(String[] widgetFieldNames, String xfdfPath);

    private native boolean nativeImportWidgetXFDFToPDF(String xfdfPath, String pdfPath);

    private native boolean nativeExportAnnotationToXFDF(String xfdfPath);

    private native boolean nativeImportAnnotationXFDFToPDF(String xfdfPath, String pdfPath);

    private native boolean nativeAddSignatureWidget(String id, RectF rectF, float[] lineColor, float[] bgColor);

    public native boolean nativeSignFocusedImageSignature(String imgPath);

    private native boolean nativeAddWatermark(KMWatermark watermark);

    private native KMWatermark[] nativeGetWatermarks();

    private native boolean nativeDeleteWatermark(String id);


    /**
     * 添加PDF文档密码
     *
     * @param userPassword  用户打开文档密码，即user password
     * @param ownerPassword owner password
     * @param permission    保护权限
     * @return
     */
    private native boolean nativeAddPasswordForDocument(String userPassword, String ownerPassword, int permission);

    /**
     * 获取指定页码的文档角度
     *
     * @param pageNum 指定页码
     * @return 文档角度
     */
    private native int nativeGetPageAngle(int pageNum);

    private native boolean nativeInsertNewPage(int pageIndex, String bitmapPath, int bitmapH, int bitmapW, int pageW, int pageH);

    private native boolean nativeFlattenToNewPDF(String path);


    /**
     * 跳转到指定页后修改图章区域
     */
    public synchronized boolean modifyStampRectSafely(int pageNum, int jindex, RectF jrectF) {
        // The wrappers named Safely all follow one pattern: select the page, then call the native
        // method that works on the current page, with both steps inside this object's lock.
        gotoPage(pageNum);
        return modifyStampRect(jindex, jrectF);
    }

    /**
     * 安全获取指定页码图章图片
     *
     * @param pageNum
     * @param jindex
     * @param jbitmap
     * @return
     */
    public synchronized boolean getStampImageSafely(int pageNum, int jindex, Bitmap jbitmap) {
        // Copies the stamp image of annotation jindex on the selected page into the caller's
        // bitmap; the bitmap must be allocated by the caller.
        gotoPage(pageNum);
        return getStampImage(jindex, jbitmap);
    }

    /**
     * 添加图片图章  先安全跳转到指定页码
     *
     * @param pageNum
     * @param jrectF
     * @param jfilepath
     * @return
     */
    public synchronized boolean addImageStampInternalSafely(int pageNum, RectF jrectF, String jfilepath) {
        gotoPage(pageNum);
        return addImageStampInternal(Config.author, jrectF, jfilepath);
    }

    /**
     * 添加文本图章  先安全跳转到指定页码
     *
     * @param pageNum
     * @param jpoint
     * @param jname
     * @param jdata
     * @param jstyle
     * @param jshape
     * @return
     */
    public synchronized boolean addTextStampInternalSafely(int pageNum, PointF jpoint, String jname, String jdata, int jstyle, int jshape) {
        gotoPage(pageNum);
        return addTextStampInternal(Config.author, jpoint, jname, jdata, jstyle, jshape);
    }


    /**
     * 添加标准图章  先安全跳转页面
     *
     * @param pageNum
     * @param jrectf
     * @param jtype
     */
    public synchronized boolean addStandardStampInternalSafely(int pageNum, RectF jrectf, String jtype) {
        gotoPage(pageNum);
        return addStandardStampInternal(Config.author, jrectf, jtype);
    }

    /**
     * native调用添加可编辑文本
     *
     * @param page
     * @param point
     * @param content
     * @param font_name
     * @param font_size
     * @param color_RGBA
     * @param alpha
     * @return
     */
    public synchronized boolean addFreeTextAnnotationInternalSafely(int page, PointF point, String content, String font_name, float font_size, float[] color_RGBA, float alpha) {
        gotoPage(page);
        return addFreeTextAnnotationInternal(Config.author, point, content, font_name, font_size, color_RGBA, alpha);
    }

    /**
     * native调用修改可编辑文本
     *
     * @param page
     * @param annot_index
     * @param point
     * @param content
     * @param font_name
     * @param font_size
     * @param color_RGBA
     * @param alpha
     * @return
     */
    public synchronized boolean modifyFreeTextAnnotationInternalSafely(int page, int annot_index, PointF point, String content, String font_name, float font_size, float[] color_RGBA, float alpha) {
        gotoPage(page);
        return modifyFreeTextAnnotationInternal(annot_index, point, content, font_name, font_size, color_RGBA, alpha);
    }

    /**
     * native调用，添加链接注释
     *
     * @param page
     * @param length
     * @param type
     * @param url
     * @return
     */
    public synchronized boolean addLinkAnnotInternalSafely(int page, RectF rect, int type, String url) {

        gotoPage(page);
        return addLinkAnnotInternal(Config.author, rect, type, url);

    }

    /**
     * native调用，修改注释
     *
     * @param pageNum
     * @param index
     * @return
     */
    public synchronized boolean setModifyingAnnotIndexSafely(int pageNum, int index) {
        // After this returns true, index is the annotation the engine treats as being modified on
        // pageNum.
        gotoPage(pageNum);
        return setModifyingAnnotIndex(index);
    }

    /**
     * ann_type is forwarded as given, unlike the markup methods that convert an enum ordinal; the
     * author again comes from Config.author.
     */
    public synchronized boolean addLineOrArrowAnnotationInternalSafely(int pageNum, int ann_type, PointF start_point, PointF end_point, RectF rectF,
                                                          int border, float[] line_color_rgba, float alpha, String contents) {
        gotoPage(pageNum);
        return addLineOrArrowAnnotationInternal(Config.author, ann_type, start_point, end_point, rectF, border, line_color_rgba, alpha, contents);
    }

    public synchronized boolean modifyLineOrArrowAnnotationSafely(int pageNum, int index, int ann_type, PointF start_point, PointF end_point, RectF rectF,
                                                     int border, float[] line_color_rgba, float alpha, String contents) {
        gotoPage(pageNum);
        return modifyLineOrArrowAnnotationInternal(index, ann_type, start_point, end_point, rectF, border, line_color_rgba, alpha, contents);
    }


    /**
     * native调用，修改椭圆注释
     *
     * @param pageNum
     * @param jindex
     * @param jpoint
     * @param jwidth
     * @param jheight
     * @param jpaintSize
     * @param jcolor_RGBA
     * @param jalpha
     * @param jfillColor_RGBA
     * @param jfillAlpha
     * @param jcontent
     * @return
     */
    public synchronized boolean modifyCircleAnnotationInternalSafely(int pageNum, int jindex, PointF jpoint, float jwidth, float jheight, float jpaintSize, float[] jcolor_RGBA, float jalpha, float[] jfillColor_RGBA, float jfillAlpha, String jcontent) {
        gotoPage(pageNum);
        return modifyCircleAnnotationInternal(jindex, jpoint, jwidth, jheight, jpaintSize, jcolor_RGBA, jalpha, jfillColor_RGBA, jfillAlpha, jcontent);
    }


    /**
     * native调用，修改矩形注释
     *
     * @param pageNum
     * @param jindex
     * @param jpoint
     * @param jwidth
     * @param jheight
     * @param jpaintSize
     * @param jcolor_RGBA
     * @param jalpha
     * @param jfillColor_RGBA
     * @param jfillAlpha
     * @param jcontent
     * @return
     */
    public synchronized boolean modifySquareAnnotationInternalSafely(int pageNum, int jindex, PointF jpoint, float jwidth, float jheight, float jpaintSize, float[] jcolor_RGBA, float jalpha, float[] jfillColor_RGBA, float jfillAlpha, String jcontent) {
        gotoPage(pageNum);
        return modifySquareAnnotationInternal(jindex, jpoint, jwidth, jheight, jpaintSize, jcolor_RGBA, jalpha, jfillColor_RGBA, jfillAlpha, jcontent);
    }


    /**
     * native调用，添加椭圆注释
     *
     * @param pageNum
     * @param jpoint
     * @param jwidth
     * @param jheight
     * @param jpaintSize
     * @param jcolor_RGBA
     * @param jalpha
     * @param jfillColor_RGBA
     * @param jfillAlpha
     * @param jcontent
     * @return
     */
    public synchronized boolean addCircleAnnotationInternalSafely(int pageNum, PointF jpoint, float jwidth, float jheight, float jpaintSize, float[] jcolor_RGBA, float jalpha, float[] jfillColor_RGBA, float jfillAlpha, String jcontent) {
        gotoPage(pageNum);
        return addCircleAnnotationInternal(Config.author, jpoint, jwidth, jheight, jpaintSize, jcolor_RGBA, jalpha, jfillColor_RGBA, jfillAlpha, jcontent);
    }


    /**
     * native调用，添加矩形注释
     *
     * @param pageNum
     * @param jpoint
     * @param jwidth
     * @param jheight
     * @param jpaintSize
     * @param jcolor_RGBA
     * @param jalpha
     * @param jfillColor_RGBA
     * @param jfillAlpha
     * @param jcontent
     * @return
     */
    public synchronized boolean addSquareAnnotationInternalSafely(int pageNum, PointF jpoint, float jwidth, float jheight, float jpaintSize, float[] jcolor_RGBA, float jalpha, float[] jfillColor_RGBA, float jfillAlpha, String jcontent) {
        gotoPage(pageNum);
        return addSquareAnnotationInternal(Config.author, jpoint, jwidth, jheight, jpaintSize, jcolor_RGBA, jalpha, jfillColor_RGBA, jfillAlpha, jcontent);
    }


    /**
     * native调用，添加签名
     *
     * @param pageNum
     * @param jrectF
     * @param jfilepath
     * @return
     */
    public synchronized boolean addSignImageInternalSafely(int pageNum, RectF jrectF, String jfilepath) {
        gotoPage(pageNum);
        return addSignImageInternal(jrectF, jfilepath);

    }

    /**
     * Has no page argument and does not call gotoPage, so which signatures are removed is decided
     * entirely by the native call.
     */
    public synchronized void deleteAllSignSafely() {
        deleteAllSignInternal();
    }

    /**
     * Note annotations take the author from Config.author and the note text as given.
     */
    public synchronized boolean addNoteAnnotation(int pageNum, RectF rectF, String insert_text) {
        gotoPage(pageNum);

        return addNoteAnnotationInternal(Config.author, rectF, insert_text);
    }

    public synchronized boolean modifyNoteAnnotation(int pageNum, int index, RectF rectF, String insert_text) {
        gotoPage(pageNum);
        return modifyNoteAnnotationInternal(index, rectF, insert_text);
    }

    public synchronized String getNoteAnnotContent(int pageNum, int index) {
        gotoPage(pageNum);
        return nativeGetNoteAnnotContent(index);
    }

    public synchronized String getMarkupSelectText(int pageNum, int index) {
        gotoPage(pageNum);
        // Prefers text stored on the markup annotation; only when none is stored is the text
        // recovered from the page.
        String text;
        text = nativeGetMarkupSelectText(index);
        // Null and empty string both count as no stored text.
        if (text != null && !"".equals(text)) {
            return text;
        }

        // Recovers the text from the characters lying inside the markup's rectangles, then writes
        // it back to the annotation so the next call finds it stored; a null recovered text is
        // also passed to the write-back.
        text = getTextFromRect(getMarkupSelectRect(pageNum, index));
        // The nested calls run gotoPage again on the same page; Java locks are reentrant, so
        // calling these synchronized methods from here does not block.
        addMarkupSelectText(pageNum, index, text);

        return text;
    }

    public synchronized boolean addMarkupSelectText(int pageNum, int index, String text) {
        gotoPage(pageNum);
        return nativeAddMarkupSelectText(index, text);
    }

    public synchronized RectF[] getMarkupSelectRect(int pageNum, int index) {
        gotoPage(pageNum);
        return nativeGetMarkupSelectRect(index);
    }

    /**
     * Reads text for the engine's current page, so callers must have selected the page; only
     * getMarkupSelectText uses it, after gotoPage.
     */
    private String getTextFromRect(RectF[] rectFs) {
        return getTextFormTextCharArr(rectFs, text());
    }

    /**
     * Returns characters whose whole box lies inside any of the given rectangles, in native
     * reading order; null text or no rectangles returns null, while no matches returns an empty
     * string.
     */
    public String getTextFormTextCharArr(RectF[] rectFs, TextChar[][][][] textChars) {
        if (textChars == null || rectFs == null || rectFs.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (TextChar[][][] paragraph : textChars) {
            for (TextChar[][] line : paragraph) {
                for (TextChar[] word : line) {
                    for (TextChar textChar : word) {
                        // Each character is tested against the rectangles in order and appended at
                        // most once, even when several rectangles overlap it.
                        for (int i = 0; i < rectFs.length; i++) {
                            // RectF.contains(RectF) requires the character box to lie fully
                            // inside: a rectangle 0 to 100 across keeps a character spanning 90 to
                            // 99 but not one spanning 95 to 105.
                            if (rectFs[i].contains(textChar)) {
                                sb.append(textChar.c);
                                break;
                            }
                        }
                    }
                }
            }
        }
        return sb.toString();
    }

    public synchronized AnnotationAttr[] getAnnotationsAttr(int pageNum) {
        return getAnnotationsAttrInternal(pageNum);
    }

    /**
     * 获取指定页码每句话
     *
     * @param pageNum 页码
     * @return 语句
     */
    public synchronized ArrayList<ArrayList<TextChar>> getPerSentenceRect(int pageNum) {
        // Splits each block into sentences made of TextChar objects, cutting at sentence
        // punctuation; the punctuation characters themselves are not kept in any sentence.
        ArrayList<ArrayList<TextChar>> sentences = new ArrayList<ArrayList<TextChar>>();
        gotoPage(pageNum);

        // The previous character starts as the null character so the first character cannot end a
        // sentence.
        char preChar = '\0';
        TextChar[][][][] textChars = text();
        for (TextChar[][][] paragraph : textChars) {
            ArrayList<TextChar> sb = new ArrayList<TextChar>();
            for (TextChar[][] line : paragraph) {
                for (TextChar[] word : line) {
                    for (TextChar tc : word) {
                        // When the character ends a sentence, the collected characters are stored,
                        // possibly as an empty list when two punctuation marks follow each other,
                        // e.g. a question mark after an exclamation mark.
                        if (isPunctuation(tc.c, preChar)) {
                            ArrayList<TextChar> tmp = new ArrayList<TextChar>();
                            // The sentence is copied before sb is cleared because sb is reused for
                            // the next sentence in the same block.
                            tmp.addAll(sb);
                            sentences.add(tmp);
                            sb.clear();
                        } else {
                            sb.add(tc);
                        }
                        // Updated for every character, including spaces and punctuation, and
                        // carried into the next block unless reset below.
                        preChar = tc.c;
                    }
                }
            }
            // Leftover characters without closing punctuation form a final sentence; sb can be
            // stored without copying because a new list is created for the next block.
            if (sb.size() > 0) {
                // The reset happens only when leftovers exist, so after a block ending in
                // punctuation the next block's first character is judged against that punctuation.
                preChar = '\0';
                sentences.add(sb);
            }
        }

        return sentences;
    }

    /**
     * 获取指定页码每句话
     *
     * @param pageNum 页码
     * @return 语句
     */
    public synchronized ArrayList<String> getPerSentence(int pageNum) {
        // Same splitting as getPerSentenceRect but builds strings: "Hi! Yes." gives "Hi" and "
        // Yes", with punctuation dropped and the leading space kept.
        ArrayList<String> sentences = new ArrayList<String>();
        gotoPage(pageNum);

        char preChar = '\0';
        TextChar[][][][] textChars = text();
        for (TextChar[][][] paragraph : textChars) {
            StringBuilder sb = new StringBuilder();
            for (TextChar[][] line : paragraph) {
                for (TextChar[] word : line) {
                    for (TextChar tc : word) {
                        // A period after a digit does not split, so "v2.5 ok." stays one sentence
                        // up to its final period: the first period follows 2, the last follows k.
                        if (isPunctuation(tc.c, preChar)) {
                            sentences.add(sb.toString());
                            // Clearing the reused builder after toString is fine because toString
                            // copies the current contents.
                            sb.delete(0, sb.length());
                        } else {
                            sb.append(tc.c);
                        }
                        preChar = tc.c;
                    }
                }
            }
            if (sb.length() > 0) {
                preChar = '\0';
                sentences.add(sb.toString());
            }
        }

        return sentences;
    }

    /**
     * 检查句话是否结束
     *
     * @param c        当前字符
     * @param preChar: 上个字符
     * @return 如果代表本句结束返回true
     */
    private boolean isPunctuation(char c, char preChar) {
        // A digit or the null start marker before the current character suppresses the split,
        // which keeps decimal numbers like 3.5 and times like 10:30 intact.
        if ((preChar >= '0' && preChar <= '9')
                || preChar == '\0') {
            return false;
        }
        // Both ASCII and full-width forms of period, question mark, colon, semicolon and
        // exclamation mark end a sentence; commas and the ideographic comma do not.
        return c == '.' || c == '?' || c == ':' || c == ';' || c == '!'
                || c == '。' || c == '？' || c == '：' || c == '；' || c == '！';
    }

    /**
     * 获取指定页每行文本信息
     *
     * @return 获取指定页每行文本信息
     */
    public synchronized ArrayList<String> getPerLineContent(int pageNum) {
        // One string per native line, concatenating every character including spaces, in native
        // order.
        gotoPage(pageNum);
        ArrayList<String> lineContents = new ArrayList<String>();

        TextChar[][][][] textChars = text();
        for (TextChar[][][] paragraph : textChars) {
            for (TextChar[][] line : paragraph) {
                StringBuilder sb = new StringBuilder();
                for (TextChar[] word : line) {
                    for (TextChar tc : word) {
                        // Characters are appended without separators, so word spacing comes only
                        // from space characters the engine supplies.
                        sb.append(tc.c);
                    }
                }
                // Lines are added even when empty, so the result has one entry for every native
                // line on the page.
                lineContents.add(sb.toString());
            }
        }

        return lineContents;
    }

    /**
     * 获取指定页码每段每句话
     *
     * @param pageNum 页码
     * @return 获取指定页码每段每句话
     */
    public synchronized ArrayList<ArrayList<String>> getPerParagraphContent(int pageNum) {
        // Returns, per block, its list of sentences using the same punctuation rule as
        // getPerSentence; a block with no text still gets an empty list.
        gotoPage(pageNum);
        ArrayList<ArrayList<String>> paragraphContents = new ArrayList<ArrayList<String>>();

        TextChar[][][][] textChars = text();
        // Shared across blocks, so punctuation at the start of a block is judged against the last
        // character of the previous block unless that block ended with leftover text.
        char preChar = '\0';
        for (TextChar[][][] paragraph : textChars) {
            StringBuilder sb = new StringBuilder();
            ArrayList<String> sentences = new ArrayList<String>();
            for (TextChar[][] line : paragraph) {
                for (TextChar[] word : line) {
                    for (TextChar tc : word) {
                        if (isPunctuation(tc.c, preChar)) {
                            sentences.add(sb.toString());
                            sb.delete(0, sb.length());
                        } else {
                            sb.append(tc.c);
                        }
                        preChar = tc.c;
                    }
                }
            }
            if (sb.length() > 0) {
                preChar = '\0';
                sentences.add(sb.toString());
            }
            // Added once per block even when sentences is empty, so indexes match the native block
            // order.
            paragraphContents.add(sentences);
        }

        return paragraphContents;
    }

    /**
     * 获取指定页码每页每段话信息
     *
     * @param pageNum 页码
     * @return 获取指定页码每页每段话信息
     */
    public synchronized ArrayList<String> getParagraphs(int pageNum) {

        // One string per native block, with all its lines joined without separators.
        gotoPage(pageNum);
        ArrayList<String> paragraphs = new ArrayList<String>();

        TextChar[][][][] textChars = text();
        for (TextChar[][][] paragraph : textChars) {
            StringBuilder sb = new StringBuilder();
            for (TextChar[][] line : paragraph) {
                for (TextChar[] word : line) {
                    for (TextChar tc : word) {
                        sb.append(tc.c);
                    }
                }
            }
            // A block whose lines hold no characters still contributes an empty string.
            paragraphs.add(sb.toString());
        }

        return paragraphs;
    }

    /**
     * 获取HMTL文本
     *
     * @param pageNum 页码
     * @return HMTL文本
     */
    public synchronized String getHTMLString(int pageNum) {
        gotoPage(pageNum);
        // textAsHtml works on the page just selected; the bytes are decoded with the platform
        // default charset by new String(byte[]).
        byte[] html = textAsHtml();
        // A null native result would throw here, so callers receive either a string or an
        // exception.
        return new String(html);
    }

    /**
     * 合并PDF
     *
     * @param dest      目标路径
     * @param files     要合并的PDF集合
     * @param passwords PDF密码集合
     * @return 是否合并成功
     */
    public boolean mergePDF(String dest, String[] files, String[] passwords) {

        // Not synchronized and independent of this document's current page; files and passwords
        // are passed to the native merge as parallel arrays.
        return nativeMergePDF(dest, files, passwords);
    }

    /**
     * 重置表单
     *
     * @param pageNum 页码
     * @return 是否重置成功
     */
    public synchronized boolean resetForm(int pageNum) {
        // The page is selected first, and the native reset then acts on the engine's current
        // state.
        gotoPage(pageNum);
        return nativeResetForm();
    }

    /**
     * 获得便签内容
     *
     * @param pageNum 页码
     * @param index   注释索引
     * @return 便签内容
     */
    public synchronized String getFoucedAnnotNote(int pageNum, int index) {
        gotoPage(pageNum);
        return nativeGetFoucedAnnotNote(index);
    }

    /**
     * 设置便签内容
     *
     * @param pageNum
     * @param index
     * @param note
     * @return
     */
    public synchronized boolean setFoucedAnnotNote(int pageNum, int index, String note) {
        gotoPage(pageNum);
        return nativeSetFoucedAnnotNote(index, note);
    }

    /**
     * 生成随机ID
     *
     * @return 获取随机ID
     */
    private String generateRandomId() {
        // IDs have the form SignHere_ followed by the current time string, an underscore and a
        // number from 0 to 9999, e.g. SignHere_<time>_4821; the same prefix is used for text
        // field, check box and signature widgets.
        StringBuilder id = new StringBuilder("SignHere_");
        id.append(KMTimeUtil.getCurrentTimeString() + "_");
        Random random = new Random();
        // nextInt(10000) yields 0 to 9999 with no padding, so the suffix length varies from one to
        // four digits.
        id.append(random.nextInt(10000));
        return id.toString();
    }

    /**
     * 添加原生文本框
     *
     * @param pageNum   当前页码
     * @param rectF     文本框位置
     * @param lineColor 线框色
     * @param fillColor 填充色
     * @return
     */
    public synchronized boolean addTextFeildWidget(int pageNum, RectF rectF, float[] lineColor, float[] fillColor) {
        gotoPage(pageNum);
        // Each new widget gets a freshly generated field ID and is placed on the page selected
        // just before.
        return nativeAddTextFieldWidget(generateRandomId(), rectF, lineColor, fillColor);
    }

    public synchronized boolean addCheckBoxWidget(int pageNum, RectF rectF, int modeType, float[] lineColor, float[] fillColor) {
        gotoPage(pageNum);
        // modeType is passed through to the native call and selects the check box style.
        return nativeAddCheckBoxWidget(generateRandomId(), rectF, modeType, lineColor, fillColor);
    }

    /**
     * 添加签名
     *
     * @param pageNum   当前页码
     * @param rectF     签名控件位置
     * @param lineColor 线框色
     * @param fillColor 填充色
     * @return 是否添加成功
     */
    public synchronized boolean addSignatureWidget(int pageNum, RectF rectF, float[] lineColor, float[] fillColor) {
        gotoPage(pageNum);
        // Signature widgets are created with the same ID scheme as other widgets; signing happens
        // separately through signFocusedSignature or nativeSignFocusedImageSignature.
        return nativeAddSignatureWidget(generateRandomId(), rectF, lineColor, fillColor);
    }

    /**
     * 表单导出至XFDF
     *
     * @param path 导出表单XFDF路径
     * @return 是否导出成功
     */
    public synchronized boolean exportWidgetToXFDF(String path) {
        // Exports all form fields; exportSpecifiedWidgetToXFDF below limits the export to the
        // named fields.
        return nativeExportWidgetToXFDF(path);
    }

    /**
     * 导出指定表单名称的文档
     *
     * @param widgetNames 指定表单
     * @param dstPath     目标路径
     * @return 是否添加成功
     */
    public synchronized boolean exportSpecifiedWidgetToXFDF(String[] widgetNames, String dstPath) {
        return nativeExportSpecifiedWidgetToXFDF(widgetNames, dstPath);
    }

    /**
     * 导入表单XFDF至PDF
     *
     * @param xfdfPath 表单XFDF路径
     * @param pdfPath  目标PDF路径
     * @return 是否导入成功
     */
    public synchronized boolean importWidgetXFDFToPDF(String xfdfPath, String pdfPath) {
        return nativeImportWidgetXFDFToPDF(xfdfPath, pdfPath);
    }

    /**
     * 导出注释至XFDF文件
     *
     * @param xfdfPath 注释XFDF路径
     * @return 是否导出成功
     */
    public synchronized boolean exportAnnotationToXFDF(String xfdfPath) {
        return nativeExportAnnotationToXFDF(xfdfPath);
    }

    /**
     * 导入注释XFDF至PDF
     *
     * @param xfdfPath 注释XFDF路径
     * @param pdfPath  目标PDF路径
     * @return 是否导入成功
     */
    public synchronized boolean importAnnotationXFDFToPDF(String xfdfPath, String pdfPath) {
        return nativeImportAnnotationXFDFToPDF(xfdfPath, pdfPath);
    }


    /**
     * 添加水印
     *
     * @param model 水印Model
     * @return 是否添加成功
     */
    public synchronized boolean addWatermark(KMWatermark model) {
        // The watermark model object is read directly by the native side; nothing here validates
        // it.
        return nativeAddWatermark(model);
    }

    /**
     * 获得水印
     *
     * @return 水印数组
     */
    public synchronized KMWatermark[] getWatermarks() {
        return nativeGetWatermarks();
    }

    /**
     * 删除指定水印
     *
     * @param id 水印ID
     * @return 删除是否成功
     */
    public synchronized boolean deleteWatermark(String id) {
        return nativeDeleteWatermark(id);
    }


    /**
     * 获得PDF文本信息
     *
     * @return PDF文本信息
     */
    public TextChar[][][][] text() {
        // Locks the object so text extraction cannot interleave with another thread's gotoPage;
        // callers that selected a page already hold the lock, and reentrancy lets them call this.
        synchronized (this) {
            return nativeText();
        }
    }


    /**
     * 添加密码
     *
     * @param userPassword  打开密码
     * @param ownerPassword owner password
     * @param permission    保护权限
     * @return 设置成功返回true，反之失败
     */
    public synchronized boolean addPasswordForDocument(String userPassword, String ownerPassword, int permission) {
        return nativeAddPasswordForDocument(userPassword, ownerPassword, permission);
    }

    /**
     * 添加密码
     *
     * @param userPassword 打开密码
     * @return 设置成功返回true，反之失败
     */
    public synchronized boolean addPasswordForDocument(String userPassword) {
        // Sets only the open password: the owner password is null and the permission value is 0.
        return nativeAddPasswordForDocument(userPassword, null, 0);
    }

    /**
     * 获取页面角度
     *
     * @param pageNum 指定页面
     * @return pdf最终角度
     */
    public synchronized int getPageAngle(int pageNum) {
        return nativeGetPageAngle(pageNum);
    }

    /**
     * The pageWidth and pageHeight parameters shadow the fields of the same name, so the fields
     * set by gotoPage are not touched here.
     */
    public synchronized boolean insertNewPage(int pageIndex, String imagePath, int imageWidth, int imageHeight, int pageWidth, int pageHeight) {
        onBeginPageEditMode();
        // The native call takes the image height before the image width, the reverse of this
        // method's parameter order, and the arguments are swapped to match.
        if (nativeInsertNewPage(pageIndex, imagePath, imageHeight, imageWidth, pageWidth, pageHeight)) {
            // The page is inserted inside an edit session that is committed only when insertion
            // succeeds, as with the other structural edits.
            return onEndPageEditMode();
        }
        return false;
    }

    public synchronized boolean flattenToNewPDF(String path) {
        // Writes a flattened copy to path without opening an edit session or changing which page
        // is selected.
        return nativeFlattenToNewPDF(path);
    }
}
