/*
 * Builds the shared state for one PDF. The private constructor sets up Config, the marker paints
 * in AnnotConfig and the edit mode. A public constructor then tries to open a KMPDFCore from a
 * path or a byte buffer, fills DocumentInfo and reports proofing status, or reports a load error.
 * The reader view is made lazily and gets its page adapter only once no password is pending;
 * authenticatePassword attaches it later. Controllers are created per ControllerType on first
 * request, cached, and each is given this factory.
 */
package com.briribex.kmpdfkit.manager;

import android.content.Context;
import android.graphics.Paint;

import com.briribex.kmpdfkit.globaldata.AnnotConfig;
import com.briribex.kmpdfkit.globaldata.Config;
import com.briribex.kmpdfkit.globaldata.DocumentInfo;
import com.briribex.kmpdfkit.globaldata.KMPDFAnnotEditMode;
import com.briribex.kmpdfkit.manager.controller.KMPDFAnnotController;
import com.briribex.kmpdfkit.manager.controller.KMPDFContextMenuController;
import com.briribex.kmpdfkit.manager.controller.KMPDFDocumentController;
import com.briribex.kmpdfkit.manager.controller.KMPDFFormController;
import com.briribex.kmpdfkit.manager.controller.KMPDFFreeTextController;
import com.briribex.kmpdfkit.manager.controller.KMPDFInkController;
import com.briribex.kmpdfkit.manager.controller.KMPDFLinkController;
import com.briribex.kmpdfkit.manager.controller.KMPDFLongPressCreateAnnotController;
import com.briribex.kmpdfkit.manager.controller.KMPDFMarkupController;
import com.briribex.kmpdfkit.manager.controller.KMPDFNoteAnnotController;
import com.briribex.kmpdfkit.manager.controller.KMPDFSelectTextController;
import com.briribex.kmpdfkit.manager.controller.KMPDFShapeAnnotController;
import com.briribex.kmpdfkit.manager.controller.KMPDFSignatureController;
import com.briribex.kmpdfkit.manager.controller.KMPDFStampController;
import com.briribex.kmpdfkit.manager.controller.KMPDFWatermarkController;
import com.briribex.kmpdfkit.manager.listener.KMPDFAddAnnotCallback;
import com.briribex.kmpdfkit.manager.listener.KMPDFDocumentMessageCallback;
import com.briribex.kmpdfkit.manager.listener.KMPDFErrorMessageCallback;
import com.briribex.kmpdfkit.manager.listener.KMPDFLongPressDocCallback;
import com.briribex.kmpdfkit.manager.listener.KMPDFOperateNoteCallback;
import com.briribex.kmpdfkit.pdfcommon.FilePicker;
import com.briribex.kmpdfkit.pdfcommon.KMPDFCore;
import com.briribex.kmpdfkit.pdfcommon.KMPDFPageAdapter;
import com.briribex.kmpdfkit.pdfcommon.KMPDFReaderView;
import com.briribex.kmpdfkit.pdfcommon.ReaderView;
import com.briribex.kmpdfkit.rsa.PermissionConfig;

import java.io.File;
import java.util.EnumMap;

/**
 * Entry point of the SDK: opens one PDF document (from a path or from memory), holds the shared
 * state every controller reads, makes the reader view and hands out the controllers.
 */
public class KMPDFFactory {

    /**
     * One constant per controller class in manager/controller.
     */
    public enum ControllerType {
        /**
         * newController's switch has a case for every constant except CONTEXT_MENU, which takes
         * the default branch; a constant added without its own case would also get a context menu
         * controller.
         */
        DOCUMENT, FORM, FREETEXT, INK, LINK, LONGCLICK, MARKER_UP, NOTE, SELECT_TEXT, SHAPE,
        SIGNATURE, STAMP, WATERMARK, CONTEXT_MENU
    }

    /**
     * Told whenever KMPDFAnnotEditMode switches to another mode.
     */
    public interface KMPDFAnnotEditModeChangeListener {
        void onAnnotEditModeChanged(KMPDFAnnotEditMode.Mode mode);
    }

    public Context context;
    /**
     * Null when the document could not be opened.
     */
    public KMPDFCore core;
    /**
     * The marker paints take this config's colour, alpha and ink size values as they are during
     * construction; changing those fields later does not change the paints already built.
     */
    public AnnotConfig annotConfig;
    public KMPDFAnnotEditMode kmpdfAnnotEditMode;
    /**
     * Set only when a core opens; its bookmarks stay null while PermissionConfig.allowsBookmark is
     * false.
     */
    public DocumentInfo documentInfo;

