/*
 * Tests the viewing features of the document controller on a three-page PDF, mostly by reading
 * pixels drawn by the page view. setUp resets static Config and PermissionConfig values that the
 * tests change. It then uses PDFBox to add a red square with no appearance stream to page 0 before
 * opening the fixture. The helpers map page points (612 x 792, from the top left) onto bitmap
 * pixels. Changes to read mode, annotation drawing and view mode are checked only after refresh,
 * which waits for the reader to settle.
 */
package com.briribex.kmpdfkit.pdfcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.View;

import com.briribex.kmpdfkit.PageTouch;
import com.briribex.kmpdfkit.ReaderFixture;
import com.briribex.kmpdfkit.TestPdfs;
import com.briribex.kmpdfkit.globaldata.Config;
import com.briribex.kmpdfkit.manager.KMPDFFactory;
import com.briribex.kmpdfkit.manager.controller.KMPDFDocumentController;
import com.briribex.kmpdfkit.manager.listener.KMPDFDocumentMessageCallback;
import com.briribex.kmpdfkit.rsa.PermissionConfig;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquare;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The viewing features of KMPDFDocumentController, through the factory, checked on the rendered pixels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderViewingTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File pdf;
    private ReaderFixture reader;
    private KMPDFDocumentController document;

    /**
     * Three pages; page 1 has its text at the top and a red square annotation without an appearance
     * (72..272, 300..400 from the top); page 2 has its text lower (about 190..220).
     */
    @Before
    public void setUp() throws Exception {
        PermissionConfig.init(PermissionConfig.Enterprise);
        Config.READ_MODE = Config.ReadMode.READ_MODE_DAY;
        Config.DEAW_ANNOT = true;
        Config.cropMode = false;
        ReaderView.HORIZONTAL_SCROLLING = ReaderView.VERTICAL_SCROLLING = false;
        // The three empty lines before "Page two" push that page's text down, to roughly 190 to
        // 220 points from the top.
        pdf = TestPdfs.make(tmp.getRoot(), "view.pdf", new String[]{"Page one"}, new String[]{"", "", "", "Page two"}, new String[]{"Three"});
        // The document is loaded from a byte copy, so it does not depend on the file that it then
        // overwrites.
        try (PDDocument doc = Loader.loadPDF(Files.readAllBytes(pdf.toPath()))) {
            PDAnnotationSquare square = new PDAnnotationSquare();
            // The rectangle runs from lower-left y 392 with height 100. Counted from the top, that
            // is 300 to 400 down, and 72 to 272 across.
            square.setRectangle(new PDRectangle(72, 392, 200, 100));
            square.setColor(new PDColor(new float[]{1, 0, 0}, PDDeviceRGB.INSTANCE));
            square.setInteriorColor(new PDColor(new float[]{1, 0, 0}, PDDeviceRGB.INSTANCE));
            doc.getPage(0).getAnnotations().add(square);
            doc.save(pdf);
        }
        reader = new ReaderFixture(pdf, null);
        document = reader.controller(KMPDFFactory.ControllerType.DOCUMENT);
    }

    private Bitmap shot() {
        View v = reader.pageView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** The colour at (x, y) in points from the top left of a 612 x 792 page drawn into b. */
    private static int at(Bitmap b, float x, float y) {
        // For example, (300, 750) on a 306 x 396 bitmap reads pixel (150, 375).
        return b.getPixel((int) (x * b.getWidth() / 612), (int) (y * b.getHeight() / 792));
    }

    /** Whether a dark pixel lies between top and bottom (points from the top of the page). */
    private static boolean ink(Bitmap b, float top, float bottom) {
        // Any pixel with green below 100 counts as ink. That catches black text and the red
        // square, but not white, soft or night-free paper colours.
        for (int y = (int) (top * b.getHeight() / 792); y < bottom * b.getHeight() / 792; y++)
            for (int x = 0; x < b.getWidth(); x++)
                if (Color.green(b.getPixel(x, y)) < 100) return true;
        return false;
    }

    private void refresh() throws InterruptedException {
        assertTrue(document.refresh(false));
        ReaderFixture.settle();
    }

    @Test
    public void opensAndShowsPageOne() {
        assertEquals("view.pdf", reader.factory.getFileName());
        assertEquals(3, document.getDocumentPageCount(false));
        assertEquals(0, document.getCurrentPageNum());
        Bitmap b = shot();
        assertTrue(ink(b, 60, 100));
        assertFalse(ink(b, 180, 230));
    }

    @Test
    public void gotoPageShowsThatPage() throws Exception {
        assertTrue(document.gotoPage(1));
        ReaderFixture.settle();
        assertEquals(1, document.getCurrentPageNum());
        assertEquals(1, reader.pageView().getPage());
        Bitmap b = shot();
        assertFalse(ink(b, 60, 100));
        assertTrue(ink(b, 180, 230));
        // Index 3 is past the last page (pages 0 to 2), so the current page stays at 1.
        document.gotoPage(3);
        assertEquals(1, document.getCurrentPageNum());
    }

    @Test
    public void readModesColourThePaperAfterRefresh() throws Exception {
        // While read mode is not licensed, the change is refused. The point (300, 750) lies on
        // blank paper near the bottom of the page.
        PermissionConfig.allowsReadMode = false;
        assertFalse(document.setReadMode(Config.ReadMode.READ_MODE_NIGHT));
        PermissionConfig.allowsReadMode = true;
        assertEquals(Color.WHITE, at(shot(), 300, 750));
        assertTrue(document.setReadMode(Config.ReadMode.READ_MODE_NIGHT));
        refresh();
        assertEquals(Color.BLACK, at(shot(), 300, 750));
        assertTrue(document.setReadMode(Config.ReadMode.READ_MODE_SOFT));
        refresh();
        assertEquals(Color.rgb(250, 240, 215), at(shot(), 300, 750));
        // Setting RGB values directly switches the mode to USER_DEFINED, and that colour becomes
        // the paper.
        assertTrue(document.setReadMode(10, 200, 30));
        assertEquals(Config.ReadMode.USER_DEFINED, document.getReadMode());
        refresh();
        assertEquals(Color.rgb(10, 200, 30), at(shot(), 300, 750));
    }

    @Test
    public void annotationsDrawnOrNot() throws Exception {
        // The point (170, 350) lies inside the square, which the viewer draws even though it has
        // no appearance stream.
        assertEquals(Color.RED, at(shot(), 170, 350));
        assertTrue(document.save());
        // Saving leaves the square's rectangle as it was written.
        assertEquals("[72.0,392.0,272.0,492.0]", Loader.loadPDF(pdf).getPage(0).getAnnotations().get(0).getRectangle().toString());
        assertTrue(document.allowDrawAnnot(false));
        refresh();
        assertEquals(Color.WHITE, at(shot(), 170, 350));
    }

    @Test
    public void pdfViewModesLayOutTheNeighbour() throws Exception {
        assertTrue(document.setPDFViewMode(Config.PDFViewMode.HORIZONTAL_SINGLE_PAGE));
        assertEquals(Config.PDFViewMode.HORIZONTAL_SINGLE_PAGE, document.getPDFViewMode());
        refresh();
        View one = reader.factory.getReaderView().getView(0), two = reader.factory.getReaderView().getView(1);
        // In horizontal single-page mode, page 2 is laid out to the right of page 1. In vertical
        // continuous mode it is laid out below.
        assertTrue(two.getLeft() > one.getRight());
        assertTrue(document.setPDFViewMode(Config.PDFViewMode.VERTICAL_SINGLE_PAGE_CONTINUES));
        refresh();
        one = reader.factory.getReaderView().getView(0);
        two = reader.factory.getReaderView().getView(1);
        assertTrue(two.getTop() > one.getBottom());
    }

    @Test
    public void cropModeTrimsThePageToItsContent() throws Exception {
        View page = reader.pageView();
        // Before cropping, the page view has the page's own 792 / 612 aspect ratio.
        assertEquals(792f / 612, (float) page.getHeight() / page.getWidth(), 0.02f);
        assertTrue(document.setCropMode(true));
        ReaderFixture.settle();
        page = reader.pageView();
        assertTrue(document.getCropMode());
        RectF cut = reader.factory.core.getPageBoundsBySmartCut(0);
        // After cropping, the view takes the aspect ratio of page 0's smart-cut bounds. The text
        // then appears within the top 50 points, as the empty margin above it is gone.
        assertEquals(cut.height() / cut.width(), (float) page.getHeight() / page.getWidth(), 0.02f);
        assertTrue(ink(shot(), 0, 50));
    }

    @Test
    public void pageToBitmap() {
        Bitmap b = document.covertPDFToBitmap(1, 306, Config.READ_MODE_DAY, true);
        assertEquals(306, b.getWidth());
        // The height of 396 comes from 792 x 306 / 612. Page index 1 has its ink in the lower band
        // only.
        assertEquals(396, b.getHeight());
        assertFalse(ink(b, 60, 100));
        assertTrue(ink(b, 180, 230));
    }

    @Test
    public void pageToJpgFile() throws Exception {
        File dir = new File(tmp.getRoot(), "jpg");
        // The output folder does not exist beforehand. The file name must be "view-page_0-"
        // followed by 14 digits and ".jpg".
        document.covertPDFToJpg(0, 306, Config.READ_MODE_DAY, true, dir.getPath());
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("view-page_0-\\d{14}\\.jpg"));
        byte[] jpg = Files.readAllBytes(files[0].toPath());
        Bitmap b = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
        assertEquals(396, b.getHeight());
        assertTrue(ink(b, 60, 100));
    }

    @Test
    public void missingFileIsReportedNotThrown() throws Exception {
        final List<KMPDFDocumentMessageCallback.ERROR_CODE> errors = new ArrayList<>();
        // For a missing file, the error is reported once, through the callback, while the fixture
        // is built. Core and reader view stay null.
        ReaderFixture missing = new ReaderFixture(new File(tmp.getRoot(), "none.pdf"), new KMPDFDocumentMessageCallback() {
            public void onDocumentLoadError(ERROR_CODE errorCode, String message) {
                errors.add(errorCode);
            }

            public void onDocumentCanProof(boolean canProof) {
            }

            public void onDocumentIsProofing(boolean isProofing) {
            }
        });
        assertEquals(1, errors.size());
        assertEquals(KMPDFDocumentMessageCallback.ERROR_CODE.OPEN_FILE_ERROR, errors.get(0));
        assertNull(missing.factory.core);
        assertNull(missing.factory.getReaderView());
        // A controller is still handed out. It answers 0 pages, refuses gotoPage and returns no
        // bitmap.
        KMPDFDocumentController none = missing.controller(KMPDFFactory.ControllerType.DOCUMENT);
        assertEquals(0, none.getDocumentPageCount(true));
        assertFalse(none.gotoPage(1));
        assertNull(none.covertPDFToBitmap(0, 100, Config.READ_MODE_DAY, true));
    }

    @Test
    public void readerViewHooksReachTheApp() throws Exception {
        final List<String> heard = new ArrayList<>();
        ReaderView view = reader.factory.getReaderView();
        view.setReaderViewCallback(new IKMReaderViewCallback() {
            public void onScrolling() {
                if (!heard.contains("scroll")) heard.add("scroll");
            }

            public void onEndScroll() {
                heard.add("end");
            }

            public void onTapMainDocArea() {
                heard.add("tap");
            }

            public void onMoveToChild(int pageNum) {
                heard.add("move " + pageNum);
            }

            public void onRecordLastJumpPageNum(int pageNum) {
                heard.add("left " + pageNum);
            }
        });
        document.gotoPage(2);
        ReaderFixture.settle();
        PageTouch touch = new PageTouch(reader);
        touch.tap(100, 300);
        touch.drag(100, 300, 100, 250, 100, 200);
        // Going from page 0 to page 2 reports "left 0" before "move 2". The callback records
        // "scroll" only once, however many scroll calls the drag makes, and "end" when the drag
        // ends.
        assertEquals("[left 0, move 2, tap, scroll, end]", heard.toString());
    }

    @Test
    public void openedFromBytesToo() throws Exception {
        // A factory built from bytes and a file name, with no callback, has a core and gives the
        // same page count of 3.
        KMPDFFactory fromBytes = new KMPDFFactory(reader.activity, Files.readAllBytes(pdf.toPath()), "view.pdf", null);
        assertNotNull(fromBytes.core);
        assertEquals(3, ((KMPDFDocumentController) fromBytes.getController(KMPDFFactory.ControllerType.DOCUMENT)).getDocumentPageCount(false));
    }
}
