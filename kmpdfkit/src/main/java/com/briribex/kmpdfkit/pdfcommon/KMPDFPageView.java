/*
 * Renders page tiles through the core and turns taps, drags and overlay edit views into annotation
 * writes. passClickEvent and onTouchEvent branch on the factory-wide edit mode: they place new
 * views, open existing annotations, or pass form taps to the core. Views live in view pixels; the
 * save methods convert them to page units with scale() and call the core. Most writes end in
 * annotChanged, which reloads mAnnotations and redraws. The indices used for mAnnotations and
 * mLinks go back to the core as its own annotation and link indices, so the arrays must stay in
 * the core's order.
 */
package com.briribex.kmpdfkit.pdfcommon;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.view.menu.MenuBuilder;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.briribex.kmpdfkit.annotation.Annotation;
import com.briribex.kmpdfkit.annotation.AnnotationView;
import com.briribex.kmpdfkit.annotation.MoveableView;
import com.briribex.kmpdfkit.annotation.freeText.bean.FreeTextAnnotation;
import com.briribex.kmpdfkit.annotation.freeText.bean.FreeTextStruct;
import com.briribex.kmpdfkit.annotation.freeText.view.KMPDFFreeTextEditView;
import com.briribex.kmpdfkit.annotation.link.LinkInfo;
import com.briribex.kmpdfkit.annotation.link.LinkInfoExternal;
import com.briribex.kmpdfkit.annotation.link.LinkInfoInternal;
import com.briribex.kmpdfkit.annotation.link.LinkInfoRemote;
import com.briribex.kmpdfkit.annotation.link.LinkInfoVisitor;
import com.briribex.kmpdfkit.annotation.link.listener.OnLinkInfoChangeListener;
import com.briribex.kmpdfkit.annotation.link.view.KMPDFLinkAnnotMoveableView;
import com.briribex.kmpdfkit.annotation.link.view.KMPDFLinkAnnotationView;
import com.briribex.kmpdfkit.annotation.note.view.KMPDFNoteAnnotView;
import com.briribex.kmpdfkit.annotation.shape.bean.LineAnnotation;
import com.briribex.kmpdfkit.annotation.shape.bean.ShapeAnnotation;
import com.briribex.kmpdfkit.annotation.shape.view.KMPDFCircleAnnotView;
import com.briribex.kmpdfkit.annotation.shape.view.KMPDFLineAnnotView;
import com.briribex.kmpdfkit.annotation.shape.view.KMPDFSquareAnnotView;
import com.briribex.kmpdfkit.annotation.signature.KMPDFSignatureAnnotView;
import com.briribex.kmpdfkit.annotation.stamp.StampType;
import com.briribex.kmpdfkit.annotation.stamp.TextStampConfig;
import com.briribex.kmpdfkit.annotation.stamp.view.KMPDFStampTextView;
import com.briribex.kmpdfkit.annotation.stamp.view.KMPDFStampView;
import com.briribex.kmpdfkit.contextmenu.KMPDFMenuItem;
import com.briribex.kmpdfkit.contextmenu.OptionMenu;
import com.briribex.kmpdfkit.contextmenu.OptionMenuView;
import com.briribex.kmpdfkit.contextmenu.PopupMenuView;
import com.briribex.kmpdfkit.form.edittext.PDFTextFieldWidget;
import com.briribex.kmpdfkit.form.edittext.PDFTextFieldWidgetInfo;
import com.briribex.kmpdfkit.form.pushbutton.PushButtonActionInfo;
import com.briribex.kmpdfkit.globaldata.AnnotConfig;
import com.briribex.kmpdfkit.globaldata.Config;
import com.briribex.kmpdfkit.globaldata.KMPDFAnnotEditMode;
import com.briribex.kmpdfkit.manager.KMPDFFactory;
import com.briribex.kmpdfkit.manager.controller.KMPDFContextMenuController;
import com.briribex.kmpdfkit.manager.controller.KMPDFLinkController;
import com.briribex.kmpdfkit.manager.listener.KMPDFAddAnnotCallback;
import com.briribex.kmpdfkit.manager.listener.KMPDFContextMenuCallback;
import com.briribex.kmpdfkit.manager.listener.KMPDFErrorMessageCallback;
import com.briribex.kmpdfkit.manager.listener.KMPDFLinkCreateCallback;
import com.briribex.kmpdfkit.manager.listener.KMPDFModifyNoteCallback;
import com.briribex.kmpdfkit.textselector.bean.ShowChar;
import com.briribex.kmpdfkit.textselector.bean.ShowLine;
import com.briribex.kmpdfkit.textselector.bean.ShowWord;
import com.briribex.kmpdfkit.utlis.KMBitmapUtil;
import com.briribex.kmpdfkit.utlis.KMLogger;
import com.briribex.kmpdfkit.utlis.KMPDFFontUtil;
import com.briribex.kmpdfkit.utlis.KMScreenUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The page view of a PDF document: renders the page through KMPDFCore and turns the edit views
 * PageView holds (free text, shapes, stamps, notes, links, signatures, markup selections) into
 * PDF annotations.
 * <p>
 * Two coordinate spaces meet here: view pixels (children of this view, touch points minus
 * getLeft/getTop) and page units, which KMPDFCore uses; page = view / scale().
 * Colours go to the core as {R, G, B, A} and alphas as 0 to 255.
 */
public class KMPDFPageView extends PageView implements KMPDFView {
    /**
     * Log tag for every KMLogger call in this class.
     */
    private static final String TAG = "KMPDFPageView";

    /**
     * Annotations of the page in the core's index order; null until loaded.
     */
    public Annotation[] mAnnotations;
    /**
     * The only pending annotation load. loadAnnotations cancels it before starting a new one, and
     * a cancelled AsyncTask never reaches onPostExecute, so a late result for an earlier page
     * cannot overwrite mAnnotations.
     */
    private AsyncTask<Void, Void, Annotation[]> mLoadAnnotations;

    /**
     * Index in mAnnotations of the markup or ink annotation selected by a tap, or -1.
     */
    private int mSelectedAnnotationIndex = -1;

    /**
     * When set, annotChanged runs this instead of update(), so the host decides what to redraw
     * after a change.
     */
    private Runnable mChangeReporter;

    /**
     * The file picker argument is not stored. Core, config and edit mode all come from
     * kmpdfFactory, which PageView keeps.
     */
    public KMPDFPageView(Context c, FilePicker.FilePickerSupport filePickerSupport, KMPDFFactory kmpdfFactory, Point parentSize) {
        super(c, parentSize, kmpdfFactory);
    }

    /**
     * These helpers read through kmpdfFactory on every call, so they always see its current core,
     * config and edit mode rather than a copy taken at construction.
     */
    private KMPDFCore core() {
        return kmpdfFactory.core;
    }

    private AnnotConfig config() {
        return kmpdfFactory.annotConfig;
    }

    private KMPDFAnnotEditMode.Mode editMode() {
        return kmpdfFactory.kmpdfAnnotEditMode.getPDFAnnotEditMode();
    }

    private void setEditMode(KMPDFAnnotEditMode.Mode mode) {
        kmpdfFactory.kmpdfAnnotEditMode.setPDFAnnotEditMode(mode);
    }

    /**
     * View pixels per page unit at the current zoom.
     */
    private float scale() {
        // Example: mSourceScale 1.5, width 1200 and mSize.x 900 give 2.0 view pixels per page
        // unit. Before layout getWidth() is 0, so the scale is 0 and the conversions below assume
        // a laid-out view.
        return mSourceScale * getWidth() / mSize.x;
    }

    /**
     * Divides each edge by the scale. Example: view rect (100, 50, 300, 150) at scale 2 becomes
     * page rect (50, 25, 150, 75).
     */
    private RectF toPage(RectF r) {
        float s = scale();
        return new RectF(r.left / s, r.top / s, r.right / s, r.bottom / s);
    }

    /**
     * Inverse of toPage. It also takes an Annotation directly, because openAnnotation passes the
     * annotation's own rect (page units) here.
     */
    private RectF toView(RectF r) {
        float s = scale();
        return new RectF(r.left * s, r.top * s, r.right * s, r.bottom * s);
    }

    /**
     * Channels stay 0 to 255 as floats, with alpha from the separate argument. Example: Color.RED
     * with alpha 128 gives {255, 0, 0, 128}.
     */
    private static float[] rgba(int color, int alpha) {
        return new float[]{Color.red(color), Color.green(color), Color.blue(color), alpha};
    }

    /**
     * Builds an opaque colour from the first three entries, dropping the fourth (alpha) and
     * truncating fractions. A missing array falls back to black.
     */
    private static int color(float[] rgba) {
        return rgba == null ? Color.BLACK : Color.rgb((int) rgba[0], (int) rgba[1], (int) rgba[2]);
    }

    // ---------------------------------------------------------------- rendering

