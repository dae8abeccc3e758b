/*
 * Drives KMPDFFreeTextController through the displayed page: PageTouch taps open a
 * KMPDFFreeTextEditView, kept as the page view's movedFreeText, text goes into its EditText, and
 * the saved PDF is read back with PDFBox to check contents, default appearance, place and
 * rendering. View pixels are turned into PDF points by dividing by touch.scale(). The helpers run
 * in a fixed order, open, type, save, reread, with ReaderFixture.settle between steps so layout
 * and queued work finish first.
 */
package com.briribex.kmpdfkit.manager.controller;

import static com.briribex.kmpdfkit.PageTouch.frame;
import static com.briribex.kmpdfkit.PageTouch.place;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.briribex.kmpdfkit.PageTouch;
import com.briribex.kmpdfkit.ReaderFixture;
import com.briribex.kmpdfkit.TestPdfs;
import com.briribex.kmpdfkit.annotation.freeText.view.KMPDFFreeTextEditView;
import com.briribex.kmpdfkit.contextmenu.KMPDFMenuItem;
import com.briribex.kmpdfkit.globaldata.KMPDFAnnotEditMode;
import com.briribex.kmpdfkit.manager.KMPDFFactory;
import com.briribex.kmpdfkit.manager.listener.KMPDFContextMenuCallback;
import com.briribex.kmpdfkit.rsa.PermissionConfig;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFreeText;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class FreeTextControllerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File pdf;
    private ReaderFixture f;
    private PageTouch touch;
    private KMPDFFreeTextController ft;

    @Before
    public void setUp() throws Exception {
        PermissionConfig.init(PermissionConfig.Enterprise);
        pdf = TestPdfs.make(tmp.getRoot(), "a.pdf", new String[]{"Hello"});
        f = new ReaderFixture(pdf, null);
        touch = new PageTouch(f);
        ft = f.controller(KMPDFFactory.ControllerType.FREETEXT);
    }

    /**
     * The page view's open free-text box, or null once it is deleted.
     */
    private KMPDFFreeTextEditView box() {
        return f.pageView().movedFreeText;
    }

    /** Types into the open box once it is laid out. */
    private void type(String text) throws InterruptedException {
        // Settles before so the box the tap opened is laid out and its EditText exists, and after
        // so the new text reaches the box's layout.
        ReaderFixture.settle();
        box().mEditText.setText(text);
        ReaderFixture.settle();
    }

    private List<PDAnnotationFreeText> saved() throws Exception {
        return f.saved(PDAnnotationFreeText.class);
    }

    private KMPDFAnnotEditMode.Mode mode() {
        return f.factory.kmpdfAnnotEditMode.getPDFAnnotEditMode();
    }

    @Test
    public void typedTextIsSavedAtTheTapInTheChosenStyleAndShown() throws Exception {
        // The expected appearance shows the flags' meaning: here the second flag gives
        // Times-Italic, and in the restyle test the first gives Courier-Bold.
        assertTrue(ft.setFreeTextAttribute(false, true, "Times", Color.BLUE, 255, 12));
        assertTrue(ft.startDrawFreeText());
        touch.tap(100, 200);
        type("Hello");
        PointF lowerLeft = box().getCurrentXY();
        assertTrue(ft.saveDrawFreeText());
        List<PDAnnotationFreeText> list = saved();
        assertEquals(1, list.size());
        assertEquals("Hello", list.get(0).getContents());
        // The size is given in screen pixels and saved in points, so Tf carries 12 / scale; at a
        // scale of 2 it would be 6.0.
        assertEquals(String.format(Locale.ROOT, "/Times-Italic %s Tf 0.0 0.0 1.0 rg", 12 / touch.scale()), list.get(0).getDefaultAppearance());
        // The box's text starts at the tap; the annotation's lower-left is the text's.
        float[] p = place(list.get(0));
        assertEquals(100, p[0], 1);
        // The box's own text origin, in view pixels, lines up with the tapped x of 100 points.
        assertEquals(100, lowerLeft.x / touch.scale(), 1);
        assertEquals(lowerLeft.y / touch.scale(), p[2], 1);
        // renderImage at the default 72 dpi makes one pixel one point, so the place values index
        // the image directly; counting pure blue pixels in a 30-point strip over the box's height
        // checks the text was drawn in the chosen colour.
        BufferedImage img = new PDFRenderer(Loader.loadPDF(pdf)).renderImage(0);
        int blue = 0;
        for (int x = 100; x < 130; x++)
            for (int y = (int) p[1]; y < p[2]; y++)
                if ((img.getRGB(x, y) & 0xffffff) == 0x0000ff) blue++;
        assertTrue(blue > 10);
    }

    /**
     * Native graphics mode measures text as on a device, which the wrapping checked here needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void createFreetextOpensABoxThatStopSavesAsTheLinesItShows() throws Exception {
        assertTrue(ft.setFreeTextAttribute(false, false, "Times", Color.BLACK, 255, 12));
        // createFreetext takes view pixels, so the page point (300, 400) is converted first.
        PointF at = touch.px(300, 400);
        assertTrue(ft.createFreetext(at.x, at.y));
        // No tap is needed: the call opens the box straight in modify mode and in EDIT mode.
        assertEquals(KMPDFAnnotEditMode.Mode.FREETEXT_MODIFY, mode());
        assertEquals(KMPDFFreeTextEditView.Mode.EDIT, box().getMode());
        String text = "A note long enough to wrap in its box, which is saved as the lines the box shows on screen";
        type(text);
        assertTrue(ft.stopDrawFreeText());
        assertEquals(KMPDFAnnotEditMode.Mode.NULL, mode());
        List<PDAnnotationFreeText> list = saved();
        // The saved text holds line breaks where the box wrapped, and dropping them gives back the
        // typed text, so wrapping adds breaks but loses no characters.
        assertTrue(list.get(0).getContents().contains("\n"));
        assertEquals(text, list.get(0).getContents().replace("\n", ""));
        assertEquals(300, place(list.get(0))[0], 1);
        // The wrapped box stays inside the 612-point width of the Letter page.
        assertTrue(list.get(0).getRectangle().getUpperRightX() < 612);
    }

    @Test
    public void blankTextIsNotSaved() throws Exception {
        assertTrue(ft.startDrawFreeText());
        touch.tap(100, 200);
        // Whitespace-only text: the save call still returns true, but no annotation is written.
        type("  ");
        assertTrue(ft.saveDrawFreeText());
        assertEquals(0, saved().size());
    }

    /** Saves "Hello" at (100, 200), leaves create mode and taps it open again. */
    private KMPDFFreeTextEditView openSaved() throws Exception {
        // stopDrawFreeText saves and leaves create mode, so the later tap, 5 points inside the
        // saved box, opens the existing text in modify mode at index 0.
        ft.startDrawFreeText();
        touch.tap(100, 200);
        type("Hello");
        ft.stopDrawFreeText();
        float[] p = place(saved().get(0));
        touch.tap(p[0] + 5, p[1] + 5);
        assertEquals(KMPDFAnnotEditMode.Mode.FREETEXT_MODIFY, mode());
        assertEquals("Hello", box().getText());
        assertEquals(0, box().getModifyIndex());
        return box();
    }

    @Test
    public void tappingSavedTextOpensItToEditRestyleAndMove() throws Exception {
        KMPDFFreeTextEditView v = openSaved();
        // Mode 1 puts the box in EDIT and mode 0 in SHOW, the mode in which the drag below moves
        // the box.
        assertTrue(ft.setCurrentFreeTextViewEditMode(1));
        assertEquals(KMPDFFreeTextEditView.Mode.EDIT, v.getMode());
        assertTrue(ft.setFreeTextAttribute(true, false, "Courier", Color.RED, 255, 12));
        type("Changed");
        assertTrue(ft.setCurrentFreeTextViewEditMode(0));
        assertEquals(KMPDFFreeTextEditView.Mode.SHOW, v.getMode());
        // The drag of 50 shows up as a left edge moved from 100 to 150 points; frame lays the view
        // out before saving.
        touch.dragView(v, 50);
        frame(v);
        assertTrue(ft.saveDrawFreeText());
        List<PDAnnotationFreeText> list = saved();
        assertEquals(1, list.size());
        assertEquals(150, place(list.get(0))[0], 1);
        assertEquals("Changed", list.get(0).getContents());
        assertTrue(list.get(0).getDefaultAppearance().startsWith("/Courier-Bold "));
        // Colours are written as RGB fractions, so red becomes 1.0 0.0 0.0 rg.
        assertTrue(list.get(0).getDefaultAppearance().endsWith(" 1.0 0.0 0.0 rg"));
    }

    @Test
    public void restylingAnOpenBoxGrowsItOnceAndTakesTheAlphaBack() throws Exception {
        KMPDFFreeTextEditView v = openSaved();
        // Alpha 100 then 255 with a size jump to 40: two more layout passes leave the height
        // unchanged and the text colour is opaque again.
        assertTrue(ft.setFreeTextAttribute(false, false, "Helvetica", Color.RED, 100, 12));
        assertTrue(ft.setFreeTextAttribute(false, false, "Helvetica", Color.RED, 255, 40));
        ReaderFixture.settle();
        float height = v.getCurrentHeight();
        for (int i = 0; i < 2; i++) {
            v.requestLayout();
            ReaderFixture.settle();
        }
        assertEquals(height, v.getCurrentHeight(), 0.5f);
        assertEquals(255, Color.alpha(v.mEditText.getCurrentTextColor()));
    }

    @Test
    public void aCornerDragKeepsTypedLineBreaks() throws Exception {
        ft.startDrawFreeText();
        touch.tap(100, 200);
        type("Hello\nWorld");
        ft.stopDrawFreeText();
        String typed = saved().get(0).getContents();
        assertTrue(typed.contains("\n"));
        float[] p = place(saved().get(0));
        touch.tap(p[0] + 5, p[1] + 5);
        KMPDFFreeTextEditView v = box();
        // A point half of TOUCHBOUNDS inside the bottom-right corner lands on the corner handle;
        // the move 30 pixels right resizes the box.
        float x = v.getWidth() - KMPDFFreeTextEditView.TOUCHBOUNDS / 2, y = v.getHeight() - KMPDFFreeTextEditView.TOUCHBOUNDS / 2;
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + 30, y, 0));
        ReaderFixture.settle();
        frame(v);
        v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x + 30, y, 0));
        frame(v);
        assertTrue(ft.saveDrawFreeText());
        // The resize rewraps the box, yet the saved text keeps exactly the typed break.
        assertEquals(typed, saved().get(0).getContents());
    }

    @Test
    public void gotoPageSavesTheTextLeftOpenOnThePageBeingLeft() throws Exception {
        // Replaces setUp's fixture with a two-page file so there is a page to go to.
        pdf = TestPdfs.make(tmp.getRoot(), "two.pdf", new String[]{"One"}, new String[]{"Two"});
        f = new ReaderFixture(pdf, null);
        touch = new PageTouch(f);
        ft = f.controller(KMPDFFactory.ControllerType.FREETEXT);
        ft.startDrawFreeText();
        touch.tap(100, 200);
        type("Left open");
        // Leaving the page with the box still open saves its text to the first page, which saved
        // reads.
        assertTrue(((KMPDFDocumentController) f.controller(KMPDFFactory.ControllerType.DOCUMENT)).gotoPage(1));
        ReaderFixture.settle();
        assertEquals("Left open", saved().get(0).getContents());
    }

    @Test
    public void deleteRemovesTheOpenedText() throws Exception {
        openSaved();
        // Deleting removes the box, clears the edit mode and takes the annotation out of the saved
        // file.
        assertTrue(ft.deleteFreeTextAnnotView());
        assertNull(box());
        assertEquals(KMPDFAnnotEditMode.Mode.NULL, mode());
        assertEquals(0, saved().size());
    }

    @Test
    public void copiedTextIsPastedAtTheLongPress() throws Exception {
        openSaved();
        // Copies the open text, then closes the box by saving, so the paste at the long press
        // makes a second annotation.
        assertTrue(ft.copyFreeTextContent());
        ft.saveDrawFreeText();
        touch.longPress(300, 500);
        assertTrue(((KMPDFLongPressCreateAnnotController) f.controller(KMPDFFactory.ControllerType.LONGCLICK)).longPress_Paste());
        ReaderFixture.settle();
        KMPDFFreeTextEditView v = frame(box());
        // The pasted box is placed so that its top plus TOUCHBOUNDS and GAP sits at the pressed y
        // of 500 points in pixels, within 2 pixels.
        assertEquals(500 * touch.scale(), v.getTop() + KMPDFFreeTextEditView.TOUCHBOUNDS + KMPDFFreeTextEditView.GAP, 2);
        PointF lowerLeft = v.getCurrentXY();
        assertTrue(ft.saveDrawFreeText());
        List<PDAnnotationFreeText> list = saved();
        assertEquals(2, list.size());
        assertEquals("Hello", list.get(1).getContents());
        // The copy keeps the original's font, size and colour.
        assertEquals(list.get(0).getDefaultAppearance(), list.get(1).getDefaultAppearance());
        assertEquals(300, place(list.get(1))[0], 2);
        assertEquals(lowerLeft.y / touch.scale(), place(list.get(1))[2], 1);
    }

    @Test
    public void anOpenedBoxShowsTheHostMenu() throws Exception {
        // hostMenus collects the views the host is asked to show a Freetext menu for; with an
        // empty menu item set, the first such view is the box openSaved opens.
        List<View> shown = touch.hostMenus(KMPDFContextMenuCallback.ContextMenuType.Freetext);
        assertTrue(ft.setAnnotMenuItem(new KMPDFMenuItem()));
        assertSame(openSaved(), shown.get(0));
    }

    @Test
    public void withoutTheLicenceNothingStarts() throws Exception {
        // Cleared after setUp; every call refuses, the Times choice never reaches annotConfig,
        // which still holds Courier, and no edit mode starts.
        PermissionConfig.allowsAddFreeText = false;
        assertFalse(ft.setFreeTextAttribute(true, true, "Times", Color.RED, 255, 30));
        assertFalse(ft.startDrawFreeText());
        assertFalse(ft.createFreetext(100, 100));
        assertEquals("Courier", f.factory.annotConfig.typeface_freeText);
        assertEquals(KMPDFAnnotEditMode.Mode.NULL, mode());
    }
}
