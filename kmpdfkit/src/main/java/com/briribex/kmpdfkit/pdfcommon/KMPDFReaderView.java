/*
 * Routes touch gestures on the displayed page view by the current Mode. In Viewing it handles taps
 * on links, annotations and the document area, starts text selection on long press, and scrolls
 * and flings. In Selecting a drag extends the text selection and lifting the finger marks it up;
 * in Drawing the touch points feed ink or erase strokes. Flags such as tapDisabled,
 * isLongClickable, savingAnnot, the static mTextMode and TextSelectView.mCurrentMode carry state
 * from onDown and onTouchEvent into the tap and long-press handlers of the same gesture. Page
 * lifecycle hooks push search boxes, link highlighting, high-quality rendering and scale into each
 * page view, and optional text-to-speech reads the displayed page while highlighting the text
 * being spoken.
 */
package com.briribex.kmpdfkit.pdfcommon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;

import com.briribex.kmpdfkit.annotation.Annotation;
import com.briribex.kmpdfkit.annotation.link.LinkInfo;
import com.briribex.kmpdfkit.annotation.link.LinkInfoExternal;
import com.briribex.kmpdfkit.annotation.link.LinkInfoInternal;
import com.briribex.kmpdfkit.annotation.link.LinkInfoRemote;
import com.briribex.kmpdfkit.annotation.link.LinkInfoVisitor;
import com.briribex.kmpdfkit.annotation.link.listener.OnLinkInfoChangeListener;
import com.briribex.kmpdfkit.globaldata.Config;
import com.briribex.kmpdfkit.globaldata.KMPDFAnnotEditMode;
import com.briribex.kmpdfkit.manager.KMPDFFactory;
import com.briribex.kmpdfkit.manager.controller.KMPDFDocumentController;
import com.briribex.kmpdfkit.manager.controller.KMPDFLinkController;
import com.briribex.kmpdfkit.manager.listener.KMPDFErrorMessageCallback;
import com.briribex.kmpdfkit.textselector.view.TextSelectView;

import java.util.ArrayList;
import java.util.Locale;

public class KMPDFReaderView extends ReaderView {

    /**
     * Static, so one value is shared by every reader view; while it is TextSelecting,
     * onInterceptTouchEvent returns false so touches reach the page's selection views, and
     * cancelSelectView puts it back to TextViewing.
     */
    public static TextMode mTextMode = TextMode.TextViewing;
    private final Context mContext;

    public enum Mode {
        Viewing, Selecting, Drawing, Place
    }

    public enum TextMode {
        TextViewing, TextSelecting
    }

    /**
     * Chooses the branch taken by onTouchEvent, onScroll, onFling, onSingleTapUp and onLongPress;
     * in Drawing and Place, scroll and fling are consumed without moving the pages.
     */
    public Mode mMode = Mode.Viewing;
    /**
     * Set by onScaleBegin and cleared by the next first-finger ACTION_DOWN in onTouchEvent; while
     * it is set, single taps are ignored and onScroll skips onDocMotion.
     */
    private boolean tapDisabled = false;
    private int tapPageMargin;
    private boolean isLongClickable = true; // Cleared when a touch down cancels text selection, so the following long press is ignored

    /**
     * Called from onSingleTapUp only when the tap hit nothing, hit no followable link and
     * savingAnnot is false.
     */
    protected void onTapMainDocArea() {
        if (mReaderViewCallback != null) mReaderViewCallback.onTapMainDocArea();
    }

    protected void onDocMotion() { }

    /**
     * Runs for every non-null Hit, including Hit.Nothing, so any handled tap first drops the
     * current annotation selection on the displayed page.
     */
    protected void onHit(Hit item) {
        KMPDFView pageView = (KMPDFView) getDisplayedView();
        if(pageView != null) {
            pageView.deselectAnnotation();
        }
    }