    /**
     * Renders the patch into a new bitmap (or, for an update of the same size, into the holder's
     * bitmap) with the read mode, the user background colour and the annotation flag from Config.
     */
    private CancellableTaskDefinition<Void, Void> renderTask(final BitmapHolder holder, final boolean update, final int pageW, final int pageH,
                                                             final int patchX, final int patchY, final int patchW, final int patchH) {
        // Core and page number are captured on the calling thread when the task is built, so the
        // background render uses the page this view showed then, even if setPage changes
        // mPageNumber meanwhile.
        final KMPDFCore core = core();
        final int page = mPageNumber;
        return new KMPDFCancellableTaskDefinition<Void, Void>(core) {
            @Override
            public Void doInBackground(KMPDFCore.Cookie cookie, Void... params) {
                // With no holder or an empty patch nothing is drawn and the holder keeps whatever
                // bitmap it had.
                if (holder == null || patchW <= 0 || patchH <= 0) return null;
                Bitmap bm = holder.getBitmap();
                // An update draws into the existing pixels only when the holder's bitmap is live
                // and exactly the patch size. A resized patch or a recycled bitmap falls back to a
                // full draw into a new ARGB_8888 bitmap.
                boolean reuse = update && bm != null && !bm.isRecycled() && bm.getWidth() == patchW && bm.getHeight() == patchH;
                if (!reuse) bm = Bitmap.createBitmap(patchW, patchH, Bitmap.Config.ARGB_8888);
                // The user-defined read mode sends the configured background as three ints, so
                // pdfBgColor needs at least three entries. Every other mode sends its ordinal to
                // the core instead.
                if (Config.READ_MODE == Config.ReadMode.USER_DEFINED) {
                    int[] bg = config().pdfBgColor;
                    if (reuse) {
                        core.updatePageWithBgColor(bm, page, pageW, pageH, patchX, patchY, patchW, patchH, Config.DEAW_ANNOT, cookie, bg[0], bg[1], bg[2]);
                    } else {
                        core.drawPageWithBgColor(bm, page, pageW, pageH, patchX, patchY, patchW, patchH, Config.DEAW_ANNOT, cookie, bg[0], bg[1], bg[2]);
                    }
                } else if (reuse) {
                    core.updatePage(bm, page, pageW, pageH, patchX, patchY, patchW, patchH, Config.READ_MODE.ordinal(), Config.DEAW_ANNOT, cookie);
                } else {
                    core.drawPage(bm, page, pageW, pageH, patchX, patchY, patchW, patchH, Config.READ_MODE.ordinal(), Config.DEAW_ANNOT, cookie);
                }
                // The holder receives the bitmap only after the core has drawn into it. For a new
                // bitmap, the holder keeps showing the old one until then.
                holder.setBitmap(bm);
                return null;
            }
        };
    }

    @Override
    protected CancellableTaskDefinition<Void, Void> getDrawPageTask(BitmapHolder tilebm, int rectSizedX, int rectSizedY, int rectOriginX, int rectOriginY, int areaRectSizedX, int areaRectSizedY) {
        // Draw and update differ only in the update flag. The arguments pass straight through in
        // renderTask's order: full page size, patch origin, patch size.
        return renderTask(tilebm, false, rectSizedX, rectSizedY, rectOriginX, rectOriginY, areaRectSizedX, areaRectSizedY);
    }

    @Override
    protected CancellableTaskDefinition<Void, Void> getUpdatePageTask(BitmapHolder tilebm, int rectSizedX, int rectSizedY, int rectOriginX, int rectOriginY, int areaRectSizedX, int areaRectSizedY) {
        return renderTask(tilebm, true, rectSizedX, rectSizedY, rectOriginX, rectOriginY, areaRectSizedX, areaRectSizedY);
    }

    @Override
    protected LinkInfo[] getLinkInfo() {
        // Link rects returned here are in page units; linkAt tests page points against them.
        return core().getPageLinks(mPageNumber);
    }

    @Override
    protected TextWord[][] getText() {
        return core().textLines(mPageNumber);
    }

    @Override
    protected List<ShowLine> getSelectText() {
        return core().documentsLines(mPageNumber);
    }

    @Override
    public void setPage(int page, PointF size, RectF cropPageRect) {
        // super runs first so mPageNumber already holds the new page when loadAnnotations captures
        // it.
        super.setPage(page, size, cropPageRect);
        loadAnnotations();
    }

    @Override
    public void blank(int page) {
        super.blank(page);
        // With no annotations, annotationAt and isClickNote find nothing on the blank page.
        mAnnotations = null;
    }

    @Override
    public void setScale(float scale) {
        // The reader view scales children by layout; nothing to do here.
    }

    @Override
    public void setChangeReporter(Runnable reporter) {
        mChangeReporter = reporter;
    }

    private void loadAnnotations() {
        // Clearing first means taps during the load find no annotation and fall through to
        // Hit.Nothing until the result arrives.
        mAnnotations = null;
        if (mLoadAnnotations != null) mLoadAnnotations.cancel(true);
        // Captured so the background thread never reads mPageNumber.
        final int page = mPageNumber;
        mLoadAnnotations = new AsyncTask<Void, Void, Annotation[]>() {
            @Override
            protected Annotation[] doInBackground(Void... params) {
                return core().getAnnotations(page);
            }

            @Override
            protected void onPostExecute(Annotation[] result) {
                // A null result behaves like an empty page in annotationAt and styleTextField,
                // which both check for null.
                mAnnotations = result;
            }
        };
        mLoadAnnotations.execute();
    }

    /**
     * After the PDF changed: nothing is left out of renders any more, annotations are reloaded
     * and the pages are drawn again.
     */
    private void annotChanged() {
        core().setModifyingAnnotIndexSafely(mPageNumber, -1);
        loadAnnotations();
        // A host reporter takes over the redraw. Without one, only this view is updated.
        if (mChangeReporter != null) {
            mChangeReporter.run();
        } else {
            update();
        }
    }

    /**
     * Takes annotation index out of the page renders while it is edited in an overlay view.
     */
    private void startModify(int index, KMPDFAnnotEditMode.Mode mode) {
        // The index is set before update() so the new render omits the annotation, and the overlay
        // view is then the only copy drawn.
        core().setModifyingAnnotIndexSafely(mPageNumber, index);
        update();
        setEditMode(mode);
    }

    /**
     * Removes an edit view; an edit of an existing annotation then ends.
     */
    private void endEdit(View v) {
        // Only the four modify modes reset to NULL. Create modes stay on, so saving a stamp placed
        // in STAMP_CREATE leaves the user ready to place another.
        addOrRemoveView(false, v);
        KMPDFAnnotEditMode.Mode m = editMode();
        if (m == KMPDFAnnotEditMode.Mode.FREETEXT_MODIFY || m == KMPDFAnnotEditMode.Mode.SHAPE_MODIFY || m == KMPDFAnnotEditMode.Mode.STAMP_MODIFY
                || m == KMPDFAnnotEditMode.Mode.TEXT_MODIFY) {
            setEditMode(KMPDFAnnotEditMode.Mode.NULL);
        }
    }

    // ---------------------------------------------------------------- taps

    private int annotationAt(float px, float py) {
        // Page units. The first hit in index order wins, so where annotations overlap the lower
        // index is chosen.
        if (mAnnotations != null) {
            for (int i = 0; i < mAnnotations.length; i++) {
                if (mAnnotations[i].contains(px, py)) return i;
            }
        }
        return -1;
    }

    /**
     * Same first-hit rule as annotationAt, against the inherited mLinks array in page units.
     */
    private int linkAt(float px, float py) {
        if (mLinks != null) {
            for (int i = 0; i < mLinks.length; i++) {
                if (mLinks[i].rect.contains(px, py)) return i;
            }
        }
        return -1;
    }

    /**
     * In a create mode a tap places a new edit view; a tap on a form field passes to the core; a
     * tap on an annotation selects it or opens it for editing. A tap used up this way returns
     * null, so the reader view neither deselects it again nor follows links under it.
     */
    @Override
    public Hit passClickEvent(float x, float y) {
        // Reader-view point to page point. Example: x 500, getLeft() 100 and scale 2 give lx 400
        // and px 200.
        float lx = x - getLeft();
        float ly = y - getTop();
        float px = lx / scale();
        float py = ly / scale();
        ReaderView readerView = kmpdfFactory.getReaderView();
        // Create modes are skipped while the reader view is saving, so the tap goes on to the
        // widget and annotation checks.
        if (readerView != null && !readerView.savingAnnot && placeNewAnnotation(lx, ly)) {
            return null;
        }
        // Form fields are tested before annotations, so a field under another annotation takes the
        // tap.
        RectF[] widgets = core().getWidgetAreas(mPageNumber);
        if (widgets != null) {
            for (RectF area : widgets) {
                if (area.contains(px, py)) {
                    passWidgetClick(area, px, py);
                    return Hit.Widget;
                }
            }
        }
        int i = annotationAt(px, py);
        // Nothing is returned both when no annotation is hit and when openAnnotation finds no edit
        // path or the core returns no data.
        return i >= 0 && openAnnotation(i) ? null : Hit.Nothing;
    }

    private boolean placeNewAnnotation(float lx, float ly) {
        switch (editMode()) {
            // createFreeText wants reader-view coordinates, so the view offset is added back.
            // placeStamp and addNoteView take view pixels as they are.
            case FREETEXT_CREATE:
                createFreeText(lx + getLeft(), ly + getTop());
                return true;
            case STAMP_CREATE:
                placeStamp(lx, ly);
                return true;
            case TEXT_CREATE:
                // A zero-size rect: for a new note (index -1) addNoteView keeps the note view's
                // default size and uses only the corner.
                addNoteView(new RectF(lx, ly, lx, ly), "", -1);
                return true;
            default:
                return false;
        }
    }

