/*
 * Exercises KMPDFInkController by dragging strokes over the displayed page with PageTouch and
 * reading back the ink annotation PDFBox finds in the saved file. Strokes drawn in the reader's
 * Drawing mode stay pending until saveDrawInk writes all of them as one annotation, and
 * stopDrawInk saves and returns to Viewing. Undo, redo, clear and erase act on the pending
 * strokes; the selection tests save a stroke first and then tap it.
 */
package com.briribex.kmpdfkit.manager.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.briribex.kmpdfkit.PageTouch;
import com.briribex.kmpdfkit.ReaderFixture;
import com.briribex.kmpdfkit.TestPdfs;
import com.briribex.kmpdfkit.annotation.Annotation;
import com.briribex.kmpdfkit.contextmenu.KMPDFMenuItem;
import com.briribex.kmpdfkit.manager.KMPDFFactory;
import com.briribex.kmpdfkit.manager.listener.KMPDFAddAnnotCallback;
import com.briribex.kmpdfkit.pdfcommon.KMPDFPageView;
import com.briribex.kmpdfkit.pdfcommon.KMPDFReaderView;
import com.briribex.kmpdfkit.rsa.PermissionConfig;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationInk;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InkControllerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ReaderFixture f;
    private PageTouch touch;
    private KMPDFInkController ink;
    private KMPDFDocumentController doc;

    @Before
    public void setUp() throws Exception {
        PermissionConfig.init(PermissionConfig.Enterprise);
        f = new ReaderFixture(TestPdfs.make(tmp.getRoot(), "a.pdf", new String[]{"Hello"}), null);
        touch = new PageTouch(f);
        ink = f.controller(KMPDFFactory.ControllerType.INK);
        doc = f.controller(KMPDFFactory.ControllerType.DOCUMENT);
    }

    /**
     * The factory hands the reader view out under a wider type; the tests need its mode and
     * isAllowScale fields.
     */
    private KMPDFReaderView reader() {
        return (KMPDFReaderView) f.factory.getReaderView();
    }

    /** Strokes A (y 100) and B (y 300) drawn in Drawing mode. */
    private void drawTwo() throws Exception {
        // drag takes x, y pairs in top-down page points; stroke A dips to y 120 at its middle
        // point, B is flat at y 300.
        assertTrue(ink.startDrawInk());
        touch.drag(100, 100, 150, 120, 200, 100);
        touch.drag(100, 300, 150, 300, 200, 300);
    }

    private List<PDAnnotationInk> saved() throws Exception {
        return f.saved(PDAnnotationInk.class);
    }

    /** Draws A, saves it and selects it with a tap. */
    private void selectSavedStroke() throws Exception {
        assertTrue(ink.startDrawInk());
        touch.drag(100, 100, 200, 100);
        assertTrue(ink.stopDrawInk());
        ReaderFixture.settle();
        touch.tap(150, 100);
    }

    @Test
    public void strokesDrawnByTouchAreSavedAsOneInkWhereDrawn() throws Exception {
        drawTwo();
        assertEquals(KMPDFReaderView.Mode.Drawing, reader().mMode);
        assertTrue(ink.saveDrawInk());
        List<PDAnnotationInk> inks = saved();
        assertEquals(1, inks.size());
        float[][] paths = inks.get(0).getInkList();
        assertEquals(2, paths.length);
        // Saved points are in PDF space with y up on the 792-point page: 792 - 100 = 692 and 792 -
        // 120 = 672.
        assertArrayEquals(new float[]{100, 692, 150, 672, 200, 692}, paths[0], 0.5f);
        // Stroke B at top-down y 300 is saved at 792 - 300 = 492.
        assertArrayEquals(new float[]{100, 492, 150, 492, 200, 492}, paths[1], 0.5f);
    }

    @Test
    public void stopDrawInkSavesAndReturnsToViewing() throws Exception {
        drawTwo();
        assertTrue(ink.stopDrawInk());
        assertEquals(KMPDFReaderView.Mode.Viewing, reader().mMode);
        // Back in Viewing, scaling the page is allowed again.
        assertTrue(reader().isAllowScale);
        assertEquals(1, saved().size());
    }

    @Test
    public void setInkAttributeStylesTheSavedInk() throws Exception {
        // Alpha 128 is saved as opacity 128 / 255, about 0.5; the width is in screen pixels and
        // saved in points by 612 / page view width, so 20 pixels on a 1224-pixel view would be 10
        // points.
        assertTrue(ink.setInkAttribute(Color.BLUE, 128, 20));
        drawTwo();
        assertTrue(ink.saveDrawInk());
        PDAnnotationInk a = saved().get(0);
        assertArrayEquals(new float[]{0, 0, 1}, a.getColor().getComponents(), 0.01f);
        assertEquals(128 / 255f, a.getConstantOpacity(), 0.01f);
        assertEquals(20 * 612f / f.pageView().getWidth(), a.getBorderStyle().getWidth(), 0.5f);
    }

    @Test
    public void cancelDrawUndoesTheLastStrokeAndRecoverDrawRedoesIt() throws Exception {
        drawTwo();
        // Two undos remove B and then A; one redo brings back the last undone stroke, A, which is
        // why the saved path lies at 692.
        assertTrue(ink.cancelDraw());
        assertTrue(ink.cancelDraw());
        assertTrue(ink.recoverDraw());
        assertTrue(ink.saveDrawInk());
        float[][] paths = saved().get(0).getInkList();
        assertEquals(1, paths.length);
        assertEquals(692, paths[0][1], 0.5f);
    }

    @Test
    public void recoverDrawCannotBringBackAStrokeAfterSaving() throws Exception {
        drawTwo();
        assertTrue(ink.cancelDraw());
        assertTrue(ink.saveDrawInk());
        // After a save, redo still returns true but restores nothing: no drawing is pending and
        // the saved ink keeps its one path.
        assertTrue(ink.recoverDraw());
        assertNull(f.pageView().mDrawing);
        assertEquals(1, saved().get(0).getInkList().length);
    }

    @Test
    public void cleanDrawDropsEveryStrokeAndTheRedoStack() throws Exception {
        drawTwo();
        assertTrue(ink.cancelDraw());
        // Clearing drops the strokes and the redo stack, so the redo brings nothing back and the
        // save writes no annotation and leaves no change.
        assertTrue(ink.cleanDraw());
        assertTrue(ink.recoverDraw());
        assertTrue(ink.saveDrawInk());
        assertFalse(doc.hasChanges());
        assertEquals(0, saved().size());
    }

    @Test
    public void eraseDrawRemovesTheStrokeUnderTheFinger() throws Exception {
        // Before any stroke there is nothing to erase.
        assertTrue(ink.startDrawInk());
        // With no stroke yet, erase mode still starts, and the drag below neither erases nor adds
        // a stroke, as the final single path shows.
        assertTrue(ink.eraseDraw());
        touch.drag(150, 290, 150, 300);
        drawTwo();
        assertTrue(ink.eraseDraw());
        // The drag crosses stroke B at top-down y 300 and removes it, leaving A at 692.
        touch.drag(150, 290, 150, 300);
        assertTrue(ink.saveDrawInk());
        float[][] paths = saved().get(0).getInkList();
        assertEquals(1, paths.length);
        assertEquals(692, paths[0][1], 0.5f);
    }

    @Test
    public void documentCancelDrawDropsTheStrokes() throws Exception {
        drawTwo();
        // The document controller's cancelDraw also drops the pending strokes; the ink save that
        // follows returns true and writes nothing.
        assertTrue(doc.cancelDraw());
        assertTrue(ink.saveDrawInk());
        assertEquals(0, saved().size());
    }

    @Test
    public void modifySelectedInkAnnotRestylesTheTappedInk() throws Exception {
        final List<String> results = new ArrayList<String>();
        // Records each save report; selectSavedStroke and the restyle together give two INK
        // reports, both successful.
        f.factory.kmpdfAddAnnotCallback = new KMPDFAddAnnotCallback() {
            public void onSaveAnnotFinished(Annotation.Type annotType, boolean result, String message) {
                results.add(annotType + " " + result);
            }

            public void onAttachAnnotWidgetFinished(Annotation.Type annot) {
            }
        };
        selectSavedStroke();
        assertTrue(ink.modifySelectedInkAnnot(Color.GREEN, 255, 10));
        assertEquals("[INK true, INK true]", results.toString());
        PDAnnotationInk a = saved().get(0);
        assertArrayEquals(new float[]{0, 1, 0}, a.getColor().getComponents(), 0.01f);
        // The new width of 10 screen pixels is saved in points, scaled by 612 / page view width as
        // in the attribute test.
        assertEquals(10 * 612f / f.pageView().getWidth(), a.getBorderStyle().getWidth(), 0.5f);
    }

    @Test
    public void deleteInkAnnotViewDeletesTheTappedInk() throws Exception {
        selectSavedStroke();
        assertTrue(ink.deleteInkAnnotView());
        assertEquals(0, saved().size());
    }

    @Test
    public void setAnnotMenuItemGivesTheMenuOfATappedInk() throws Exception {
        List<String> clicked = new ArrayList<String>();
        // The item records the type of each click; the menu appears on selecting the ink, its
        // first entry reports INK, and a second tap shows it again.
        assertTrue(ink.setAnnotMenuItem(PageTouch.menuItem(clicked)));
        selectSavedStroke();
        KMPDFPageView pv = f.pageView();
        assertTrue(pv.inkContextMenu.isShowing());
        PageTouch.tapFirst(pv.inkContextMenu);
        assertEquals("INK", clicked.get(0));
        touch.tap(150, 100);
        assertTrue(pv.inkContextMenu.isShowing());
        assertTrue(ink.setAnnotMenuItem(new KMPDFMenuItem()));
        // Setting a new, empty item drops the built menu, leaving inkContextMenu null.
        assertNull(pv.inkContextMenu);
    }

    @Test
    public void inkIsRefusedWithoutTheFreehandLicence() throws Exception {
        // Without the freehand licence drawing never starts: the mode stays Viewing, a drag makes
        // no drawing and the save returns false.
        PermissionConfig.allowsAddFreehand = false;
        assertFalse(ink.startDrawInk());
        assertEquals(KMPDFReaderView.Mode.Viewing, reader().mMode);
        touch.drag(100, 100, 200, 100);
        assertFalse(ink.saveDrawInk());
        assertNull(f.pageView().mDrawing);
    }
}