    /**
     * When true, tapping a link opens it for editing as a moveable link instead of following it.
     * Turning the flag off first saves any moveable link in progress; resetupChildren then sets
     * the children up again, and onChildSetup is where the flag reaches each page as link
     * highlighting.
     */
    public void setLinksEnabled(boolean b) {
        mLinksEnabled = b;

        if (!mLinksEnabled) {
            KMPDFPageView pageView = getDisplayedView() instanceof KMPDFPageView ? (KMPDFPageView) getDisplayedView() : null;
            if (pageView != null) {
                pageView.saveMoveableLink();
            }
        }
        resetupChildren();
    }

    public void setMode(Mode m) {
        mMode = m;
    }

    /**
     * Derives tapPageMargin from the horizontal dpi, raised to at least 100 and then capped at a
     * fifth of the screen width; the cap is applied last, so it wins. For example, xdpi 420 on a
     * 1080 px wide screen gives 420, which is capped to 216.
     */
    private void setup() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE));
        wm.getDefaultDisplay().getMetrics(dm);
        tapPageMargin = (int) dm.xdpi;
        if (tapPageMargin < 100)
            tapPageMargin = 100; // Permit the case with dm.xdpi = 0 to work
        if (tapPageMargin > dm.widthPixels / 5)
            tapPageMargin = dm.widthPixels / 5;
    }

    public KMPDFReaderView(Context context) {
        this(context, null);
    }

    /**
     * Text-to-speech is only created here when Config.isEnableTTS is set; otherwise enableTTS must
     * be called before readContent_TTS can speak.
     */
    public KMPDFReaderView(Context context, AttributeSet atts) {
        super(context, atts);
        mContext = context;
        setup();
        if(Config.isEnableTTS)
            enableTTS();
    }

    @Override
    public void endScroll() {
        super.endScroll();
    }

    @Override
    public void onScrolling() {
        super.onScrolling();
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Only Viewing mode reacts to taps, and a tap that ends a pinch zoom is dropped because
        // tapDisabled stays set until the next touch down.
        if(mMode == Mode.Viewing && !tapDisabled) {
            LinkInfo link = null;
            KMPDFView pageView = (KMPDFView) getDisplayedView();

            // In form text editing mode, an open form text field is released before hit testing,
            // so the tap ends the edit.
            if (kmpdfFactory != null && kmpdfFactory.kmpdfAnnotEditMode != null &&
                    kmpdfFactory.kmpdfAnnotEditMode.getPDFAnnotEditMode() == KMPDFAnnotEditMode.Mode.FORMTEXT_MODIFY) {
                pageView.releaseFormText();
            }

            // The page view decides what the tap struck; with no page view shown there is no hit,
            // and only the call to super below runs.
            Hit item = pageView != null ? pageView.passClickEvent(e.getX(), e.getY()) : null;

            if (item != null) {
                onHit(item);
            }

            // Link following and document-area taps only happen when the tap struck nothing else;
            // a tap on anything else stops after onHit.
            if (item == Hit.Nothing) {
                if (TextSelectView.mCurrentMode != TextSelectView.SelectMode.Normal) {
                    cancelSelectView(pageView);
                }
                // Links are not hit tested in crop mode, so a tap there falls through to no action
                // at all.
                if(pageView != null && (link = pageView.hitLink(e.getX(), e.getY())) != null && !Config.cropMode) {
                    // Link editing off means the link is followed through the visitor; link
                    // editing on opens the link as a moveable link annotation view instead. After
                    // following, the page's selected link index is reset to -1.
                    if (!mLinksEnabled) {
                        link.acceptVisitor(new LinkInfoVisitor() {
                            @Override
                            public void visitInternal(LinkInfoInternal li) {
                                // The jump only happens if no registered link click callback
                                // claims the page number first.
                                if (isResponseLinkClickAction(OnLinkInfoChangeListener.KMPDFLinkType.PAGE, String.valueOf(li.pageNumber))) {
                                    setDisplayedViewIndex(li.pageNumber);
                                }
                            }

                            @Override
                            public void visitExternal(LinkInfoExternal li) {
                                // A missing URL is reported as an invalid link through the error
                                // callback, if one is set, and nothing is opened.
                                if (li == null || li.url == null) {
                                    if (kmpdfFactory != null && kmpdfFactory.errorMessageCallback != null) {
                                        kmpdfFactory.errorMessageCallback.onError(KMPDFErrorMessageCallback.ErrorId.INVALID_LINK);
                                    }
                                    return;
                                }
                                // The scheme checks are case-insensitive. The callback and the intent
                                // get the URL as written; the intent lowercases only its scheme.
                                String linkUrl = li.url;
                                String lowerUrl = li.url.toLowerCase();
                                boolean isEmailLink = lowerUrl.startsWith("mailto:");
                                boolean isWebsiteLink = lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://");

                                // Each link kind is offered to the click callback first; if the
                                // callback does not take it, an intent is sent only when some
                                // activity resolves it, otherwise a missing app error is reported.
                                if (isEmailLink) {
                                    if (!isResponseLinkClickAction(OnLinkInfoChangeListener.KMPDFLinkType.EMAIL, linkUrl)) {
                                        return;
                                    }

                                    Intent it = new Intent(Intent.ACTION_SENDTO);
                                    it.setDataAndNormalize(Uri.parse(linkUrl));
                                    if (it.resolveActivity(mContext.getPackageManager()) != null) {
                                        mContext.startActivity(it);
                                    } else {
                                        if (kmpdfFactory != null && kmpdfFactory.errorMessageCallback != null) {
                                            kmpdfFactory.errorMessageCallback.onError(KMPDFErrorMessageCallback.ErrorId.NO_EMAIL_APP);
                                        }
                                    }
                                } else if (isWebsiteLink) {
                                    if (!isResponseLinkClickAction(OnLinkInfoChangeListener.KMPDFLinkType.WEBSITE, linkUrl)) {
                                        return;
                                    }

                                    Intent it = new Intent(Intent.ACTION_VIEW);
                                    it.setDataAndNormalize(Uri.parse(linkUrl));
                                    if (it.resolveActivity(mContext.getPackageManager()) != null) {
                                        mContext.startActivity(it);
                                    } else {
                                        if (kmpdfFactory != null && kmpdfFactory.errorMessageCallback != null) {
                                            kmpdfFactory.errorMessageCallback.onError(KMPDFErrorMessageCallback.ErrorId.NO_BROWSE_APP);
                                        }
                                    }
                                } else {
                                    linkUrl = "http://" + linkUrl;
                                    if (!isResponseLinkClickAction(OnLinkInfoChangeListener.KMPDFLinkType.WEBSITE, linkUrl)) {
                                        return;
                                    }

                                    Intent it = new Intent(Intent.ACTION_VIEW);
                                    it.setDataAndNormalize(Uri.parse(linkUrl));
                                    if (it.resolveActivity(mContext.getPackageManager()) != null) {
                                        mContext.startActivity(it);
                                    } else {
                                        if (kmpdfFactory != null && kmpdfFactory.errorMessageCallback != null) {
                                            kmpdfFactory.errorMessageCallback.onError(KMPDFErrorMessageCallback.ErrorId.NO_BROWSE_APP);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void visitRemote(LinkInfoRemote li) {
                            }
                        });
                        ((PageView) pageView).mSelectedLinkIndex = -1;
                    } else {
                        ((KMPDFPageView) pageView).createMoveableLinkAnnotationView(link, true);
                    }
                } else if(!savingAnnot) {
                    // savingAnnot is true when the touch down just saved an annotation or a
                    // selection was cancelled, so such a tap does not also count as a tap on the
                    // document area.
                    onTapMainDocArea();
                }
            }
        }

        // The event is always passed on to the base view, whatever was handled above.
        return super.onSingleTapUp(e);
    }

    /**
     * Returns true when the default link action should run. The do-while(false) block serves as a
     * breakable block: a missing factory, link controller or click callback leaves the result
     * true, and a callback that returns true marks the click as handled, so the result becomes
     * false.
     */
    private boolean isResponseLinkClickAction(OnLinkInfoChangeListener.KMPDFLinkType type, String url) {
        boolean isResponse = true;

        do {
            if (kmpdfFactory == null) {
                break;
            }

            KMPDFLinkController linkController = (KMPDFLinkController) kmpdfFactory.getController(KMPDFFactory.ControllerType.LINK);
            if (linkController == null) {
                break;
            }

            if (linkController.getClickLinkCallback() != null) {
                boolean result = linkController.getClickLinkCallback().onClickLinkCallback(type, url);
                if (result) {
                    isResponse = false;
                } else {
                    isResponse = true;
                }
            }
        } while (false);
        return isResponse;
    }

    @Override
    public void recordLastJumpPageNum(int page) {
        super.recordLastJumpPageNum(page);
    }

    /**
     * Resets both the view's and the text selector's modes, removes the page's selection text, and
     * sets savingAnnot so the tap that ends the selection is not also taken as a document-area
     * tap.
     */
    public void cancelSelectView(KMPDFView pageView) {
        mTextMode = TextMode.TextViewing;
        if (pageView != null) {
            pageView.removeViewText();
        }
        TextSelectView.mCurrentMode = TextSelectView.SelectMode.Normal;
        savingAnnot = true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // A touch down during an active text selection cancels it. The long press that may follow
        // is then ignored, so it does not start a new selection straight away; any other touch
        // down allows long presses again.
        isLongClickable = true;
        if (TextSelectView.mCurrentMode != TextSelectView.SelectMode.Normal) {
            KMPDFView pageView = (KMPDFView) getDisplayedView();
            if (mTextMode == TextMode.TextSelecting) {
                cancelSelectView(pageView);
                isLongClickable = false;
            } else {
                isLongClickable = true;
            }
        }
        return super.onDown(e);
    }

    /**
     * Scroll events drive different work by mode: Viewing scrolls the pages, Selecting stretches
     * the text selection from the down point e1 to the current point e2, and any other mode
     * consumes the event so pages stay still while drawing or placing.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        KMPDFView pageView = (KMPDFView) getDisplayedView();

        switch (mMode) {
            case Viewing:
                if(!tapDisabled)
                    onDocMotion();
                onScrolling();
                return super.onScroll(e1, e2, distanceX, distanceY);

            case Selecting:
                if (pageView != null) {
                    pageView.selectText(e1.getX(), e1.getY(), e2.getX(), e2.getY());
                }
                return true;

            default:
                return true;
        }
    }

    /**
     * Called on finger up in Selecting mode; turns the current text selection into the markup
     * annotation matching the configured marker pen type. Without a factory, annot config or page
     * view, or for a pen type with no case here, nothing is created.
     */
    private void operateForSaveSelectingAnnot() {
        KMPDFView pageView = (KMPDFView) getDisplayedView();
        if (kmpdfFactory != null && kmpdfFactory.annotConfig != null && pageView != null) {
            switch (kmpdfFactory.annotConfig.markerPenType) {
                case HIGH_LIGHT:
                    pageView.markupSelection(Annotation.Type.HIGHLIGHT);
                    break;
                case UNDER_LINE:
                    pageView.markupSelection(Annotation.Type.UNDERLINE);
                    break;
                case STRIK_EOUT:
                    pageView.markupSelection(Annotation.Type.STRIKEOUT);
                    break;
                case SQUIGGLY:
                    pageView.markupSelection(Annotation.Type.SQUIGGLY);
                    break;
            }
        }
    }

    /**
     * Only Viewing mode lets a fling move the pages; every other mode consumes it.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        switch (mMode) {
            case Viewing:
                return super.onFling(e1, e2, velocityX, velocityY);

            default:
                return true;
        }
    }

    /**
     * Chooses, in Drawing mode, whether touch points erase ink or add a new ink stroke.
     */
    public boolean isEraseDraw = false;
    @Override
    public boolean onScaleBegin(ScaleGestureDetector d) {
        // Ignore taps and doc motion until the next touch down
        tapDisabled = true;
        return super.onScaleBegin(d);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Drawing mode feeds the raw touch points to the page view before the base class sees the
        // event: down starts an ink stroke or an erase, move extends it, and up ends only ink
        // strokes.
        if(mMode == Mode.Drawing) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if(!isEraseDraw){
                        touch_start(x, y);
                    }else {
                        erase_start(x,y);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if(isEraseDraw){
                        touch_erase(x, y);
                    }else {
                        touch_move(x, y);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if(!isEraseDraw){
                        touch_up();
                    }
                    break;
            }
        }

        // Lifting the finger in Selecting mode commits the dragged selection as a markup
        // annotation.
        if(mMode == Mode.Selecting) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    operateForSaveSelectingAnnot();
                    break;
            }
        }

        // On each touch down, pending annotation edits on the displayed page are saved first, and
        // savingAnnot keeps the result for onSingleTapUp.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            KMPDFPageView pageView = getDisplayedView() instanceof KMPDFPageView ? (KMPDFPageView) getDisplayedView() : null;
            if(pageView != null) {
                savingAnnot = pageView.saveAnnotation();
                if(pageView.mAnnotations != null && !Config.cropMode) {

                    // The touch is mapped into page coordinates for hit testing. For example, with
                    // mSourceScale 0.5, a page view width of 1080, mSize.x 1080 and its left at 0,
                    // the scale is 0.5 and a touch at x 300 maps to 600.
                    float scale = pageView.mSourceScale * pageView.getWidth() / pageView.mSize.x;
                    final float docRelX = (event.getX() - pageView.getLeft()) / scale;
                    final float docRelY = (event.getY() - pageView.getTop()) / scale;
                    boolean hit = false;
                    int i = 0;
                    // The first annotation whose area contains the point is taken, and i is left
                    // at its index.
                    for (i = 0; i < pageView.mAnnotations.length; i++) {
                        if (pageView.mAnnotations[i].contains(docRelX, docRelY)) {
                            hit = true;
                            break;
                        }
                    }

                    // A hit on highlight, underline, squiggly, strikeout or ink markup keeps the
                    // select box and bubble menu; a hit on any other annotation type, or no hit,
                    // closes both.
                    if (hit) {
                        if (pageView.mAnnotations[i].type == Annotation.Type.HIGHLIGHT ||
                                pageView.mAnnotations[i].type == Annotation.Type.UNDERLINE ||
                                pageView.mAnnotations[i].type == Annotation.Type.SQUIGGLY ||
                                pageView.mAnnotations[i].type == Annotation.Type.STRIKEOUT ||
                                pageView.mAnnotations[i].type == Annotation.Type.INK) {
                            // Fall through on purpose
                        } else {
                            pageView.setSelectBox(null);
                            pageView.closeBubbleMenu();
                        }
                    } else {
                        // A touch outside every annotation while a text selection box exists sets
                        // savingAnnot, so the tap that dismisses the box is not also a
                        // document-area tap.
                        if (pageView.mSelectView != null && pageView.mSelectView.mSelectTextBox != null) savingAnnot = true;
                        pageView.setSelectBox(null);
                        pageView.closeBubbleMenu();
                    }

                }
            }
        }

        // The masked action's bits all lie inside the raw action, so the AND equals the masked
        // action and this is true only for the first finger down. A second finger gives action
        // 0x105 and masked action 5, and 5 is not ACTION_DOWN, so a pinch cannot clear
        // tapDisabled.
        if((event.getAction() & event.getActionMasked()) == MotionEvent.ACTION_DOWN)
            tapDisabled = false;

        return super.onTouchEvent(event);
    }
    /**
     * Last point sent to the page view for the current stroke or erase; the move handlers measure
     * from it.
     */
    private float mX, mY;
    /**
     * Moves under 1 px on both axes are ignored and leave mX and mY unchanged, so tiny moves add
     * up until one passes the threshold.
     */
    private static final float TOUCH_TOLERANCE = 1;

    private void touch_start(float x, float y) {
        KMPDFView pageView = (KMPDFView)getDisplayedView();
        if(pageView != null)
            pageView.startDraw(x, y);

        mX = x;
        mY = y;
    }

    private void erase_start(float x, float y) {
        KMPDFView pageView = (KMPDFView)getDisplayedView();
        if(pageView != null)
            pageView.erase_start(x, y);

        mX = x;
        mY = y;
    }

    /**
     * Spacing in pixels between erase points on a long move.
     */
    private double gap = 30;
    /**
     * A long move is erased at points spaced gap apart, starting from the previous point. For
     * example, a move from (0,0) to (90,0) has length 90 and count 3, so points 0, 30 and 60 are
     * erased; 90 becomes the new start for the next move. A move shorter than 30 erases only at
     * the new point.
     */
    private void touch_erase(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            KMPDFView pageView = (KMPDFView)getDisplayedView();
            if(pageView != null){
                double length = Math.sqrt(dx * dx + dy * dy);
                int count = (int) (length / gap);
                if(count > 0) {
                    double addX = (x - mX) / count;
                    double addY = (y - mY) / count;

                    for (int i = 0; i < count; i++) {
                        pageView.eraseDraw((float) (mX + i * addX), (float) (mY + i * addY));
                    }
                }
                else
                    pageView.eraseDraw(x, y);
            }

            mX = x;
            mY = y;
        }
    }

    /**
     * Extends the ink stroke once the finger has moved at least TOUCH_TOLERANCE on either axis.
     */
    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            KMPDFView pageView = (KMPDFView)getDisplayedView();
            if(pageView != null)
                pageView.continueDraw(x, y);

            mX = x;
            mY = y;
        }
    }

    private void touch_up() {
    }

    /**
     * Search boxes are shown only on the page that matches the current search result and are
     * cleared on every other page. Each page also gets a change reporter, so a change on one page
     * makes every child redraw in full.
     */
    @Override
    protected void onChildSetup(int i, View v) {
        if (SearchTaskResult.get() != null
                && SearchTaskResult.get().pageNumber == i)
            ((KMPDFView) v).setSearchBoxes(SearchTaskResult.get().searchBoxes);
        else
            ((KMPDFView) v).setSearchBoxes(null);

        ((KMPDFView) v).setLinkHighlighting(mLinksEnabled);

        ((KMPDFView) v).setChangeReporter(new Runnable() {
            public void run() {
                applyToChildren(new ViewMapper() {
                    public void applyToView(View view) {
                        ((KMPDFPageView) view).update_for_entire();
                    }
                });
            }
        });
    }

    /**
     * Moving to a page other than the search result's page drops the result and sets the children
     * up again, so their search boxes are cleared.
     */
    @Override
    protected void onMoveToChild(int i) {

        if (SearchTaskResult.get() != null
                && SearchTaskResult.get().pageNumber != i) {

            SearchTaskResult.set(null);
            resetupChildren();
        }
        super.onMoveToChild(i);
    }

    /**
     * Leaving a page drops its annotation selection, so no selection stays active on a page that
     * is out of view.
     */
    @Override
    protected void onMoveOffChild(int i) {
        View v = getView(i);
        if (v != null) {
            ((KMPDFView) v).deselectAnnotation();
        }
    }

    /**
     * A page that has settled is rendered at high quality; onUnsettle removes that rendering while
     * it moves.
     */
    @Override
    protected void onSettle(View v) {
        ((KMPDFView) v).updateHq(false);
    }

    @Override
    protected void onUnsettle(View v) {
        ((KMPDFView) v).removeHq();
    }

    /**
     * Page views that are no longer in use release their resources.
     */
    @Override
    protected void onNotInUse(View v) {
        ((KMPDFView) v).releaseResources();
    }

    @Override
    protected void onScaleChild(View v, Float scale) {
        ((KMPDFView) v).setScale(scale);
    }

    /**
     * Starts text selection on long press in Viewing mode. Any select box and bubble menu are
     * closed first; selection then needs a press outside a note, a long press still allowed after
     * onDown, crop mode off, a PDF document or no document controller, and a point inside the
     * page's bounds. isLongClickable is reset at the end in every case.
     */
    @Override
    public void onLongPress(MotionEvent e) {
        if(mMode == Mode.Viewing) {
            KMPDFPageView pageView = getDisplayedView() instanceof KMPDFPageView ? (KMPDFPageView) getDisplayedView() : null;
            if(pageView == null)
                return;

            if(pageView != null) {
                pageView.setSelectBox(null);
                pageView.closeBubbleMenu();
            }

            float x = e.getX();
            float y = e.getY();

            KMPDFDocumentController documentController = (KMPDFDocumentController)kmpdfFactory.getController(KMPDFFactory.ControllerType.DOCUMENT);
            // Text selection is only offered for PDF documents
            if(!pageView.isClickNote(e) && isLongClickable && !Config.cropMode
                    && (documentController == null || documentController.isPDF())) {
                // The page's bounds relative to this view, the same space as the event
                // coordinates, so presses in the gap around the page start no selection.
                RectF rectF = new RectF(pageView.getLeft(), pageView.getTop(), pageView.getRight(), pageView.getBottom());
                if (rectF.contains(x, y)) {
                    pageView.selectViewText(x, y);
                }
            }
        }

        // Restore status flag
        isLongClickable = true;
    }

    /**
     * While text is being selected, this view never intercepts, so the page's selection views get
     * the whole gesture; otherwise any open magnifier is closed before normal interception.
     */
    @Override
    public boolean onInterceptTouchEvent(android.view.MotionEvent ev) {
        if(mTextMode == TextMode.TextSelecting)
            return false;

        KMPDFView pageView = (KMPDFView)getDisplayedView();
        if(pageView != null)
            pageView.closeMagnifier();

        return super.onInterceptTouchEvent(ev);
    }

    /**
     * A configuration change closes the select box and bubble menu, since their placement belongs
     * to the old layout.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        KMPDFPageView kmpdfPageView = getDisplayedView() instanceof KMPDFPageView ? (KMPDFPageView) getDisplayedView() : null;
        if(kmpdfPageView != null) {
            kmpdfPageView.setSelectBox(null);
            kmpdfPageView.closeBubbleMenu();
        }
        super.onConfigurationChanged(newConfig);
    }

    private TextToSpeech textToSpeech;
    /**
     * Engine setup is asynchronous: language, pitch, rate and the progress listener are set only
     * when onInit reports success. Progress callbacks are posted to the UI thread through the
     * context, which must therefore be an Activity.
     */
    public void enableTTS() {
        textToSpeech = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if(status == TextToSpeech.SUCCESS) {
                    textToSpeech.setLanguage(Locale.CHINA);
                    textToSpeech.setPitch(1.0f);
                    textToSpeech.setSpeechRate(1.5f);
                    textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override
                        public void onStart(String uniqueID) {
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    KMPDFPageView kmpdfPageView = (KMPDFPageView) getDisplayedView();
                                    // PRE_SENTENCE highlights by the page's sentence counter minus
                                    // one; the other modes take the index from the utterance ID.
                                    // For a page of three sentences the IDs are "0", "1" and
                                    // "page_end_2", and the last one is split on "_" to recover 2.
                                    if(ttsMode == TTSMode.PRE_SENTENCE)
                                        kmpdfPageView.highlightTTSText(kmpdfPageView.perSentenceIndex - 1);
                                    else if(ttsMode == TTSMode.PRE_PARAGRAPH)
                                        kmpdfPageView.highlightTTSText_PerParagraph(Integer.valueOf(uniqueID));
                                    else if(ttsMode == TTSMode.PRE_PAGE || ttsMode == TTSMode.CONTINUES) {
                                        if(!uniqueID.contains("page_end")) {
                                            kmpdfPageView.highlightTTSText(Integer.valueOf(uniqueID));
                                        }else {
                                            String[] tmp = uniqueID.split("_");
                                            kmpdfPageView.highlightTTSText(Integer.valueOf(tmp[tmp.length - 1]));
                                        }
                                    }
                                }
                            });
                        }

                        // Each finished utterance hides the TTS text view. In CONTINUES mode, the
                        // end of a page moves to the next page and reads it, until the last page.
                        @Override
                        public void onDone(String uniqueID) {
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    KMPDFPageView kmpdfPageView = (KMPDFPageView) getDisplayedView();
                                    kmpdfPageView.setTTSTextViewVisibility(GONE);
                                    if(uniqueID.contains("page_end") && ttsMode == TTSMode.CONTINUES &&
                                            kmpdfFactory != null && kmpdfFactory.core != null && mCurrent + 1 < kmpdfFactory.core.onCountPageSynchronized(false)) {
                                        setDisplayedViewIndex(mCurrent + 1);
                                        readContent_TTS(TTSMode.CONTINUES);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError(String s) {

                        }
                    });
                }
            }
        });
    }

    public enum TTSMode {
        PRE_SENTENCE, PRE_PARAGRAPH, PRE_PAGE, CONTINUES
    }
    private TTSMode ttsMode;
    /**
     * Any speech in progress is stopped first, because readByTTS queues new text only while the
     * engine is idle.
     */
    public void readContent_TTS(TTSMode mode) {
        if(textToSpeech != null && textToSpeech.isSpeaking())
            stopTTS();

        ttsMode = mode;
        if(getDisplayedView() == null) return;
        switch (mode) {
            case PRE_SENTENCE:
                readByTTS(((PageView)getDisplayedView()).getNextSentenceContent());
                break;

            case PRE_PARAGRAPH:
                readByTTS(((PageView)getDisplayedView()).getNextParagraphContent());
                break;

            case CONTINUES:
            case PRE_PAGE:
                readByTTS(((PageView)getDisplayedView()).getPerSentenceContent());
                break;
        }
    }

    public void stopTTS() {
        if(textToSpeech != null && textToSpeech.isSpeaking())
            textToSpeech.stop();
    }

    /**
     * Queues every item in order with QUEUE_ADD, and only while the engine is not speaking. IDs
     * are list indexes, and the last one gets a "page_end_" prefix in page modes so onDone can
     * detect the page end; below API 21 the call passes no utterance ID.
     */
    private void readByTTS(ArrayList<String> contents) {
        if(contents == null || contents.size() <= 0) {
            // In CONTINUES mode, a page with no text is skipped by moving straight on to the next
            // page, read once the layout has made its view. This ends at the last page.
            if(ttsMode == TTSMode.CONTINUES && kmpdfFactory != null && kmpdfFactory.core != null && mCurrent + 1 < kmpdfFactory.core.onCountPageSynchronized(false)) {
                setDisplayedViewIndex(mCurrent + 1);
                post(new Runnable() {
                    @Override
                    public void run() {
                        readContent_TTS(TTSMode.CONTINUES);
                    }
                });
            }
            return;
        }

        String uniqueID = "";
        if(textToSpeech != null && !textToSpeech.isSpeaking()) {
            int currentApiVersion = android.os.Build.VERSION.SDK_INT;
            for(int i = 0; i < contents.size(); i++) {
                uniqueID = String.valueOf(i);
                if(i == contents.size() - 1 && (ttsMode == TTSMode.CONTINUES || ttsMode == TTSMode.PRE_PAGE))
                    uniqueID = "page_end_" + uniqueID;

                if (currentApiVersion >= 21) {
                    textToSpeech.speak(contents.get(i), TextToSpeech.QUEUE_ADD, null, uniqueID);
                } else {
                    textToSpeech.speak(contents.get(i), TextToSpeech.QUEUE_ADD, null);
                }
            }
        }
    }

    /**
     * Speaks one piece of text under the ID "sentence"; null or empty text is ignored, and nothing
     * is queued while speech is already playing.
     */
    public void readByTTS(String content) {
        if(content == null || "".equals(content))
            return;

        String uniqueID = "sentence";
        if(textToSpeech != null && !textToSpeech.isSpeaking()) {
            int currentApiVersion = android.os.Build.VERSION.SDK_INT;
            if(currentApiVersion >= 21) {
                textToSpeech.speak(content, TextToSpeech.QUEUE_ADD, null, uniqueID);
            } else {
                textToSpeech.speak(content, TextToSpeech.QUEUE_ADD, null);
            }
        }
    }

    /**
     * The engine is stopped and shut down when the view leaves the window, so it holds no
     * resources after the view is gone.
     */
    @Override
    protected void onDetachedFromWindow() {
        if(textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        super.onDetachedFromWindow();
    }
}
