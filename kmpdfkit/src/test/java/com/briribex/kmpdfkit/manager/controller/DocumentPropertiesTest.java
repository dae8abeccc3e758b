/*
 * Checks KMPDFDocumentController on a three-page PDF that setUp fills in with PDFBox before the
 * fixture opens it: Info fields, the outline tree, bookmarks that survive a save and reopen, the
 * fixed answers of the proofing calls, and the refusals once licence flags are cleared. The
 * controller reads everything from the written file, so setUp must finish its PDFBox save before
 * the ReaderFixture is built. PermissionConfig flags are static fields, and each setUp calls init
 * with the Enterprise set before any other step.
 */
package com.briribex.kmpdfkit.manager.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.briribex.kmpdfkit.ReaderFixture;
import com.briribex.kmpdfkit.TestPdfs;
import com.briribex.kmpdfkit.manager.KMPDFFactory;
import com.briribex.kmpdfkit.pdfcommon.Bookmark;
import com.briribex.kmpdfkit.pdfcommon.OutlineItem;
import com.briribex.kmpdfkit.pdfcommon.PDFInfo;
import com.briribex.kmpdfkit.rsa.PermissionConfig;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Document properties, outline, bookmarks and proofing through KMPDFDocumentController. */
@RunWith(RobolectricTestRunner.class)
public class DocumentPropertiesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File pdf;
    private ReaderFixture reader;
    private KMPDFDocumentController document;

    /** Three pages with an Info dictionary and the outline Chapter 1 (Section 1.1), Chapter 2. */
    @Before
    public void setUp() throws Exception {
        // Runs first so that the factory and every controller call below see the Enterprise
        // permissions, whatever a previous test cleared.
        PermissionConfig.init(PermissionConfig.Enterprise);
        pdf = TestPdfs.make(tmp.getRoot(), "props.pdf", new String[]{"One"}, new String[]{"Two"}, new String[]{"Three"});
        // Reopens the file TestPdfs wrote, from its bytes, and saves it back to the same path with
        // the Info dictionary and outline added.
        try (PDDocument doc = Loader.loadPDF(Files.readAllBytes(pdf.toPath()))) {
            PDDocumentInformation info = doc.getDocumentInformation();
            info.setTitle("The Title");
            info.setAuthor("An Author");
            info.setSubject("A Subject");
            info.setKeywords("one, two");
            info.setCreator("Maker");
            info.setProducer("Producer");
            // The dates go in as raw strings on the COS dictionary, so the properties test
            // compares creationDate and modification to these exact strings.
            info.getCOSObject().setString(COSName.CREATION_DATE, "D:20240102030405Z");
            info.getCOSObject().setString(COSName.MOD_DATE, "D:20240607080910Z");
            PDDocumentOutline outline = new PDDocumentOutline();
            doc.getDocumentCatalog().setDocumentOutline(outline);
            // Builds Chapter 1 on page index 0 with the child Section 1.1 on index 1, then Chapter
            // 2 on index 2, the tree the outline test expects.
            PDOutlineItem chapter = item(outline, "Chapter 1", doc.getPage(0));
            item(chapter, "Section 1.1", doc.getPage(1));
            item(outline, "Chapter 2", doc.getPage(2));
            doc.save(pdf);
        }
        // A null callback gives the factory no message listener.
        reader = new ReaderFixture(pdf, null);
        document = reader.controller(KMPDFFactory.ControllerType.DOCUMENT);
    }

    /**
     * Appends an outline entry under parent whose destination fits the whole page, and returns it
     * so children can be hung under it.
     */
    private static PDOutlineItem item(PDOutlineNode parent, String title, PDPage page) {
        PDOutlineItem item = new PDOutlineItem();
        item.setTitle(title);
        PDPageFitDestination dest = new PDPageFitDestination();
        dest.setPage(page);
        item.setDestination(dest);
        parent.addLast(item);
        return item;
    }

    @Test
    public void properties() {
        assertTrue(document.isPDF());
        assertEquals(3, document.getDocumentPageCount(true));
        PDFInfo info = document.getPDFInfo();
        assertEquals("The Title", info.title);
        assertEquals("An Author", info.author);
        assertEquals("A Subject", info.subject);
        assertEquals("one, two", info.keywords);
        assertEquals("Maker", info.creator);
        assertEquals("Producer", info.producer);
        assertEquals("D:20240102030405Z", info.creationDate);
        assertEquals("D:20240607080910Z", info.modification);
        assertFalse(info.encrypted);
        // count agrees with the page count of the three-page file.
        assertEquals(3, info.count);
    }

    @Test
    public void outlineInReadingOrder() throws Exception {
        assertTrue(document.hasOutLine());
        List<String> items = new ArrayList<>();
        // Each entry is written as level, title, 0-based page; the expected list shows depth-first
        // order, with chapters at level 0 and the section at level 1 right after its chapter.
        for (OutlineItem item : document.getOutline())
            items.add(item.level + " " + item.title + " " + item.page);
        assertEquals("[0 Chapter 1 0, 1 Section 1.1 1, 0 Chapter 2 2]", items.toString());

        // A second factory on a file with no outline: hasOutLine is false and getOutline gives
        // null, not an empty array.
        File plain = TestPdfs.make(tmp.getRoot(), "plain.pdf", new String[]{"No outline"});
        KMPDFDocumentController other = (KMPDFDocumentController) new KMPDFFactory(reader.activity, plain.getPath(), null)
                .getController(KMPDFFactory.ControllerType.DOCUMENT);
        assertFalse(other.hasOutLine());
        assertNull(other.getOutline());
    }

    private View bookmarkMark() {
        // Reads the page view's private viewBookmark field by reflection; its visibility is the
        // bookmark mark drawn on the displayed page.
        return ReflectionHelpers.getField(reader.pageView(), "viewBookmark");
    }

    private static String titles(Bookmark[] bookmarks) {
        List<String> list = new ArrayList<>();
        for (Bookmark b : bookmarks)
            list.add(b.pageNum + " " + b.title);
        return list.toString();
    }

    @Test
    public void bookmarkAddRenameSaveReopenDelete() throws Exception {
        // Page numbers are 0-based here, so this shows the second page; settle lets its page view
        // lay out before the mark is read.
        document.gotoPage(1);
        ReaderFixture.settle();
        assertEquals(View.GONE, bookmarkMark().getVisibility());

        assertTrue(document.addBookmark("Second", 1));
        // A second bookmark on a page that already has one is refused, and the list below still
        // holds only the first.
        assertFalse(document.addBookmark("Again", 1));
        ReaderFixture.settle();
        assertEquals("[1 Second]", titles(document.getBookmarks()));
        // documentInfo.isBookmark and the page's mark follow the new bookmark without any save.
        assertTrue(reader.factory.documentInfo.isBookmark(1));
        assertEquals(View.VISIBLE, bookmarkMark().getVisibility());

        // The rename is keyed by page number and marks the document as changed, so save has
        // something to write.
        assertTrue(document.modifyBookmark("Renamed", 1));
        assertEquals("[1 Renamed]", titles(document.getBookmarks()));
        assertTrue(document.hasChanges());
        assertTrue(document.save());

        // A fresh fixture on the saved file reads the renamed bookmark back, so it was written
        // into the PDF.
        ReaderFixture reopened = new ReaderFixture(pdf, null);
        KMPDFDocumentController again = reopened.controller(KMPDFFactory.ControllerType.DOCUMENT);
        assertEquals("[1 Renamed]", titles(again.getBookmarks()));
        assertTrue(reopened.factory.documentInfo.isBookmark(1));

        assertTrue(document.deleteBookmarks(1));
        // Deleting again returns false because the page has no bookmark left.
        assertFalse(document.deleteBookmarks(1));
        ReaderFixture.settle();
        // With the licence on and no bookmarks, the result is an empty array; the gated test shows
        // null once the licence is off.
        assertEquals(0, document.getBookmarks().length);
        assertFalse(reader.factory.documentInfo.isBookmark(1));
        assertEquals(View.GONE, bookmarkMark().getVisibility());
    }

    @Test
    public void proofingAnswersPlainly() {
        // Each proofing call gives a fixed answer: false, an empty string, true, zero separations
        // and a null separation.
        assertFalse(document.isProofing());
        assertFalse(document.gprfSupported());
        assertEquals("", document.startProof(300));
        assertTrue(document.endProof(new File(tmp.getRoot(), "proof.pdf").getPath()));
        assertEquals(0, document.getNumSepsOnPage(0));
        assertNull(document.getSep(0, 0));
        assertEquals(0, document.controlSepOnPage(0, 0, true));
    }

    @Test
    public void gatedCallsRefuseWithoutTheLicence() throws Exception {
        // Stored and saved while allowed, so the last assertion shows that even an existing
        // bookmark is not reported once the flag is off.
        assertTrue(document.addBookmark("Stored", 0));
        assertTrue(document.save());
        // The flags are cleared after the controller was built, so each call checks them when it
        // runs.
        PermissionConfig.allowsFileProperties = false;
        PermissionConfig.allowsOutline = false;
        PermissionConfig.allowsBookmark = false;
        assertNull(document.getPDFInfo());
        assertFalse(document.hasOutLine());
        assertNull(document.getOutline());
        assertFalse(document.addBookmark("Refused", 0));
        assertNull(document.getBookmarks());
        assertFalse(new ReaderFixture(pdf, null).factory.documentInfo.isBookmark(0));
    }
}