    /**
     * May be null; open and loadError both check it before calling.
     */
    public KMPDFDocumentMessageCallback documentMessageCallback;
    public KMPDFErrorMessageCallback errorMessageCallback;
    public KMPDFAddAnnotCallback kmpdfAddAnnotCallback;
    public KMPDFLongPressDocCallback kmpdfLongPressDocCallback;
    public KMPDFOperateNoteCallback kmpdfOperateNoteCallback;
    public KMPDFAnnotEditModeChangeListener kmpdfAnnotEditModeChangeListener;

    /**
     * Never null; a missing name becomes the empty string.
     */
    private final String fileName;
    private ReaderView readerView;
    /**
     * Once set by a successful authenticatePassword, needsPassword stops asking the core.
     */
    private boolean authenticated;
    /**
     * getController fills this map, so each type has at most one controller for the factory's
     * lifetime.
     */
    private final EnumMap<ControllerType, KMPDFAnnotController> controllers = new EnumMap<>(ControllerType.class);

    /**
     * Opens the PDF file at filePath. A failed open is reported as OPEN_FILE_ERROR and leaves core
     * null.
     */
    public KMPDFFactory(Context context, String filePath, KMPDFDocumentMessageCallback callback) {
        // Only the last path segment is kept as the name, e.g. "/sdcard/docs/a.pdf" gives "a.pdf".
        // The private constructor runs first, so annotConfig and the edit mode exist even when the
        // open fails.
        this(context, callback, filePath == null ? null : new File(filePath).getName());
        try {
            // Exceptions from the core's constructor and from inside open() are both caught here
            // and reported as OPEN_FILE_ERROR with the path.
            open(new KMPDFCore(context, filePath));
        } catch (Exception e) {
            loadError(KMPDFDocumentMessageCallback.ERROR_CODE.OPEN_FILE_ERROR, filePath);
        }
    }

    /**
     * Opens a PDF held in memory; fileName names it (getFileName) and tells the core its type. A
     * failed open is reported as OPEN_BUFFER_ERROR and leaves core null.
     */
    public KMPDFFactory(Context context, byte[] buffer, String fileName, KMPDFDocumentMessageCallback callback) {
        this(context, callback, fileName);
        try {
            // As with the path constructor, failures in the core's constructor or in open() both
            // end up as OPEN_BUFFER_ERROR, this time named by fileName.
            open(new KMPDFCore(context, buffer, fileName));
        } catch (Exception e) {
            loadError(KMPDFDocumentMessageCallback.ERROR_CODE.OPEN_BUFFER_ERROR, fileName);
        }
    }

    private KMPDFFactory(Context context, KMPDFDocumentMessageCallback callback, String fileName) {
        this.context = context;
        this.documentMessageCallback = callback;
        this.fileName = fileName != null ? fileName : "";
        Config.init(context);
        annotConfig = new AnnotConfig();
        annotConfig.markerPenPaint_highlight = markerPaint(annotConfig.markerPenColor_hightlight, annotConfig.markerPenAlpha_hightlight);
        annotConfig.markerPenPaint_underline = markerPaint(annotConfig.markerPenColor_underline, annotConfig.markerPenAlpha_underline);
        annotConfig.markerPenPaint_strikeout = markerPaint(annotConfig.markerPenColor_strikeout, annotConfig.markerPenAlpha_strikeout);
        annotConfig.markerPenPaint_squiggly = markerPaint(annotConfig.markerPenColor_squiggly, annotConfig.markerPenAlpha_squiggly);
        annotConfig.markerPenPaint_ink = markerPaint(annotConfig.markerPenColor_ink, annotConfig.markerPenAlpha_ink);
        // Only the ink paint becomes a round-capped, round-joined stroke of markerPenSize_ink
        // width; the four text-marker paints keep the default fill style.
        annotConfig.markerPenPaint_ink.setStyle(Paint.Style.STROKE);
        annotConfig.markerPenPaint_ink.setStrokeCap(Paint.Cap.ROUND);
        annotConfig.markerPenPaint_ink.setStrokeJoin(Paint.Join.ROUND);
        annotConfig.markerPenPaint_ink.setStrokeWidth(annotConfig.markerPenSize_ink);
        // Created before any open is tried, so the edit mode exists even when core stays null.
        kmpdfAnnotEditMode = new KMPDFAnnotEditMode(this);
    }

