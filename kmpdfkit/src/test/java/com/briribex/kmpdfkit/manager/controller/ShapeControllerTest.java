/*
 * Drives KMPDFShapeAnnotController through a Robolectric reader fixture, then reloads the saved
 * PDF with PDFBox to check what each gesture wrote. Each test sets a style or type, simulates
 * drags and taps with PageTouch, and checks the subtype, rectangle, line ends, colours, opacity,
 * border width and note. Touch coordinates are page units from the top-left, so PDF y is 792 minus
 * the touch y: a drag from y 100 to 200 saves a rectangle from y 592 to 692. A drawn shape stays
 * open until a later drag, another start, saveDrawShape or stopDrawShape commits it.
 */
package com.briribex.kmpdfkit.manager.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.briribex.kmpdfkit.PageTouch;
import com.briribex.kmpdfkit.ReaderFixture;
import com.briribex.kmpdfkit.TestPdfs;
import com.briribex.kmpdfkit.annotation.shape.view.KMPDFLineAnnotView;
import com.briribex.kmpdfkit.contextmenu.KMPDFMenuItem;
import com.briribex.kmpdfkit.globaldata.AnnotConfig.ShapeAnnotationType;
import com.briribex.kmpdfkit.globaldata.KMPDFAnnotEditMode;
import com.briribex.kmpdfkit.manager.KMPDFFactory;
import com.briribex.kmpdfkit.pdfcommon.KMPDFPageView;
import com.briribex.kmpdfkit.rsa.PermissionConfig;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLine;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquareCircle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShapeControllerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ReaderFixture f;
    private PageTouch touch;
    private KMPDFShapeAnnotController shape;
    /**
     * View pixels per page unit, taking the page as 612 units wide. Stroke widths are given in
     * pixels and saved divided by s, so width 10 reads back as 10 / s.
     */
    private float s;

    @Before
    public void setUp() throws Exception {
        // Starts each test from the Enterprise permission set so shape drawing is allowed. The
        // licence test clears its flag only after this has run.
        PermissionConfig.init(PermissionConfig.Enterprise);
        f = new ReaderFixture(TestPdfs.make(tmp.getRoot(), "a.pdf", new String[]{"Hello"}), null);
        touch = new PageTouch(f);
        shape = f.controller(KMPDFFactory.ControllerType.SHAPE);
        s = f.pageView().getWidth() / 612f;
    }

    private List<PDAnnotation> saved() throws Exception {
        return f.saved(PDAnnotation.class);
    }

    /**
     * Compares lower-left x, lower-left y, upper-right x and upper-right y with a one-unit
     * tolerance, which leaves room for rounding through s.
     */
    private static void assertRect(float[] expected, PDAnnotation a) {
        assertArrayEquals(expected, new float[]{a.getRectangle().getLowerLeftX(), a.getRectangle().getLowerLeftY(),
                a.getRectangle().getUpperRightX(), a.getRectangle().getUpperRightY()}, 1f);
    }

    @Test
    public void squareDrawnByADragIsSavedWhereDrawnWithItsStyle() throws Exception {
        assertTrue(shape.setShapeAttribute(ShapeAnnotationType.SQUARE, Color.BLUE, 128, 10, Color.RED, 80, "note"));
        assertTrue(shape.startDrawShape(ShapeAnnotationType.SQUARE));
        // The drag passes through (150,150), but only its ends (100,100) and (250,200) bound the
        // square, which saves as 100,592 to 250,692.
        touch.drag(100, 100, 150, 150, 250, 200);
        // the next shape's style is not the open square's
        assertTrue(shape.setShapeAttribute(ShapeAnnotationType.CIRCLE, Color.GREEN, 255, 2, Color.GREEN, 255, "circle"));
        assertTrue(shape.saveDrawShape());
        List<PDAnnotation> annots = saved();
        assertEquals(1, annots.size());
        PDAnnotationSquareCircle a = (PDAnnotationSquareCircle) annots.get(0);
        assertEquals("Square", a.getSubtype());
        assertRect(new float[]{100, 592, 250, 692}, a);
        assertArrayEquals(new float[]{0, 0, 1}, a.getColor().getComponents(), 0.01f);
        assertArrayEquals(new float[]{1, 0, 0}, a.getInteriorColor().getComponents(), 0.01f);
        assertEquals(128 / 255f, a.getConstantOpacity(), 0.01f);
        assertEquals(10 / s, a.getBorderStyle().getWidth(), 0.1f);
        assertEquals("note", a.getContents());
        // Renders at PDFBox's default 72 dpi, so pixel (175,150) is the square's centre in page
        // units.
        int fill = new PDFRenderer(Loader.loadPDF(f.pdf)).renderImage(0).getRGB(175, 150);
        // Red fill at alpha 80 over white leaves green at 255 × (1 − 80/255) = 175.
        assertEquals(255 - 80, (fill >> 8) & 0xff, 3);
    }

    @Test
    public void circleLineAndArrowAreDrawnByADrag() throws Exception {
        assertTrue(shape.setShapeAttribute(ShapeAnnotationType.CIRCLE, Color.BLUE, 255, 4, Color.RED, 0, "n"));
        for (ShapeAnnotationType type : new ShapeAnnotationType[]{ShapeAnnotationType.CIRCLE, ShapeAnnotationType.LINE, ShapeAnnotationType.ARROW}) {
            assertTrue(shape.startDrawShape(type));
            // The expected rectangles put the circle at y 250, the line at 400 and the arrow at
            // 550, i.e. ordinals 1, 2 and 3, so no shape overlaps another.
            int y = 100 + type.ordinal() * 150;
            touch.drag(100, y, 250, y + 100);
        }
        // Later starts and this stop commit all three shapes; stopping also returns edit mode to
        // NULL.
        assertTrue(shape.stopDrawShape());
        assertEquals(KMPDFAnnotEditMode.Mode.NULL, f.factory.kmpdfAnnotEditMode.getPDFAnnotEditMode());
        List<PDAnnotation> annots = saved();
        assertEquals(3, annots.size());
        for (PDAnnotation a : annots) {
            assertArrayEquals(new float[]{0, 0, 1}, a.getColor().getComponents(), 0.01f);
            // The tolerance is wider here because the line and arrow strokes round differently
            // from the circle's.
            assertEquals(4 / s, ((PDAnnotationMarkup) a).getBorderStyle().getWidth(), 0.6f);
            assertEquals("n", a.getContents());
        }
        assertEquals("Circle", annots.get(0).getSubtype());
        assertRect(new float[]{100, 442, 250, 542}, annots.get(0));
        // A fill alpha of 0 saves no interior colour at all.
        assertNull(((PDAnnotationSquareCircle) annots.get(0)).getInteriorColor());
        PDAnnotationLine line = (PDAnnotationLine) annots.get(1), arrow = (PDAnnotationLine) annots.get(2);
        // A line keeps its drag direction: touch (100,400) to (250,500) becomes 100,392 to
        // 250,292.
        assertArrayEquals(new float[]{100, 392, 250, 292}, line.getLine(), 1f);
        assertEquals(PDAnnotationLine.LE_NONE, line.getEndPointEndingStyle());
        assertArrayEquals(new float[]{100, 242, 250, 142}, arrow.getLine(), 1f);
        assertEquals(PDAnnotationLine.LE_OPEN_ARROW, arrow.getEndPointEndingStyle());
        assertEquals(PDAnnotationLine.LE_NONE, arrow.getStartPointEndingStyle());
        // The line's rectangle is padded by half the stroke width, and the arrow's by five widths
        // to hold its head.
        float w = arrow.getBorderStyle().getWidth();
        assertRect(new float[]{100 - w / 2, 292 - w / 2, 250 + w / 2, 392 + w / 2}, line);
        assertRect(new float[]{100 - 5 * w, 142 - 5 * w, 250 + 5 * w, 242 + 5 * w}, arrow);
    }

    @Test
    public void setShapeTypeChangesWhatTheNextDragDraws() throws Exception {
        assertTrue(shape.startDrawShape(ShapeAnnotationType.SQUARE));
        // Changing the type after startDrawShape but before the drag decides which subtype is
        // drawn.
        assertTrue(shape.setShapeType(ShapeAnnotationType.CIRCLE));
        touch.drag(100, 100, 250, 200);
        assertTrue(shape.saveDrawShape());
        assertEquals("Circle", saved().get(0).getSubtype());
    }

    @Test
    public void aNewDragSavesTheShapeDrawnBefore() throws Exception {
        assertTrue(shape.startDrawShape(ShapeAnnotationType.SQUARE));
        touch.drag(100, 100, 250, 200);
        // The second drag commits the first square and opens a new one, which only saveDrawShape
        // writes.
        touch.drag(100, 400, 250, 500);
        assertEquals(1, saved().size());
        assertTrue(shape.saveDrawShape());
        assertEquals(2, saved().size());
    }

    @Test
    public void setShapeAnnotNoteWritesTheNoteOfTheOpenShapeNotAnArrowsNote() throws Exception {
        assertTrue(shape.startDrawShape(ShapeAnnotationType.LINE));
        touch.drag(100, 100, 250, 200);
        assertTrue(shape.setShapeAnnotNote("a line"));
        // Arrow attributes with their own note must leave the open line's contents alone.
        assertTrue(shape.setShapeAttribute(ShapeAnnotationType.ARROW, Color.GREEN, 255, 2, 0, 0, "arrow"));
        assertTrue(shape.saveDrawShape());
        assertEquals("a line", saved().get(0).getContents());
    }

    /**
     * Native graphics mode makes the view really paint into the bitmap, so its pixels can be
     * scanned.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aVerticalArrowsHeadEndsAtItsTip() throws Exception {
        assertTrue(shape.setShapeAttribute(ShapeAnnotationType.ARROW, Color.GREEN, 255, 2, 0, 0, "arrow"));
        assertTrue(shape.startDrawShape(ShapeAnnotationType.ARROW));
        touch.drag(100, 100, 100, 175, 100, 250);
        KMPDFLineAnnotView v = f.child(KMPDFLineAnnotView.class);
        Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bm));
        // Keeps the last row that holds a strongly green, weakly red pixel, which is the lowest
        // pixel of the green arrow.
        int lowest = -1;
        for (int y = 0; y < bm.getHeight(); y++)
            for (int x = 0; x < bm.getWidth(); x++)
                if (Color.green(bm.getPixel(x, y)) > 150 && Color.red(bm.getPixel(x, y)) < 100) lowest = y;
        // The tip at page y 250 lies 250 × s pixels down the page view; subtracting the view's top
        // gives its row inside the view, within three pixels.
        assertEquals(250 * s - v.getTop(), lowest, 3);
    }

    /** Draws and saves a blue square with a note at (100,100)-(250,200), then taps it open. */
    private void openSavedSquare() throws Exception {
        assertTrue(shape.setShapeAttribute(ShapeAnnotationType.SQUARE, Color.BLUE, 255, 4, Color.RED, 0, "note"));
        assertTrue(shape.startDrawShape(ShapeAnnotationType.SQUARE));
        touch.drag(100, 100, 250, 200);
        assertTrue(shape.stopDrawShape());
        // Lets pending work finish so the saved square is on the page before the tap.
        ReaderFixture.settle();
        // Tapping the square's centre reopens it for modification.
        touch.tap(175, 150);
        assertEquals(KMPDFAnnotEditMode.Mode.SHAPE_MODIFY, f.factory.kmpdfAnnotEditMode.getPDFAnnotEditMode());
    }

    @Test
    public void aTappedShapeIsMovedAndSavedAgainWithItsStyle() throws Exception {
        openSavedSquare();
        // Drags from the centre by (+50, +100), so the rectangle moves from 100,592–250,692 to
        // 150,492–300,592.
        touch.drag(175, 150, 200, 200, 225, 250);
        assertTrue(shape.saveDrawShape());
        List<PDAnnotation> annots = saved();
        // Moving rewrites the one annotation instead of adding another.
        assertEquals(1, annots.size());
        assertRect(new float[]{150, 492, 300, 592}, annots.get(0));
        assertArrayEquals(new float[]{0, 0, 1}, annots.get(0).getColor().getComponents(), 0.01f);
        assertEquals(4 / s, ((PDAnnotationMarkup) annots.get(0)).getBorderStyle().getWidth(), 0.1f);
        assertEquals("note", annots.get(0).getContents());
    }

    @Test
    public void aTappedArrowSavedAgainKeepsItsEndsAndHead() throws Exception {
        assertTrue(shape.startDrawShape(ShapeAnnotationType.ARROW));
        touch.drag(100, 100, 250, 200);
        assertTrue(shape.stopDrawShape());
        ReaderFixture.settle();
        touch.tap(175, 150);
        assertTrue(shape.saveDrawShape());
        PDAnnotationLine arrow = (PDAnnotationLine) saved().get(0);
        // The reopened arrow still runs from touch (100,100) to (250,200), i.e. 100,692 to
        // 250,592.
        assertArrayEquals(new float[]{100, 692, 250, 592}, arrow.getLine(), 1f);
        assertEquals(PDAnnotationLine.LE_OPEN_ARROW, arrow.getEndPointEndingStyle());
    }

    @Test
    public void deleteShapeAnnotViewDeletesTheTappedShape() throws Exception {
        openSavedSquare();
        assertTrue(shape.deleteShapeAnnotView());
        assertEquals(KMPDFAnnotEditMode.Mode.NULL, f.factory.kmpdfAnnotEditMode.getPDFAnnotEditMode());
        assertEquals(0, saved().size());
    }

    @Test
    public void setAnnotMenuItemGivesTheMenuOfTheOpenShape() throws Exception {
        List<String> clicked = new ArrayList<String>();
        // The menu item appends to clicked when it is pressed; its menu appears once a shape is
        // drawn.
        assertTrue(shape.setAnnotMenuItem(PageTouch.menuItem(clicked)));
        assertTrue(shape.startDrawShape(ShapeAnnotationType.SQUARE));
        touch.drag(100, 100, 250, 200);
        KMPDFPageView pv = f.pageView();
        assertTrue(pv.shapeAnnotContextMenu.isShowing());
        PageTouch.tapFirst(pv.shapeAnnotContextMenu);
        assertEquals(1, clicked.size());
        // Replacing the item discards the menu built for the old one.
        assertTrue(shape.setAnnotMenuItem(new KMPDFMenuItem()));
        assertNull(pv.shapeAnnotContextMenu);
    }

    @Test
    public void shapesAreRefusedWithoutTheShapeLicence() throws Exception {
        // With the shape flag cleared, startDrawShape refuses, the drag builds no square view and
        // there is nothing to save.
        PermissionConfig.allowsAddShape = false;
        assertFalse(shape.startDrawShape(ShapeAnnotationType.SQUARE));
        touch.drag(100, 100, 250, 200);
        assertNull(f.pageView().squareOrCircleView);
        assertFalse(shape.saveDrawShape());
    }
}
