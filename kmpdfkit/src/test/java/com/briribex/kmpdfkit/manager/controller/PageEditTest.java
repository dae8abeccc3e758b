/*
 * Robolectric tests for the document controller's page operations on a four-page file whose pages
 * read "one" to "four". Each change is checked by saving and then reading the file back with
 * PDFBox through pages(), which reduces each page to its text without whitespace, plus ":angle"
 * when the page is rotated. assertSaved also compares the reader adapter's page count, so the view
 * and the file must agree. Other tests cover split and merge into new files, refusal of
 * out-of-range indices with the file left untouched, cleanup after a failed split, and the licence
 * flags and non-PDF format check.
 */
package com.briribex.kmpdfkit.manager.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briribex.kmpdfkit.ReaderFixture;
import com.briribex.kmpdfkit.TestPdfs;
import com.briribex.kmpdfkit.manager.KMPDFFactory;
import com.briribex.kmpdfkit.manager.controller.KMPDFDocumentController.RotationalDirection;
import com.briribex.kmpdfkit.manager.listener.KMPDFErrorMessageCallback;
import com.briribex.kmpdfkit.rsa.PermissionConfig;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PageEditTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File pdf;
    private ReaderFixture f;
    private KMPDFDocumentController c;

    @Before
    public void setUp() throws Exception {
        PermissionConfig.init(PermissionConfig.Enterprise);
        // Four pages of one word each; the tests address them by zero-based index 0–3.
        pdf = TestPdfs.make(tmp.getRoot(), "four.pdf", new String[]{"one"}, new String[]{"two"}, new String[]{"three"}, new String[]{"four"});
        f = new ReaderFixture(pdf, null);
        c = f.controller(KMPDFFactory.ControllerType.DOCUMENT);
    }

    /** Page texts of a PDF file, each with its /Rotate after a colon when not 0. */
    static List<String> pages(File file, String password) throws Exception {
        List<String> out = new ArrayList<String>();
        // Callers pass "" as the password for files that are not protected.
        try (PDDocument d = Loader.loadPDF(file, password)) {
            PDFTextStripper s = new PDFTextStripper();
            for (int i = 1; i <= d.getNumberOfPages(); i++) {
                s.setStartPage(i);
                s.setEndPage(i);
                int rot = d.getPage(i - 1).getRotation();
                // Whitespace is removed, so a page reads "one" and a blank page reads "". A page
                // with /Rotate 90 reads "one:90".
                out.add(s.getText(d).replaceAll("\\s", "") + (rot != 0 ? ":" + rot : ""));
            }
        }
        return out;
    }

    /** Saves, checks the saved file and that the reader lays out the same number of pages. */
    private void assertSaved(String... expected) throws Exception {
        // The page is settled first so the adapter count reflects the edit.
        ReaderFixture.settle();
        assertEquals(expected.length, f.factory.getReaderView().getAdapter().getCount());
        assertTrue(c.save());
        assertEquals(Arrays.asList(expected), pages(pdf, ""));
    }

    @Test
    public void deletePages() throws Exception {
        // Indices 1 and 2 are the pages "two" and "three", which leaves "one" and "four".
        assertTrue(c.deletePages(new int[]{1, 2}));
        assertSaved("one", "four");
    }

    @Test
    public void rotatePagesBothWays() throws Exception {
        assertTrue(c.rotatePages(new int[]{0, 1}, RotationalDirection.CLOCK_WISE));
        // Page 1 turns clockwise and then back, ending at 0. Page 2 turns only anticlockwise and
        // is saved as 270. Page 0 keeps 90.
        assertTrue(c.rotatePages(new int[]{1, 2}, RotationalDirection.ANTI_CLOCK_WISE));
        assertEquals(90, f.factory.core.getPageAngle(0));
        assertSaved("one:90", "two", "three:270", "four");
    }

    @Test
    public void reorderPages() throws Exception {
        assertTrue(c.reorderPages(0, 3));
        // Moving 0 to 3 gives two, three, four, one; moving index 2 ("four") to 0 then gives four,
        // two, three, one.
        assertTrue(c.reorderPages(2, 0));
        assertSaved("four", "two", "three", "one");
    }

    @Test
    public void exchangePages() throws Exception {
        // Swapping indices 3 and 1 puts "four" second and "two" last.
        assertTrue(c.exchangePages(3, 1));
        assertSaved("one", "four", "three", "two");
    }

    @Test
    public void insertNewPage() throws Exception {
        // A blank 300 × 400 page at index 1, which reads as "" in the saved file.
        assertTrue(c.insertNewPage(1, 300, 400));
        assertEquals(300f, f.factory.core.getPageSize(1).x, 0.5f);
        // A picture page: the image is laid out 200 wide and 100 high, as asked.
        BufferedImage red = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 20; x++)
            for (int y = 0; y < 10; y++) red.setRGB(x, y, 0xff0000);
        File png = new File(tmp.getRoot(), "red.png");
        ImageIO.write(red, "png", png);
        // The 20 × 10 pixel image is placed on a new 300 × 400 page at index 0, scaled to 200 ×
        // 100 points.
        assertTrue(c.insertNewPage(0, png.getPath(), 200, 100, 300, 400));
        assertSaved("", "one", "", "two", "three", "four");
        // renderImage(0) renders at PDFBox's default scale, one pixel per point, so red pixels map
        // directly to points.
        BufferedImage page = new PDFRenderer(Loader.loadPDF(pdf)).renderImage(0);
        int wide = 0, high = 0;
        // Red pixels are counted along the row and the column through the page centre, so the
        // image must cover the centre.
        for (int x = 0; x < 300; x++) if ((page.getRGB(x, 200) & 0xffffff) == 0xff0000) wide++;
        for (int y = 0; y < 400; y++) if ((page.getRGB(150, y) & 0xffffff) == 0xff0000) high++;
        assertEquals(200, wide, 2);
        assertEquals(100, high, 2);
    }

    @Test
    public void splitPDFWithPages() throws Exception {
        // The output folder "made" does not exist yet, so the split must create it.
        File out = new File(tmp.getRoot(), "made/split.pdf");
        // Pages 1 and 3 go to the new file, while the open document still has 4 pages.
        assertTrue(c.splitPDFWithPages(out.getPath(), new int[]{1, 3}));
        assertEquals(Arrays.asList("two", "four"), pages(out, ""));
        assertEquals(4, c.getDocumentPageCount(true));
    }

    @Test
    public void mergeMultiPDFWithPasswords() throws Exception {
        File locked = TestPdfs.make(tmp.getRoot(), "locked.pdf", new String[]{"five"}, new String[]{"six"});
        try (PDDocument d = Loader.loadPDF(locked)) {
            // The file gets user password "secret" and owner password "owner", so it can only be
            // opened with one of them.
            d.protect(new StandardProtectionPolicy("owner", "secret", new AccessPermission()));
            d.save(locked);
        }
        File out = new File(tmp.getRoot(), "merged.pdf");
        // Passwords pair with files by position; null stands for the unprotected first file.
        assertTrue(c.mergeMultiPDF(out.getPath(), new String[]{pdf.getPath(), locked.getPath()}, new String[]{null, "secret"}));
        assertEquals(Arrays.asList("one", "two", "three", "four", "five", "six"), pages(out, ""));
        // A wrong password for the locked file makes the whole merge fail.
        assertFalse(c.mergeMultiPDF(out.getPath(), new String[]{pdf.getPath(), locked.getPath()}, new String[]{null, "wrong"}));
    }

    @Test
    public void outOfRangePagesAreRefusedAndNothingChanges() throws Exception {
        // Index 4 is one past the last page. Each call here gives at least one bad index and must
        // be refused.
        assertFalse(c.deletePages(new int[]{0, 4}));
        assertFalse(c.rotatePages(new int[]{-1}, RotationalDirection.CLOCK_WISE));
        assertFalse(c.reorderPages(0, 4));
        assertFalse(c.exchangePages(4, 0));
        assertFalse(c.insertNewPage(4, 300, 400));
        assertFalse(c.splitPDFWithPages(new File(tmp.getRoot(), "x.pdf").getPath(), new int[]{2, 9}));
        // None of the refused calls may leave a change behind, and the file on disk keeps its four
        // pages.
        assertFalse(c.hasChanges());
        assertEquals(Arrays.asList("one", "two", "three", "four"), pages(pdf, ""));
    }

    @Test
    public void failedSplitRemovesOnlyAnEmptyFolder() throws Exception {
        File dir = new File(tmp.getRoot(), "new");
        // a name no file can have: the folder is made, then writing the PDF fails
        assertFalse(c.splitPDFWithPages(new File(dir, "s\0.pdf").getPath(), new int[]{3}));
        // The folder made for the failed output is removed again because it is empty.
        assertFalse(dir.exists());
        // an output named as a folder beside the document: the document's folder stays
        assertTrue(new File(tmp.getRoot(), "folder.pdf").mkdir());
        assertFalse(c.splitPDFWithPages(new File(tmp.getRoot(), "folder.pdf").getPath(), new int[]{3}));
        assertEquals(Arrays.asList("one", "two", "three", "four"), pages(pdf, ""));
    }

    @Test
    public void licenceGatesAndNonPdfDocumentsRefuse() throws Exception {
        // With the static edit, rotate and split flags off, each page operation below is refused.
        PermissionConfig.allowsEditPage = false;
        PermissionConfig.allowsRotatePage = false;
        PermissionConfig.allowsSplit = false;
        assertFalse(c.deletePages(new int[]{0}));
        assertFalse(c.reorderPages(0, 1));
        assertFalse(c.exchangePages(0, 1));
        assertFalse(c.rotatePages(new int[]{0}, RotationalDirection.CLOCK_WISE));
        assertFalse(c.splitPDFWithPages(new File(tmp.getRoot(), "s.pdf").getPath(), new int[]{0}));
        // Permissions are restored so that only the format check refuses the calls that follow.
        PermissionConfig.init(PermissionConfig.Enterprise);
        List<KMPDFErrorMessageCallback.ErrorId> errors = new ArrayList<KMPDFErrorMessageCallback.ErrorId>();
        f.factory.errorMessageCallback = errors::add;
        // The core's file_format field is overwritten by reflection so the document is treated as
        // XPS.
        ReflectionHelpers.setField(f.factory.core, "file_format", "XPS");
        assertFalse(c.deletePages(new int[]{0}));
        assertFalse(c.insertNewPage(0, 300, 400));
        assertFalse(c.mergeMultiPDF(new File(tmp.getRoot(), "m.pdf").getPath(), new String[]{pdf.getPath()}, null));
        // Three refused calls report three errors, and the first of them is ONLY_SUPPORT_VIEWING.
        assertEquals(3, errors.size());
        assertEquals(KMPDFErrorMessageCallback.ErrorId.ONLY_SUPPORT_VIEWING, errors.get(0));
        // The page count is still 4, so none of the refused calls touched the pages.
        assertEquals(4, f.factory.core.onCountPageSynchronized(true));
    }
}