    /**
     * setAlpha runs after setColor and replaces the colour's own alpha, e.g. colour 0xFFFFFF00
     * with alpha 128 gives 0x80FFFF00.
     */
    private static Paint markerPaint(int color, int alpha) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setAlpha(alpha);
        return paint;
    }

    private void open(KMPDFCore opened) {
        core = opened;
        documentInfo = new DocumentInfo();
        documentInfo.bookmarks = PermissionConfig.allowsBookmark ? core.getBookmark() : null;
        if (documentMessageCallback != null) {
            documentMessageCallback.onDocumentCanProof(core.canProof());
            // Proofing is reported true only when the format string equals "GPROOF"; calling
            // equals on the literal also copes with a null format.
            documentMessageCallback.onDocumentIsProofing("GPROOF".equals(core.fileFormat()));
        }
    }

    /**
     * Builds the message by concatenation, e.g. "cannot open /sdcard/a.pdf"; a null name gives
     * "cannot open null".
     */
    private void loadError(KMPDFDocumentMessageCallback.ERROR_CODE code, String name) {
        if (documentMessageCallback != null) {
            documentMessageCallback.onDocumentLoadError(code, "cannot open " + name);
        }
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * True while the document still needs its open password before pages can be shown.
     */
    public boolean needsPassword() {
        // False with no core, and false for good after a successful authentication, whatever the
        // core reports.
        return core != null && !authenticated && core.needsPassword();
    }

    /**
     * Checks the open password; on success the reader view gets its pages.
     */
    public boolean authenticatePassword(String password) {
        // A wrong password, or no core, returns false and leaves authenticated, bookmarks and the
        // view unchanged.
        if (core == null || !core.authenticatePassword(password)) return false;
        authenticated = true;
        // Bookmarks are read again now that the password is accepted, under the same
        // allowsBookmark rule as in open().
        documentInfo.bookmarks = PermissionConfig.allowsBookmark ? core.getBookmark() : null;
        // A view made while the password was pending has no adapter yet, so one is attached now;
        // if no view exists yet, getReaderView attaches the adapter on its first call.
        if (readerView != null) {
            attachAdapter();
        }
        return true;
    }

    /**
     * The reader view showing the document, made on first call. Null when no document is open.
     * Pages appear once the document needs no password or it has been authenticated.
     */
    public ReaderView getReaderView() {
        // With no core nothing is made and null is returned, which is why ExampleActivity checks
        // core before calling this.
        if (readerView == null && core != null) {
            readerView = new KMPDFReaderView(context);
            // The view gets this factory before any adapter is attached to it.
            readerView.kmpdfFactory = this;
            if (!needsPassword()) {
                attachAdapter();
            }
        }
        return readerView;
    }

    private void attachAdapter() {
        // The context serves as the file-picker support only if it implements
        // FilePicker.FilePickerSupport; otherwise null is passed to the adapter.
        FilePicker.FilePickerSupport support = context instanceof FilePicker.FilePickerSupport ? (FilePicker.FilePickerSupport) context : null;
        readerView.setAdapter(new KMPDFPageAdapter(context, support, this));
    }

    /**
     * The controller of the given kind, made on first request and then reused.
     */
    public KMPDFAnnotController getController(ControllerType type) {
        // A null from the map means the type was never requested, so the controller is built once
        // here and then reused.
        KMPDFAnnotController controller = controllers.get(type);
        if (controller == null) {
            controller = newController(type);
            controllers.put(type, controller);
        }
        return controller;
    }

    private KMPDFAnnotController newController(ControllerType type) {
        switch (type) {
            case DOCUMENT: return new KMPDFDocumentController(context, this);
            case FORM: return new KMPDFFormController(context, this);
            case FREETEXT: return new KMPDFFreeTextController(context, this);
            case INK: return new KMPDFInkController(context, this);
            case LINK: return new KMPDFLinkController(context, this);
            case LONGCLICK: return new KMPDFLongPressCreateAnnotController(context, this);
            case MARKER_UP: return new KMPDFMarkupController(context, this);
            case NOTE: return new KMPDFNoteAnnotController(context, this);
            case SELECT_TEXT: return new KMPDFSelectTextController(context, this);
            case SHAPE: return new KMPDFShapeAnnotController(context, this);
            case SIGNATURE: return new KMPDFSignatureController(context, this);
            case STAMP: return new KMPDFStampController(context, this);
            case WATERMARK: return new KMPDFWatermarkController(context, this);
            default: return new KMPDFContextMenuController(context, this);
        }
    }

    /**
     * Closes the document. The factory is not usable afterwards.
     */
    public void destroy() {
        // A second call, or a call after a failed open, does nothing because core is already null.
        // Cached controllers and the reader view are not cleared.
        if (core != null) {
            core.onDestroy();
            core = null;
        }
    }
}