    private void passWidgetClick(RectF area, float px, float py) {
        // The core acts on the tap and reports whether the page changed, which triggers a redraw
        // before the result type is examined.
        PassClickResult result = core().passClickEvent(mPageNumber, px, py);
        if (result.changed) update();
        if (result instanceof PassClickResultText) {
            // An open field edit is written back first, so only one text box exists at a time.
            releaseFormText();
            widgetArea = area;
            mPDFTextFieldWidget = new PDFTextFieldWidget(mContext);
            mPDFTextFieldWidget.setScale(scale());
            // area is in page units; the scale is set just before it so the widget can size itself
            // in view pixels.
            mPDFTextFieldWidget.setLayout(area);
            styleTextField(px, py);
            mPDFTextFieldWidget.setContent(((PassClickResultText) result).text);
            addOrRemoveView(true, mPDFTextFieldWidget);
            setEditMode(KMPDFAnnotEditMode.Mode.FORMTEXT_MODIFY);
        } else if (result instanceof PassClickResultPushButton) {
            PushButtonActionInfo info = ((PassClickResultPushButton) result).pushButtonActionInfo;
            // Go-to buttons act only for a non-negative page index; other button types without a
            // matching branch do nothing.
            if (info.buttonType == PushButtonActionInfo.ButtonType.BUTTON_GOTO && info.pageIndex >= 0) {
                kmpdfFactory.getReaderView().setDisplayedViewIndex(info.pageIndex);
            } else if (info.buttonType == PushButtonActionInfo.ButtonType.BUTTON_URL) {
                Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(info.url));
                // The URL opens only when some activity can handle it; otherwise the host's error
                // callback, if any, receives NO_BROWSE_APP.
                if (it.resolveActivity(mContext.getPackageManager()) != null) {
                    mContext.startActivity(it);
                } else if (kmpdfFactory.errorMessageCallback != null) {
                    kmpdfFactory.errorMessageCallback.onError(KMPDFErrorMessageCallback.ErrorId.NO_BROWSE_APP);
                }
            } else if (info.buttonType == PushButtonActionInfo.ButtonType.BUTTON_RESET && core().resetForm(mPageNumber)) {
                update();
            }
        } else if (result instanceof PassClickResultChoice) {
            chooseOption((PassClickResultChoice) result);
        }
    }

    /**
     * Font, size and colour of the edit box from the text field widget under page point (px, py).
     */
    private void styleTextField(float px, float py) {
        // Looks for a WIDGET annotation under the point and passes its mAnnotations index to the
        // core, which relies on both sharing one order. Without loaded annotations the box keeps
        // its default style.
        for (int i = 0; mAnnotations != null && i < mAnnotations.length; i++) {
            if (mAnnotations[i].type != Annotation.Type.WIDGET || !mAnnotations[i].contains(px, py)) continue;
            PDFTextFieldWidgetInfo info = core().getFormEditTextInfoInternal(mPageNumber, i);
            if (info == null) return;
            mPDFTextFieldWidget.setFontName(info.font_name);
            // Page size to pixels: 12 at scale 2 gives 24. A size of 0 or less leaves the default
            // size.
            if (info.font_size > 0) mPDFTextFieldWidget.setFontSize(info.font_size * scale());
            mPDFTextFieldWidget.setTextColor(color(info.color));
            return;
        }
    }

    /**
     * Lists the options of a list or combo box with the current one checked; the one chosen goes
     * into the field.
     */
    private void chooseOption(final PassClickResultChoice choice) {
        // Only the first selected value is checked. If it is absent from the options, or nothing
        // is selected, indexOf or the guard gives -1 and no row is checked.
        int checked = choice.selected == null || choice.selected.length == 0 ? -1 : Arrays.asList(choice.options).indexOf(choice.selected[0]);
        new AlertDialog.Builder(mContext).setSingleChoiceItems(choice.options, checked, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Goes to the widget the core focused during the preceding passClickEvent. The
                // picked option replaces any earlier selection as a one-element array.
                core().setFocusedWidgetChoiceSelected(new String[]{choice.options[which]});
                update();
            }
        }).show();
    }

    /**
     * Writes the text typed into a form field back to the PDF.
     */
    @Override
    public void releaseFormText() {
        // A no-op with no open field. The content is written before the view is removed, while the
        // core still has the field focused.
        if (mPDFTextFieldWidget == null) return;
        core().setFocusedWidgetText(mPageNumber, mPDFTextFieldWidget.getContent());
        addOrRemoveView(false, mPDFTextFieldWidget);
        mPDFTextFieldWidget = null;
        widgetArea = null;
        setEditMode(KMPDFAnnotEditMode.Mode.NULL);
        update();
    }

    /**
     * Markup and ink are selected (box and delete menu); free text, shapes, stamps and notes are
     * lifted into their edit views.
     */
    private boolean openAnnotation(int i) {
        Annotation a = mAnnotations[i];
        // r is the annotation in view pixels for placing overlays; s turns page sizes such as
        // fonts and line widths into pixels.
        RectF r = toView(a);
        float s = scale();
        switch (a.type) {
            case HIGHLIGHT:
            case UNDERLINE:
            case STRIKEOUT:
            case SQUIGGLY:
            case INK:
                mSelectedAnnotationIndex = i;
                selectMarkupType = a.type;
                // A copy of the annotation rect, so later changes to the select box never alter
                // mAnnotations.
                setSelectBox(new RectF(a));
                setEditMode(a.type == Annotation.Type.INK ? KMPDFAnnotEditMode.Mode.INK_MODIFY : KMPDFAnnotEditMode.Mode.MARKUP_MODIFY);
                return true;
            case FREETEXT: {
                FreeTextAnnotation ft = core().getFreeTextAnnotation(mPageNumber, i);
                // If the core returns no data, the tap falls back to Hit.Nothing and nothing is
                // opened.
                if (ft == null) return false;
                // Font size goes from page units to pixels. The text alpha is the colour's fourth
                // entry, or 255 when the annotation has no colour.
                KMPDFFreeTextEditView v = addFreeTextView(r.left, r.top, ft.content, ft.font_name, KMPDFFontUtil.getInnerTypeface(mContext, ft.font_name), ft.font_size * s,
                        color(ft.textColor), ft.textColor == null ? 255 : (int) ft.textColor[3], i);
                v.setMode(KMPDFFreeTextEditView.Mode.SHOW);
                // Called after the view exists, so the re-render without the original and the
                // overlay showing it appear together.
                startModify(i, KMPDFAnnotEditMode.Mode.FREETEXT_MODIFY);
                showMenuLater(v);
                return true;
            }
            case SQUARE:
            case CIRCLE: {
                ShapeAnnotation sa = core().getSquareOrCircleAnnotation(mPageNumber, i);
                if (sa == null) return false;
                MoveableView v = a.type == Annotation.Type.CIRCLE ? new KMPDFCircleAnnotView(mContext) : new KMPDFSquareAnnotView(mContext);
                styleShape(v, color(sa.contentColor), sa.alpha, sa.lineWidth * s, color(sa.fillColor), sa.fillAlpha, sa.content);
                v.setDefaultDrawArea(r.width(), r.height());
                // The view is shifted up and left by TOUCHBOUNDS so the drawn shape lands on the
                // annotation rect while the touch margin lies outside it.
                v.setInitPosition(r.left - MoveableView.TOUCHBOUNDS, r.top - MoveableView.TOUCHBOUNDS);
                v.setModifyIndex(i);
                squareOrCircleView = v;
                addOrRemoveView(true, v);
                startModify(i, KMPDFAnnotEditMode.Mode.SHAPE_MODIFY);
                showMenuLater(v);
                return true;
            }
            case LINE: {
                LineAnnotation la = (LineAnnotation) core().getLineOrArrowAnnotation(mPageNumber, i);
                if (la == null) return false;
                KMPDFLineAnnotView v = new KMPDFLineAnnotView(mContext);
                styleShape(v, color(la.contentColor), la.alpha, la.lineWidth * s, Color.TRANSPARENT, 0, la.content);
                // ARROW_NULL means a plain line; every other line type opens as an arrow.
                v.setShapeMode(la.lineType == LineAnnotation.ARROW_NULL ? KMPDFLineAnnotView.Shape.LINE : KMPDFLineAnnotView.Shape.ARROW);
                // Endpoints are page points scaled to view pixels, measured from the page's
                // top-left.
                v.setLinePosition(new PointF(la.start.x * s, la.start.y * s), new PointF(la.end.x * s, la.end.y * s));
                v.setModifyIndex(i);
                lineOrArrowView = v;
                addOrRemoveView(true, v);
                startModify(i, KMPDFAnnotEditMode.Mode.SHAPE_MODIFY);
                showMenuLater(v);
                return true;
            }
            case STAMP: {
                // Each side is at least 1 pixel because Bitmap.createBitmap rejects zero sizes.
                // The core draws the stamp's picture into this bitmap.
                Bitmap bm = Bitmap.createBitmap(Math.max(1, Math.round(r.width())), Math.max(1, Math.round(r.height())), Bitmap.Config.ARGB_8888);
                core().getStampImageSafely(mPageNumber, i, bm);
                KMPDFStampView v = new KMPDFStampView(mContext);
                v.setBitmap_temp(bm);
                v.setDefaultDrawArea(r.width(), r.height());
                v.setInitPosition(r.left, r.top);
                v.setModifyIndex(i);
                // Replaces any stamp view still open; that view is removed without being written.
                showStampView(v);
                startModify(i, KMPDFAnnotEditMode.Mode.STAMP_MODIFY);
                return true;
            }
            case TEXT:
                addNoteView(r, core().getNoteAnnotContent(mPageNumber, i), i);
                startModify(i, KMPDFAnnotEditMode.Mode.TEXT_MODIFY);
                if (kmpdfFactory.kmpdfOperateNoteCallback != null) {
                    // The host receives the note text and a handle that can save new text or
                    // delete the note at once.
                    kmpdfFactory.kmpdfOperateNoteCallback.onOperateNote(kmPDFNoteAnnotView.getContent(), noteHandle());
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Whether the touch lies on a note annotation (a long press there must not select text).
     */
    public boolean isClickNote(MotionEvent e) {
        // e is in reader-view coordinates, converted the same way as in passClickEvent.
        int i = annotationAt((e.getX() - getLeft()) / scale(), (e.getY() - getTop()) / scale());
        return i >= 0 && mAnnotations[i].type == Annotation.Type.TEXT;
    }

    @Override
    public LinkInfo hitLink(float x, float y) {
        // The index is stored even on a miss (-1), so a miss also clears the link selection used
        // by createMoveableLinkAnnotationView and deleteLinkAnnotView.
        int i = linkAt((x - getLeft()) / scale(), (y - getTop()) / scale());
        mSelectedLinkIndex = i;
        return i >= 0 ? mLinks[i] : null;
    }

    @Override
    public void deselectAnnotation() {
        // With the index at -1, delete, modify and note calls on the selection become no-ops.
        mSelectedAnnotationIndex = -1;
        setSelectBox(null);
    }

    /**
     * Saves every open edit view of the page. Returns true when one was open.
     */
    @Override
    public boolean saveAnnotation() {
        // Checked before saving because each save method nulls its field. Each save is a no-op
        // when its view is absent. An open signature view is neither counted nor saved here.
        boolean open = movedFreeText != null || !mFreeTextViews.isEmpty() || squareOrCircleView != null || lineOrArrowView != null
                || kmPDFStampView != null || kmPDFNoteAnnotView != null || kmPDFLinkAnnotMoveableView != null;
        saveModifyFreeText();
        saveFreeText();
        saveSquareOrCircle();
        saveLineOrArrow();
        saveStampAnnotation();
        saveNoteAnnotation();
        saveMoveableLink();
        return open;
    }

    /**
     * Tells the app's add-annot callback the engine's result of writing an annotation of that type.
     */
    private boolean saved(Annotation.Type type, boolean result) {
        KMPDFAddAnnotCallback callback = kmpdfFactory.kmpdfAddAnnotCallback;
        // Passes the result through so callers can return saved(...) directly.
        if (callback != null) callback.onSaveAnnotFinished(type, result, result ? "saved" : "not saved");
        return result;
    }

    // ---------------------------------------------------------------- text selection and markup

    private int[] markupStyle(Annotation.Type type) {
        // Returns {colour, alpha}. HIGHLIGHT and any type not listed fall to the highlight pen.
        AnnotConfig c = config();
        switch (type) {
            case UNDERLINE:
                return new int[]{c.markerPenColor_underline, c.markerPenAlpha_underline};
            case STRIKEOUT:
                return new int[]{c.markerPenColor_strikeout, c.markerPenAlpha_strikeout};
            case SQUIGGLY:
                return new int[]{c.markerPenColor_squiggly, c.markerPenAlpha_squiggly};
            default:
                return new int[]{c.markerPenColor_hightlight, c.markerPenAlpha_hightlight};
        }
    }

    @Override
    protected void addMarkup(PointF[] quadPoints, Annotation.Type markupType) {
        int[] style = markupStyle(markupType);
        boolean done = false;
        try {
            // style[1] is the alpha; the RGB channels come from style[0].
            done = core().addMarkupAnnotation(mPageNumber, quadPoints, markupType, style[1], Color.red(style[0]), Color.green(style[0]), Color.blue(style[0]));
        } catch (Exception e) {
            KMLogger.e(TAG, "addMarkup: " + e.getMessage());
        }
        // Runs even after a failure or exception, so the page always reloads and redraws after an
        // attempt; the callback then reports whether it worked.
        annotChanged();
        saved(markupType, done);
    }

    /**
     * Marks up the text under the drag box (Selecting mode), one quad per line.
     */
    @Override
    public boolean markupSelection(final Annotation.Type type) {
        final ArrayList<PointF> quads = new ArrayList<PointF>();
        processSelectedText(new TextProcessor() {
            // Starts empty each line. RectF.union replaces an empty rect with the first word, then
            // grows to cover the rest.
            RectF rect;

            public void onStartLine() {
                rect = new RectF();
            }

            public void onWord(TextWord word) {
                rect.union(word);
            }

            public void onEndLine() {
                if (!rect.isEmpty()) {
                    // Four points per line: bottom-left, bottom-right, top-right, top-left.
                    // Example: a line spanning (10, 20) to (80, 32) adds (10,32), (80,32),
                    // (80,20), (10,20). Lines with no words add none.
                    quads.add(new PointF(rect.left, rect.bottom));
                    quads.add(new PointF(rect.right, rect.bottom));
                    quads.add(new PointF(rect.right, rect.top));
                    quads.add(new PointF(rect.left, rect.top));
                }
            }
        });
        // The selection is cleared even when nothing was under it, in which case the result is
        // false.
        deselectText();
        if (quads.isEmpty()) return false;
        addMarkup(quads.toArray(new PointF[0]), type);
        return true;
    }

    /**
     * Copies the text under the drag box (copy-text mode) to the clipboard.
     */
    @Override
    public boolean copySelection() {
        final StringBuilder text = new StringBuilder();
        processSelectedText(new TextProcessor() {
            StringBuilder line;

            public void onStartLine() {
                line = new StringBuilder();
            }

            public void onWord(TextWord word) {
                // Words are joined by single spaces and lines by newlines. An empty later line
                // still adds a newline, so "a b", "" and "c" give "a b\n\nc".
                if (line.length() > 0) line.append(' ');
                line.append(word.w);
            }

            public void onEndLine() {
                if (text.length() > 0) text.append('\n');
                text.append(line);
            }
        });
        deselectText();
        if (text.length() == 0) return false;
        copyToClipboard(text);
        return true;
    }

    private void copyToClipboard(CharSequence text) {
        ClipboardManager cm = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        // Config.KIT_NAME is the clip's label; the text goes on the system clipboard as plain
        // text.
        cm.setPrimaryClip(ClipData.newPlainText(Config.KIT_NAME, text));
    }

    /**
     * 201 marks up the long-press selection as mCurrentMenuMode, 202 copies it, 203 deletes the
     * selected markup or ink annotation; then the selection is cleared.
     */
    @Override
    public void setSelectTextAnnotations(int action) {
        // mCurrentMenuMode picks the markup type. Delete acts on the annotation chosen by a tap,
        // not on the text selection.
        if (action == SELECT_TEXT_AN_EDIT && !quadPoints_selectText.isEmpty()) {
            addMarkup(quadPoints_selectText.toArray(new PointF[0]), mCurrentMenuMode);
        } else if (action == SELECT_TEXT_AN_COPY && select_textString != null) {
            copyToClipboard(select_textString);
        } else if (action == SELECT_TEXT_AN_DELETE) {
            deleteSelectedAnnotation();
        }
        super.setSelectTextAnnotations(action);
    }

    @Override
    public void deleteSelectedAnnotation() {
        // Nothing is selected, so there is nothing to delete.
        if (mSelectedAnnotationIndex < 0) return;
        try {
            core().deleteAnnotation(mPageNumber, mSelectedAnnotationIndex);
        } catch (Exception e) {
            KMLogger.e(TAG, "deleteAnnotation: " + e.getMessage());
        }
        deselectAnnotation();
        annotChanged();
    }

    public boolean modifyMarkupAnnotation(int color, int alpha) {
        // Ink is excluded; modifyInkAnnotation handles it. The selection index stays set after the
        // change.
        if (mSelectedAnnotationIndex < 0 || selectMarkupType == Annotation.Type.INK) return false;
        boolean done = false;
        try {
            done = core().modifyMarkupAnnotation(mPageNumber, mSelectedAnnotationIndex, selectMarkupType, alpha, Color.red(color), Color.green(color), Color.blue(color));
        } catch (Exception e) {
            KMLogger.e(TAG, "modifyMarkupAnnotation: " + e.getMessage());
        }
        annotChanged();
        return saved(selectMarkupType, done);
    }

    public boolean modifyInkAnnotation(int color, int alpha, float thickness) {
        if (mSelectedAnnotationIndex < 0 || selectMarkupType != Annotation.Type.INK) return false;
        boolean done = false;
        try {
            // Thickness goes from pixels to page units: 6 at scale 2 becomes 3.
            done = core().modifyInkAnnotation(mPageNumber, mSelectedAnnotationIndex, alpha, Color.red(color), Color.green(color), Color.blue(color), thickness / scale());
        } catch (Exception e) {
            KMLogger.e(TAG, "modifyInkAnnotation: " + e.getMessage());
        }
        annotChanged();
        return saved(Annotation.Type.INK, done);
    }

    public String getCurrentMarkupSelectText() {
        // Both getters return null when nothing is selected; the setter returns false then.
        return mSelectedAnnotationIndex < 0 ? null : core().getMarkupSelectText(mPageNumber, mSelectedAnnotationIndex);
    }

    public String getFoucedAnnotNote() {
        return mSelectedAnnotationIndex < 0 ? null : core().getFoucedAnnotNote(mPageNumber, mSelectedAnnotationIndex);
    }

    public boolean setFoucedAnnotNote(String note) {
        return mSelectedAnnotationIndex >= 0 && core().setFoucedAnnotNote(mPageNumber, mSelectedAnnotationIndex, note);
    }

    /**
     * Saves the freehand strokes as one ink annotation in the configured pen.
     */
    @Override
    public boolean saveDraw() {
        PointF[][] arcs = getDraw();
        // Without strokes nothing is written, no callback fires and the strokes are not cleared.
        if (arcs == null || arcs.length == 0) return false;
        AnnotConfig c = config();
        boolean done = false;
        try {
            // The pen size is in pixels and becomes page units: 4 at scale 2 is 2.
            done = core().addInkAnnotation(mPageNumber, arcs, c.markerPenAlpha_ink, Color.red(c.markerPenColor_ink),
                    Color.green(c.markerPenColor_ink), Color.blue(c.markerPenColor_ink), c.markerPenSize_ink / scale());
        } catch (Exception e) {
            KMLogger.e(TAG, "saveDraw: " + e.getMessage());
        }
        // The strokes are discarded whether or not the write worked.
        cancelDraw();
        annotChanged();
        return saved(Annotation.Type.INK, done);
    }

    // ---------------------------------------------------------------- free text

    private KMPDFFreeTextEditView addFreeTextView(float lx, float ly, String text, String font, Typeface typeface, float size, int color, int alpha, int index) {
        // Every new box, whether typed, pasted or opened, becomes movedFreeText, the box the menu
        // and the copy, delete and modify calls act on. Index -1 marks a new box.
        KMPDFFreeTextEditView v = new KMPDFFreeTextEditView(mContext);
        v.setFontName(font);
        v.setTypeface(typeface);
        v.setTextAlpha(alpha);
        v.setTextColor(color);
        v.setFontSize(size);
        v.setText(text);
        v.setModifyIndex(index);
        v.setInitContentPosition(lx, ly);
        addOrRemoveView(true, v);
        movedFreeText = v;
        return v;
    }

    /**
     * Opens an empty free text box for typing at the tap point (reader view coordinates).
     */
    public void createFreeText(float x, float y) {
        AnnotConfig c = config();
        float lx = x - getLeft();
        float ly = y - getTop();
        // Style comes from the current free text config, starting with empty text.
        KMPDFFreeTextEditView v = addFreeTextView(lx, ly, "", c.typeface_freeText, c.typeface, c.textSize__freeText, c.color__freeText, c.alpha__freeText, -1);
        // Registering the box here is what makes saveFreeText write it as a new annotation.
        mFreeTextViews.add(new FreeTextStruct(lx, ly, c.typeface_freeText, c.textSize__freeText, v));
        v.changeToEditMode();
    }

    /**
     * Writes one free text box to the PDF: new (index -1) or replacing annotation index.
     */
    private void writeFreeText(KMPDFFreeTextEditView v, int index) {
        // Prefers the box's line-broken text, so the PDF keeps the lines as shown; raw text is the
        // fallback.
        String text = v.getLineFeedContent() != null ? v.getLineFeedContent() : v.getText();
        // In edit mode that is the raw text; the lines are those the box shows, as show mode lays them out.
        if (v.getMode() == KMPDFFreeTextEditView.Mode.EDIT)
            text = new KMPDFStaticLayout(v.getText(), v.mEditText.getPaint(), (int) (v.getCurrentWidth() - 2 * (KMPDFFreeTextEditView.TOUCHBOUNDS + KMPDFFreeTextEditView.GAP)),
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true).getLineFeedContent();
        PointF p = v.getCurrentXY();
        // Blank text or no position writes nothing and fires no callback, but callers still close
        // the view.
        if (text == null || text.trim().length() == 0 || p == null) return;
        float s = scale();
        // Position and font size go to page units: a 24-pixel font at scale 2 is saved as 12.
        PointF point = new PointF(p.x / s, p.y / s);
        float[] color = rgba(v.getTextColor(), v.getAlphaValue());
        if (index >= 0) {
            saved(Annotation.Type.FREETEXT, core().modifyFreeTextAnnotationInternalSafely(mPageNumber, index, point, text, v.getFontName(), v.getFontSize() / s, color, v.getAlphaValue()));
        } else {
            saved(Annotation.Type.FREETEXT, core().addFreeTextAnnotationInternalSafely(mPageNumber, point, text, v.getFontName(), v.getFontSize() / s, color, v.getAlphaValue()));
        }
    }

    public void saveFreeText() {
        // With no new boxes the page is neither reloaded nor redrawn.
        if (mFreeTextViews.isEmpty()) return;
        for (FreeTextStruct ft : mFreeTextViews) {
            writeFreeText(ft.freeTextEditView, -1);
            // Clearing movedFreeText when it is one of these stops saveModifyFreeText from writing
            // the same box again.
            if (ft.freeTextEditView == movedFreeText) movedFreeText = null;
        }
        cancelFreeText();
        // One reload after all boxes are written, not one per box.
        annotChanged();
    }

    public void saveModifyFreeText() {
        // Only a box opened from an existing annotation (index 0 or above) is rewritten here; new
        // boxes go through saveFreeText.
        if (movedFreeText == null || movedFreeText.getModifyIndex() < 0) return;
        writeFreeText(movedFreeText, movedFreeText.getModifyIndex());
        movedFreeText.setFocus(false);
        endEdit(movedFreeText);
        movedFreeText = null;
        annotChanged();
    }

    public void deleteFreeTextAnnotView() {
        if (movedFreeText == null) return;
        int index = movedFreeText.getModifyIndex();
        // Dropping the box from the new-box list keeps saveFreeText from writing it later.
        for (FreeTextStruct ft : mFreeTextViews) {
            if (ft.freeTextEditView == movedFreeText) {
                mFreeTextViews.remove(ft);
                break;
            }
        }
        movedFreeText.setFocus(false);
        endEdit(movedFreeText);
        movedFreeText = null;
        // For a new box the index is -1, so the PDF is untouched and the box is simply discarded.
        deleteAnnotationAt(index);
    }

    /**
     * Keeps the open box's text and style for longPress_Paste.
     */
    public void copyFreeTextContent() {
        if (movedFreeText == null) return;
        AnnotConfig c = config();
        // Stored in the factory's config, so any page view sharing that config can paste it.
        c.freetext_paste = movedFreeText.getText();
        c.typeface_freeText_paste = movedFreeText.getFontName();
        c.typeface_paste = movedFreeText.getTypeface();
        c.color__freeText_paste = movedFreeText.getTextColor();
        c.alpha__freeText_paste = movedFreeText.getAlphaValue();
        // The size is in view pixels, truncated (23.6 becomes 23), so a paste at another zoom
        // keeps the pixel size, not the page size.
        c.textSize__freeText_paste = (int) movedFreeText.getFontSize();
    }

    /**
     * Pastes the copied free text at the long-pressed point.
     */
    public void longPress_Paste() {
        AnnotConfig c = config();
        // Nothing to paste unless text was copied.
        if (c.freetext_paste == null || c.freetext_paste.length() == 0) return;
        KMPDFFreeTextEditView v = addFreeTextView(longClickBlankPoinF.x, longClickBlankPoinF.y, c.freetext_paste, c.typeface_freeText_paste,
                c.typeface_paste, c.textSize__freeText_paste, c.color__freeText_paste, c.alpha__freeText_paste, -1);
        // Pasted boxes show rather than open for typing, and are registered as new so saveFreeText
        // writes them.
        v.setMode(KMPDFFreeTextEditView.Mode.SHOW);
        mFreeTextViews.add(new FreeTextStruct(longClickBlankPoinF.x, longClickBlankPoinF.y, c.typeface_freeText_paste, c.textSize__freeText_paste, v));
        closeLongClickBlank();
    }

    private void deleteAnnotationAt(int index) {
        // A negative index means the view never came from the PDF: no core call and no reload.
        if (index < 0) return;
        try {
            core().deleteAnnotation(mPageNumber, index);
        } catch (Exception e) {
            KMLogger.e(TAG, "deleteAnnotation: " + e.getMessage());
        }
        annotChanged();
    }

    // ---------------------------------------------------------------- shapes

    private static void styleShape(AnnotationView v, int lineColor, int lineAlpha, float lineWidth, int fillColor, int fillAlpha, String content) {
        v.setLineColor(lineColor);
        v.setLineAlpha(lineAlpha);
        v.setLineWidth(lineWidth);
        v.setFillColor(fillColor);
        v.setFillAlpha(fillAlpha);
        // A null content becomes "", so views never hold null content.
        v.setContent(content != null ? content : "");
    }

    /**
     * Lines are placed at the point itself; rect shapes are shifted by TOUCHBOUNDS like in
     * openAnnotation. The view goes into its field so drags and saves can find it.
     */
    private void addShapeView(float lx, float ly) {
        AnnotConfig c = config();
        View view;
        if (c.shapeType == AnnotConfig.ShapeAnnotationType.LINE || c.shapeType == AnnotConfig.ShapeAnnotationType.ARROW) {
            KMPDFLineAnnotView v = new KMPDFLineAnnotView(mContext);
            v.setShapeMode(c.shapeType == AnnotConfig.ShapeAnnotationType.ARROW ? KMPDFLineAnnotView.Shape.ARROW : KMPDFLineAnnotView.Shape.LINE);
            v.setInitPosition(lx, ly);
            styleShape(v, c.shapeAnnotLineColor, c.shapeAnnotLineAlpha, c.shapeAnnotLineWidth, c.shapeAnnotFillColor, c.shapeAnnotFillAlpha, c.shapeAnnotContent);
            lineOrArrowView = v;
            view = v;
        } else {
            MoveableView v = c.shapeType == AnnotConfig.ShapeAnnotationType.CIRCLE ? new KMPDFCircleAnnotView(mContext) : new KMPDFSquareAnnotView(mContext);
            v.setInitPosition(lx - MoveableView.TOUCHBOUNDS, ly - MoveableView.TOUCHBOUNDS);
            styleShape(v, c.shapeAnnotLineColor, c.shapeAnnotLineAlpha, c.shapeAnnotLineWidth, c.shapeAnnotFillColor, c.shapeAnnotFillAlpha, c.shapeAnnotContent);
            squareOrCircleView = v;
            view = v;
        }
        addOrRemoveView(true, view);
        showMenuLater(view);
    }

    /**
     * The down point of the current shape drag in view pixels. It is set on every down, so moves
     * before any down are ignored.
     */
    private PointF shapeDragStart;

    /**
     * In shape create mode a drag on the page (off the open shape, which takes its own touches)
     * draws a new shape of the configured type from the down point to the finger; a tap places
     * one of the default size. The shape open before is saved first.
     */
    private boolean drawShape(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            // Saving first writes any shape still open, and each save reloads the page, before the
            // new one is placed.
            saveSquareOrCircle();
            saveLineOrArrow();
            shapeDragStart = new PointF(e.getX(), e.getY());
            addShapeView(e.getX(), e.getY());
        } else if (e.getAction() == MotionEvent.ACTION_MOVE && shapeDragStart != null) {
            PointF p = shapeDragStart;
            if (lineOrArrowView != null && (e.getX() != p.x || e.getY() != p.y)) {
                // The line follows the finger only once it has left the start point, which avoids
                // a zero-length line.
                lineOrArrowView.setLinePosition(p, new PointF(e.getX(), e.getY()));
                lineOrArrowView.requestLayout();
            } else if (squareOrCircleView != null) {
                // The rect spans both points in either direction. Example: down (100,100) and
                // finger (60,180) give corner (60,100) minus TOUCHBOUNDS and a 40 x 80 area.
                squareOrCircleView.setInitPosition(Math.min(p.x, e.getX()) - MoveableView.TOUCHBOUNDS, Math.min(p.y, e.getY()) - MoveableView.TOUCHBOUNDS);
                squareOrCircleView.setDefaultDrawArea(Math.abs(e.getX() - p.x), Math.abs(e.getY() - p.y));
                squareOrCircleView.requestLayout();
            }
        }
        // Every event is consumed; the up event needs no handling because the shape simply stays
        // open for saving.
        return true;
    }

    public void setShapeAnnotAttribute(AnnotConfig.ShapeAnnotationType shapeType, int lineColor, int lineAlpha, float lineWidth, int fillColor, int fillAlpha, String note) {
        // The style applies only when the open view matches the type: circle against circle, arrow
        // against arrow. A square type fits a square view, and LINE a plain line.
        AnnotationView v = shapeType == AnnotConfig.ShapeAnnotationType.LINE || shapeType == AnnotConfig.ShapeAnnotationType.ARROW ? lineOrArrowView : squareOrCircleView;
        boolean arrow = v instanceof KMPDFLineAnnotView && ((KMPDFLineAnnotView) v).getShapeMode() == KMPDFLineAnnotView.Shape.ARROW;
        if (v == null || (shapeType == AnnotConfig.ShapeAnnotationType.CIRCLE) != v instanceof KMPDFCircleAnnotView || (shapeType == AnnotConfig.ShapeAnnotationType.ARROW) != arrow) return;
        // A null note keeps the view's current content.
        styleShape(v, lineColor, lineAlpha, lineWidth, fillColor, fillAlpha, note != null ? note : v.getContent());
        ((View) v).invalidate();
    }

    @Override
    public boolean saveSquareOrCircle() {
        MoveableView v = squareOrCircleView;
        if (v == null) return false;
        // Example: view area (180, 180, 380, 280) at scale 2 becomes point (90, 90) with size 100
        // x 50.
        RectF r = toPage(v.getCurrentArea());
        PointF point = new PointF(r.left, r.top);
        // Line width in page units. Line and fill colours carry their own alphas.
        float width = v.getLineSize() / scale();
        float[] line = rgba(v.getLineColor(), v.getContentAlpha());
        float[] fill = rgba(v.getFillColor(), v.getFillAlpha());
        int index = v.getModifyIndex();
        boolean done;
        if (v instanceof KMPDFCircleAnnotView) {
            // Index 0 or above rewrites that annotation in place; -1 adds a new one.
            done = index >= 0
                    ? core().modifyCircleAnnotationInternalSafely(mPageNumber, index, point, r.width(), r.height(), width, line, v.getContentAlpha(), fill, v.getFillAlpha(), v.getContent())
                    : core().addCircleAnnotationInternalSafely(mPageNumber, point, r.width(), r.height(), width, line, v.getContentAlpha(), fill, v.getFillAlpha(), v.getContent());
        } else {
            done = index >= 0
                    ? core().modifySquareAnnotationInternalSafely(mPageNumber, index, point, r.width(), r.height(), width, line, v.getContentAlpha(), fill, v.getFillAlpha(), v.getContent())
                    : core().addSquareAnnotationInternalSafely(mPageNumber, point, r.width(), r.height(), width, line, v.getContentAlpha(), fill, v.getFillAlpha(), v.getContent());
        }
        endEdit(v);
        squareOrCircleView = null;
        annotChanged();
        return saved(v instanceof KMPDFCircleAnnotView ? Annotation.Type.CIRCLE : Annotation.Type.SQUARE, done);
    }

    public void saveLineOrArrow() {
        KMPDFLineAnnotView v = lineOrArrowView;
        if (v == null) return;
        float s = scale();
        PointF a = v.getStartPoint();
        PointF b = v.getEndPoint();
        // Endpoints are relative to the view's layout origin. Example: layout (100, 50), start
        // (10, 20) and scale 2 give (55, 35).
        PointF start = new PointF((v.getLayoutX() + a.x) / s, (v.getLayoutY() + a.y) / s);
        PointF end = new PointF((v.getLayoutX() + b.x) / s, (v.getLayoutY() + b.y) / s);
        RectF r = toPage(v.getViewLayoutRectF());
        int type = v.getShapeMode() == KMPDFLineAnnotView.Shape.ARROW ? LineAnnotation.ARROW_END : LineAnnotation.ARROW_NULL;
        // A whole page-unit width of at least 1: 3 pixels at scale 2 is 1.5, which rounds to 2.
        int border = Math.max(1, Math.round(v.getLineSize() / s));
        float[] color = rgba(v.getLineColor(), v.getLineAlpha());
        if (v.getModifyIndex() >= 0) {
            // Both lines and arrows report Annotation.Type.LINE to the callback.
            saved(Annotation.Type.LINE, core().modifyLineOrArrowAnnotationSafely(mPageNumber, v.getModifyIndex(), type, start, end, r, border, color, v.getLineAlpha(), v.getContent()));
        } else {
            saved(Annotation.Type.LINE, core().addLineOrArrowAnnotationInternalSafely(mPageNumber, type, start, end, r, border, color, v.getLineAlpha(), v.getContent()));
        }
        endEdit(v);
        lineOrArrowView = null;
        annotChanged();
    }

    public void deleteShapeAnnotView() {
        // Square or circle takes precedence over a line when both fields are set.
        AnnotationView v = squareOrCircleView != null ? squareOrCircleView : lineOrArrowView;
        if (v == null) return;
        endEdit((View) v);
        squareOrCircleView = null;
        lineOrArrowView = null;
        // The PDF annotation is deleted only if the view was opened from one; a new shape is just
        // discarded.
        deleteAnnotationAt(v.getModifyIndex());
    }

    // ---------------------------------------------------------------- stamps

    /**
     * Places the configured stamp at a view point as an edit view. A text stamp shows the picture
     * of its KMPDFStampTextView (kept as the view's tag), sized as the page will show it: 1 dp of
     * the text view to 1 point of the page.
     */
    private void placeStamp(float lx, float ly) {
        AnnotConfig c = config();
        KMPDFStampView v = new KMPDFStampView(mContext);
        if (c.stampType == StampType.STANDARD_STAMP) {
            v.setBitmapId(c.standardStampImageRes.getResId());
            v.setStandard_stamp_name(c.standardStampImageRes.getName());
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Only the bounds are decoded, giving the picture's size without loading its pixels.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getResources(), c.standardStampImageRes.getResId(), o);
            fitDrawArea(v, o.outWidth, o.outHeight);
        } else if (c.stampType == StampType.TEXT_STAMP && c.currnetTextStampConfig != null) {
            KMPDFStampTextView tv = new KMPDFStampTextView(mContext, c.currnetTextStampConfig);
            // Unspecified measure specs let the text stamp take its natural size before it is
            // drawn into a bitmap.
            tv.measure(0, 0);
            tv.layout(0, 0, tv.getMeasuredWidth(), tv.getMeasuredHeight());
            Bitmap bm = Bitmap.createBitmap(tv.getMeasuredWidth(), tv.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            tv.draw(new Canvas(bm));
            // Pixels to dp, then to the page zoom. Example: density 2, scale 3 and a 200 x 60
            // bitmap give a 300 x 90 view area.
            float s = scale() / mContext.getResources().getDisplayMetrics().density;
            v.setBitmap_temp(bm);
            v.setDefaultDrawArea(bm.getWidth() * s, bm.getHeight() * s);
            v.setTag(tv);
        } else if (c.stampType == StampType.IMAGE_STAMP && c.imageStampBitmap != null) {
            v.setBitmap_temp(c.imageStampBitmap);
            v.setPicturePath(c.imageStampPath);
            fitDrawArea(v, c.imageStampBitmap.getWidth(), c.imageStampBitmap.getHeight());
        } else {
            // With no stamp configured, or the text config or image missing, nothing is placed,
            // but passClickEvent still treats the tap as used.
            return;
        }
        v.setInitPosition(lx, ly);
        showStampView(v);
    }

    /**
     * Shapes the stamp view's 100 dp square to a w x h picture, so that the picture fills it and
     * its corner sits at the placed point.
     */
    private static void fitDrawArea(KMPDFStampView v, float w, float h) {
        // The longer side becomes 100 dp whatever the zoom. Example: at density 2 a 400 x 200
        // picture gets fit 0.5 and a 200 x 100 area.
        float fit = KMScreenUtil.dp2px(100) / Math.max(w, h);
        v.setDefaultDrawArea(w * fit, h * fit);
    }

    private void showStampView(KMPDFStampView v) {
        // Any earlier stamp view still open is removed without being written.
        if (kmPDFStampView != null) addOrRemoveView(false, kmPDFStampView);
        kmPDFStampView = v;
        addOrRemoveView(true, v);
        showMenuLater(v);
    }

    /**
     * Places the configured stamp at the tap point (reader view coordinates).
     */
    public void createStampAnnotation(float x, float y) {
        placeStamp(x - getLeft(), y - getTop());
    }

    /**
     * Places the picture at the long-pressed point as an image stamp.
     */
    public void pastePictures(Uri uri) {
        AnnotConfig c = config();
        // This changes the shared config, so later STAMP_CREATE taps also place this image until
        // the stamp type is changed.
        c.stampType = StampType.IMAGE_STAMP;
        c.imageStampPath = uri.getPath();
        // The picture is loaded fitted to a square half the screen width on each side.
        c.imageStampBitmap = KMBitmapUtil.createBitmapFitRect(mContext, c.imageStampPath, Config.SCREEN_WIDTH / 2, Config.SCREEN_WIDTH / 2);
        closeLongClickBlank();
        placeStamp(longClickBlankPoinF.x, longClickBlankPoinF.y);
    }

    public void saveStampAnnotation() {
        KMPDFStampView v = kmPDFStampView;
        if (v == null) return;
        RectF r = toPage(v.getCurrentArea());
        // Branch order matters. An existing stamp only gets its rect moved. Otherwise a standard
        // name, then a text-stamp tag, picks the kind, and an image path is the fallback.
        if (v.getModifyIndex() >= 0) {
            saved(Annotation.Type.STAMP, core().modifyStampRectSafely(mPageNumber, v.getModifyIndex(), r));
        } else if (v.getStandard_stamp_name() != null) {
            saved(Annotation.Type.STAMP, core().addStandardStampInternalSafely(mPageNumber, r, v.getStandard_stamp_name()));
        } else if (v.getTag() instanceof KMPDFStampTextView) {
            KMPDFStampTextView tv = (KMPDFStampTextView) v.getTag();
            TextStampConfig t = tv.getConfig();
            // A text stamp passes only its top-left corner; the core is given content, date line
            // and style rather than a size.
            saved(Annotation.Type.STAMP, core().addTextStampInternalSafely(mPageNumber, new PointF(r.left, r.top), t.content, tv.getDateLine(), t.getStyleColor(), t.getStyleShape()));
        } else {
            saved(Annotation.Type.STAMP, core().addImageStampInternalSafely(mPageNumber, r, v.getPicturePath()));
        }
        endEdit(v);
        kmPDFStampView = null;
        annotChanged();
    }

    public void deleteStampAnnotView() {
        if (kmPDFStampView == null) return;
        int index = kmPDFStampView.getModifyIndex();
        endEdit(kmPDFStampView);
        kmPDFStampView = null;
        deleteAnnotationAt(index);
    }

    // ---------------------------------------------------------------- notes

    /**
     * Shows the note icon with its top-left at r's top-left (view pixels).
     */
    private void addNoteView(RectF r, String content, int index) {
        // A note view already open is removed without being written.
        if (kmPDFNoteAnnotView != null) addOrRemoveView(false, kmPDFNoteAnnotView);
        KMPDFNoteAnnotView v = new KMPDFNoteAnnotView(mContext);
        v.setContent(content != null ? content : "");
        v.setInitPosition(r.left - MoveableView.TOUCHBOUNDS, r.top - MoveableView.TOUCHBOUNDS);
        // Existing notes keep their annotation size; new notes keep the view's default size.
        if (index >= 0) v.setDefaultDrawArea(r.width(), r.height());
        v.setModifyIndex(index);
        kmPDFNoteAnnotView = v;
        addOrRemoveView(true, v);
        showMenuLater(v);
    }

    public void saveNoteAnnotation() {
        KMPDFNoteAnnotView v = kmPDFNoteAnnotView;
        if (v == null) return;
        // Index 0 or above rewrites that note's rect and text; otherwise a new note is added.
        RectF r = toPage(v.getCurrentArea());
        if (v.getModifyIndex() >= 0) {
            saved(Annotation.Type.TEXT, core().modifyNoteAnnotation(mPageNumber, v.getModifyIndex(), r, v.getContent()));
        } else {
            saved(Annotation.Type.TEXT, core().addNoteAnnotation(mPageNumber, r, v.getContent()));
        }
        endEdit(v);
        kmPDFNoteAnnotView = null;
        annotChanged();
    }

    public void deleteNoteAnnotView() {
        if (kmPDFNoteAnnotView == null) return;
        int index = kmPDFNoteAnnotView.getModifyIndex();
        endEdit(kmPDFNoteAnnotView);
        kmPDFNoteAnnotView = null;
        deleteAnnotationAt(index);
    }

    /**
     * The app's handle on the opened note: a new text is saved at once, or the note is deleted.
     */
    private KMPDFModifyNoteCallback noteHandle() {
        return new KMPDFModifyNoteCallback() {
            public boolean modifyNoteAnnot(String content) {
                // Both actions fail if the note view has since been closed. A successful modify
                // writes immediately and closes the view.
                if (kmPDFNoteAnnotView == null) return false;
                kmPDFNoteAnnotView.setContent(content);
                saveNoteAnnotation();
                return true;
            }

            public boolean deleteNoteAnnot() {
                if (kmPDFNoteAnnotView == null) return false;
                deleteNoteAnnotView();
                return true;
            }
        };
    }

    // ---------------------------------------------------------------- signatures

    /**
     * Shows the chosen signature picture in the middle of the visible part of the page.
     */
    public void addSignViewOnPage() {
        Bitmap bm = config().chooseSignPictureBitmap;
        // Without a usable signature picture nothing is shown.
        if (bm == null || bm.isRecycled()) return;
        cancelSignView();
        pdfSignView = new KMPDFSignatureAnnotView(mContext);
        pdfSignView.setBitmap(bm);
        // Parent-centre to view pixels: with parent width 1080, getLeft() -500 and picture width
        // 300, x is 500 + 390 + TOUCHBOUNDS.
        pdfSignView.setInitPosition(-getLeft() + (mParentSize.x - pdfSignView.getCurrentWidth()) / 2 + MoveableView.TOUCHBOUNDS,
                -getTop() + (mParentSize.y - pdfSignView.getCurrentHeight()) / 2 + MoveableView.TOUCHBOUNDS);
        addOrRemoveView(true, pdfSignView);
        showMenuLater(pdfSignView);
    }

    public void saveSignImageView() {
        if (pdfSignView == null) return;
        // Reported to the callback as a STAMP, with the view's area converted to page units.
        saved(Annotation.Type.STAMP, core().addSignImageInternalSafely(mPageNumber, toPage(pdfSignView.getCurrentArea()), config().chooseSignPicturePath));
        cancelSignView();
        annotChanged();
    }

    @Override
    public boolean cancelSignView() {
        if (pdfSignView != null) {
            addOrRemoveView(false, pdfSignView);
            pdfSignView = null;
        }
        // Returns true whether or not a view was open.
        return true;
    }

    public void deleteAllSign() {
        cancelSignView();
        core().deleteAllSignSafely();
        annotChanged();
    }

    // ---------------------------------------------------------------- links

    private PointF linkDragStart;

    /**
     * In a link create mode a drag on the page, off its links, draws the new link's box; when the
     * finger lifts (a tap gives a default box) the box opens as a movable link and the host is
     * asked for its target. A single-use link mode ends there.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        KMPDFAnnotEditMode.Mode m = editMode();
        // Shape creation takes every touch before the link logic.
        if (m == KMPDFAnnotEditMode.Mode.SHAPE_CREATE) return drawShape(e);
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            boolean create = m == KMPDFAnnotEditMode.Mode.LINK_CREATE || m == KMPDFAnnotEditMode.Mode.LINK_LONGPRESS_CREATE;
            // onTouchEvent points are already relative to this view, so dividing by the scale
            // gives page units. A down on an existing link leaves the gesture to PageView.
            linkDragStart = create && linkAt(e.getX() / scale(), e.getY() / scale()) < 0 ? new PointF(e.getX(), e.getY()) : null;
        }
        if (linkDragStart == null) return super.onTouchEvent(e);
        // Normalised so the box is the same whichever way the finger drags.
        Rect box = new Rect((int) Math.min(linkDragStart.x, e.getX()), (int) Math.min(linkDragStart.y, e.getY()),
                (int) Math.max(linkDragStart.x, e.getX()), (int) Math.max(linkDragStart.y, e.getY()));
        // The preview view is created on the first event of the drag.
        if (kmPDFLinkAnnotationView == null) {
            kmPDFLinkAnnotationView = new KMPDFLinkAnnotationView(mContext);
            kmPDFLinkAnnotationView.setLayout(box);
            addOrRemoveView(true, kmPDFLinkAnnotationView);
        }
        kmPDFLinkAnnotationView.setLayout(box);
        kmPDFLinkAnnotationView.requestLayout();
        if (e.getAction() == MotionEvent.ACTION_UP) {
            addOrRemoveView(false, kmPDFLinkAnnotationView);
            kmPDFLinkAnnotationView = null;
            linkDragStart = null;
            // A tap gives a zero-area box, which becomes annot_default_width wide and half
            // annot_default_height tall, in view pixels.
            if (box.isEmpty()) box.set(box.left, box.top, box.left + Config.annot_default_width, box.top + Config.annot_default_height / 2);
            if (m == KMPDFAnnotEditMode.Mode.LINK_LONGPRESS_CREATE) setEditMode(KMPDFAnnotEditMode.Mode.NULL);
            // The new link starts as a website link with an empty URL; saveMoveableLink writes
            // nothing until the host supplies a target.
            showLinkView(toPage(new RectF(box)), -1, OnLinkInfoChangeListener.KMPDFLinkType.WEBSITE.ordinal(), "");
            requestLinkAttr();
        }
        return true;
    }

    private void showLinkView(RectF pageRect, int index, int type, String url) {
        // Any link view already open is removed without being written.
        if (kmPDFLinkAnnotMoveableView != null) addOrRemoveView(false, kmPDFLinkAnnotMoveableView);
        KMPDFLinkAnnotMoveableView v = new KMPDFLinkAnnotMoveableView(mContext);
        v.setContentLayout(toView(pageRect));
        v.setType(type);
        v.setUrl(url);
        // This index decides whether saveMoveableLink modifies an existing link (0 or above) or
        // adds a new one (-1).
        mSelectedLinkIndex = index;
        kmPDFLinkAnnotMoveableView = v;
        addOrRemoveView(true, v);
        if (mSearchView != null) mSearchView.invalidate();
        showMenuLater(v);
    }

    /**
     * Opens a link of the page for moving and editing.
     */
    public void createMoveableLinkAnnotationView(LinkInfo link, boolean isModify) {
        // One-element arrays let the anonymous visitor hand back its results.
        final int[] type = {OnLinkInfoChangeListener.KMPDFLinkType.WEBSITE.ordinal()};
        final String[] url = {""};
        link.acceptVisitor(new LinkInfoVisitor() {
            @Override
            public void visitInternal(LinkInfoInternal li) {
                type[0] = OnLinkInfoChangeListener.KMPDFLinkType.PAGE.ordinal();
                // A page link carries its page number as text in the URL field.
                url[0] = String.valueOf(li.pageNumber);
            }

            @Override
            public void visitExternal(LinkInfoExternal li) {
                url[0] = li.url != null ? li.url : "";
                // External links are websites unless the URL starts with mailto: (any case).
                // Remote links keep the website type and an empty URL.
                if (url[0].toLowerCase().startsWith("mailto:")) type[0] = OnLinkInfoChangeListener.KMPDFLinkType.EMAIL.ordinal();
            }

            @Override
            public void visitRemote(LinkInfoRemote li) {
            }
        });
        // For a modify, the index is the one the last hitLink stored.
        showLinkView(new RectF(link.rect), isModify ? mSelectedLinkIndex : -1, type[0], url[0]);
    }

    /**
     * Puts a new link over the long-press text selection and asks the host for its target.
     */
    public void createLinkForSelectedText() {
        if (mSelectView == null) return;
        RectF r = new RectF();
        // The union of every character box, starting from an empty RectF, which the first union
        // replaces. Lines with no characters are skipped.
        for (ShowLine line : mSelectView.mSelectLines) {
            if (line.characterArr == null) continue;
            for (ShowWord word : line.characterArr) {
                for (ShowChar ch : word.WordData) {
                    r.union(ch.TopLeftPosition.x, ch.TopLeftPosition.y, ch.BottomRightPosition.x, ch.BottomRightPosition.y);
                }
            }
        }
        // Action 0 is none of this class's three actions, so only the inherited handling runs,
        // which clears the selection before the link view opens.
        setSelectTextAnnotations(0);
        if (r.isEmpty()) return;
        showLinkView(r, -1, OnLinkInfoChangeListener.KMPDFLinkType.WEBSITE.ordinal(), "");
        requestLinkAttr();
    }

    private KMPDFLinkCreateCallback linkCreateCallback() {
        return ((KMPDFLinkController) kmpdfFactory.getController(KMPDFFactory.ControllerType.LINK)).getLinkCreateCallback();
    }

    private OnLinkInfoChangeListener linkListener() {
        return new OnLinkInfoChangeListener() {
            public boolean createWebsiteLink(String url) {
                return setLinkTarget(KMPDFLinkType.WEBSITE, url);
            }

            public boolean createEmailLink(String email) {
                // A bare address gets the mailto: prefix; one that has it already is kept as is.
                return setLinkTarget(KMPDFLinkType.EMAIL, email.startsWith("mailto:") ? email : "mailto:" + email);
            }

            public boolean createPageLink(int pageIndex) {
                // Pages outside 0 to count-1 are rejected, leaving the link view open and unsaved.
                return pageIndex >= 0 && pageIndex < core().onCountPageSynchronized(false) && setLinkTarget(KMPDFLinkType.PAGE, String.valueOf(pageIndex));
            }

            public boolean cancelCreateLink() {
                removeLinkView();
                return true;
            }
        };
    }

    private boolean setLinkTarget(OnLinkInfoChangeListener.KMPDFLinkType type, String data) {
        if (kmPDFLinkAnnotMoveableView == null) return false;
        kmPDFLinkAnnotMoveableView.setType(type.ordinal());
        kmPDFLinkAnnotMoveableView.setUrl(data);
        // A target from the host is written at once, closing the view.
        return saveMoveableLink();
    }

    private void requestLinkAttr() {
        KMPDFLinkCreateCallback callback = linkCreateCallback();
        if (callback != null) callback.onLinkInitAttr(linkListener());
    }

    /**
     * Asks the host for a new target of the open link.
     */
    public void editLinkAttr() {
        KMPDFLinkCreateCallback callback = linkCreateCallback();
        if (kmPDFLinkAnnotMoveableView == null || callback == null) return;
        // The view's stored type is an ordinal of KMPDFLinkType, mapped back here.
        callback.onLinkEditAttr(linkListener(), OnLinkInfoChangeListener.KMPDFLinkType.values()[kmPDFLinkAnnotMoveableView.getType()],
                kmPDFLinkAnnotMoveableView.getUrl());
    }

    private void removeLinkView() {
        endEdit(kmPDFLinkAnnotMoveableView);
        kmPDFLinkAnnotMoveableView = null;
        mSelectedLinkIndex = -1;
        if (mSearchView != null) mSearchView.invalidate();
    }

    /**
     * Writes the open link (moved, or new with a target) to the PDF.
     */
    public boolean saveMoveableLink() {
        KMPDFLinkAnnotMoveableView v = kmPDFLinkAnnotMoveableView;
        if (v == null) return false;
        // Rect and index are read before removeLinkView, which removes the view and resets
        // mSelectedLinkIndex to -1.
        RectF r = toPage(v.getContentRectF());
        int index = mSelectedLinkIndex;
        removeLinkView();
        boolean done;
        if (index >= 0) {
            done = core().modifyLinkInternal(mPageNumber, index, r, v.getType(), v.getUrl());
        } else if (v.getUrl() != null && v.getUrl().length() > 0) {
            done = core().addLinkAnnotInternalSafely(mPageNumber, r, v.getType(), v.getUrl());
        } else {
            return false;
        }
        // Links are reloaded at once so linkAt sees the change before the async annotation reload
        // ends.
        mLinks = core().getPageLinks(mPageNumber);
        annotChanged();
        return saved(Annotation.Type.LINK, done);
    }

    public void deleteLinkAnnotView() {
        // Captured before removeLinkView clears it. A link chosen by hitLink is deleted even when
        // no link view is open.
        int index = mSelectedLinkIndex;
        if (kmPDFLinkAnnotMoveableView != null) removeLinkView();
        if (index < 0) return;
        core().deleteLinkInternal(mPageNumber, index);
        mLinks = core().getPageLinks(mPageNumber);
        annotChanged();
    }

    // ---------------------------------------------------------------- context menus

    /**
     * Asks the host's context menu callback to show or dismiss its own menu; false when the host
     * has none, so the built-in menu is used.
     */
    @Override
    public boolean useOutsideContextMenu(boolean enable, KMPDFContextMenuCallback.ContextMenuType menuType, View anchorView) {
        KMPDFContextMenuCallback callback = ((KMPDFContextMenuController) kmpdfFactory.getController(KMPDFFactory.ControllerType.CONTEXT_MENU)).getContextMenuCallback();
        // A host with no callback leaves the built-in menus in use.
        if (callback == null) return false;
        if (enable) {
            callback.onShowContextMenu(menuType, anchorView);
        } else {
            callback.onDismissContextMenu(menuType, anchorView);
        }
        return true;
    }

    /**
     * Shows a built-in menu for the item at the anchor (made once per field); returns the menu to
     * keep in that field.
     */
    private PopupMenuView showMenu(PopupMenuView menu, final KMPDFMenuItem item, KMPDFContextMenuCallback.ContextMenuType menuType, View anchor) {
        // A host menu takes precedence. With no item or no menu resource, the existing menu
        // returns unchanged and nothing is shown.
        if (useOutsideContextMenu(true, menuType, anchor) || item == null || item.menu_resId <= 0) return menu;
        if (menu == null) {
            menu = new PopupMenuView(mContext, item.menu_resId, new MenuBuilder(mContext));
            menu.setOnMenuClickListener(new OptionMenuView.OnOptionMenuClickListener() {
                public boolean onOptionMenuClick(int position, OptionMenu optionMenu) {
                    // The clicked position indexes the item's callbacks; a position past the end
                    // does nothing and returns false.
                    return position < item.menuCallbacks.size() && item.menuCallbacks.get(position).excute(null, KMPDFMenuItem.AnnotType.NULL);
                }
            });
            menu.setOrientation(LinearLayout.HORIZONTAL);
        }
        menu.show(anchor);
        return menu;
    }

    /**
     * Shows the menu of an edit view once it has been laid out.
     */
    private void showMenuLater(final View v) {
        // Posting defers until the view is attached and laid out, so the menu can anchor to it; a
        // view removed meanwhile has no parent and gets no menu.
        v.post(new Runnable() {
            @Override
            public void run() {
                if (v.getParent() == null) return;
                AnnotConfig c = config();
                // The view's identity against the current edit fields picks which menu and item to
                // use.
                if (v == kmPDFStampView) {
                    stampContextMenu = showMenu(stampContextMenu, c.stampKMPDFMenuItem, KMPDFContextMenuCallback.ContextMenuType.Stamp, v);
                } else if (v == squareOrCircleView || v == lineOrArrowView) {
                    shapeAnnotContextMenu = showMenu(shapeAnnotContextMenu, c.shapeAnnotKMPDFMenuItem, KMPDFContextMenuCallback.ContextMenuType.Shape, v);
                } else if (v == movedFreeText) {
                    freeTextContextMenu = showMenu(freeTextContextMenu, c.freetextKMPDFMenuItem, KMPDFContextMenuCallback.ContextMenuType.Freetext, v);
                } else if (v == kmPDFNoteAnnotView) {
                    noteAnnotMenu = showMenu(noteAnnotMenu, c.noteKMPDFMenuItem, KMPDFContextMenuCallback.ContextMenuType.Note, v);
                } else if (v == pdfSignView) {
                    signContextMenu = showMenu(signContextMenu, c.signatureKMPDFMenuItem, KMPDFContextMenuCallback.ContextMenuType.Signature, v);
                } else if (v == kmPDFLinkAnnotMoveableView) {
                    linkContextMenu = showMenu(linkContextMenu, c.linkKMPDFMenuItem, KMPDFContextMenuCallback.ContextMenuType.Link, v);
                }
            }
        });
    }

    @Override
    protected void openLongClickBlankContextMenu(View anchorView) {
        // Uses the same host-or-built-in choice as the edit views, anchored where the blank long
        // press happened.
        longClickBlankContextMenu = showMenu(longClickBlankContextMenu, config().longPressBlankKMPDFMenuItem,
                KMPDFContextMenuCallback.ContextMenuType.LongPress, anchorView);
    }
}
