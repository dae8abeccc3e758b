/*
 * Each test starts from a fresh two-page PDF opened with the Enterprise permission set, changes it
 * through the document controller, stores it with one of the save calls, and then reopens it
 * through the fixture or reads it back with PDFBox to see what reached the file. open() replaces
 * both the fixture and the controller, so after a reopen the test works on a newly loaded
 * document. Password tests use PDFBox on both sides: to encrypt a file the kit must open, and to
 * check that files the kit encrypted need the right password and carry the chosen permissions.
 */
package com.briribex.kmpdfkit.manager.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.briribex.kmpdfkit.PageTouch;
import com.briribex.kmpdfkit.ReaderFixture;
import com.briribex.kmpdfkit.TestPdfs;
import com.briribex.kmpdfkit.annotation.Annotation;
import com.briribex.kmpdfkit.annotation.AnnotationAttr;
import com.briribex.kmpdfkit.manager.KMPDFFactory;
import com.briribex.kmpdfkit.manager.controller.KMPDFDocumentController.RotationalDirection;
import com.briribex.kmpdfkit.rsa.PermissionConfig;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquare;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SaveAndPasswordTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File pdf;
    private ReaderFixture f;
    private KMPDFDocumentController c;

    @Before
    public void setUp() throws Exception {
        // PermissionConfig is static; setting it up again here undoes the last test turning
        // annotations off.
        PermissionConfig.init(PermissionConfig.Enterprise);
        pdf = TestPdfs.make(tmp.getRoot(), "a.pdf", new String[]{"one"}, new String[]{"two"});
        open(pdf);
    }

    private void open(File file) throws Exception {
        f = new ReaderFixture(file, null);
        c = f.controller(KMPDFFactory.ControllerType.DOCUMENT);
    }

    private static int rotation(File file) throws Exception {
        // Reads rotation with PDFBox straight from the file, not through the kit, so it shows what
        // was written.
        try (PDDocument d = Loader.loadPDF(file)) {
            return d.getPage(0).getRotation();
        }
    }

    /** Taps the displayed page in note-creating mode: a note editor waits there, not yet saved. */
    private void placeNote() throws Exception {
        KMPDFNoteAnnotController notes = f.controller(KMPDFFactory.ControllerType.NOTE);
        // Note mode must be on, or the tap below would not place a note editor.
        assertTrue(notes.startDrawNote());
        new PageTouch(f).tap(200, 300);
    }

    @Test
    public void saveWritesTheOpenedFile() throws Exception {
        assertFalse(c.hasChanges());
        assertTrue(c.rotatePages(new int[]{0}, RotationalDirection.CLOCK_WISE));
        // Rotating page 0 clockwise counts as an unsaved change until save() clears it.
        assertTrue(c.hasChanges());
        assertTrue(c.save());
        assertFalse(c.hasChanges());
        open(pdf);
        // Reading through the reopened core shows the 90 degree rotation was written to the file.
        assertEquals(90, f.factory.core.getPageAngle(0));
    }

    @Test
    public void saveBufferWritesASecondFileAndLeavesTheFirst() throws Exception {
        File copy = new File(tmp.getRoot(), "copy.pdf");
        assertTrue(c.rotatePages(new int[]{0}, RotationalDirection.CLOCK_WISE));
        assertTrue(c.saveBuffer(copy.getPath()));
        assertEquals(90, rotation(copy));
        // saveBuffer writes the change only to the given path; the opened file keeps rotation 0.
        assertEquals(0, rotation(pdf));
    }

    @Test
    public void temporarySaveKeepsTheFileAndTheChange() throws Exception {
        byte[] before = Files.readAllBytes(pdf.toPath());
        assertTrue(c.temporarySave());
        assertTrue(c.rotatePages(new int[]{0}, RotationalDirection.CLOCK_WISE));
        assertTrue(c.temporarySave());
        assertTrue(c.hasChanges());
        // Two temporary saves, one after a change, leave the file byte for byte as it was, while
        // the change stays pending and visible in memory.
        assertArrayEquals(before, Files.readAllBytes(pdf.toPath()));
        assertEquals(90, f.factory.core.getPageAngle(0));
    }

    @Test
    public void saveModifingAnnotKeepsThePendingNote() throws Exception {
        placeNote();
        // The waiting note editor is not yet an annotation on the page.
        assertEquals(0, c.getAnnotations(0).length);
        // Commits the pending note so that the following save() writes it.
        c.saveModifingAnnot();
        assertTrue(c.save());
        open(pdf);
        assertEquals(Annotation.Type.TEXT, c.getAnnotationAttr(0)[0].type);
    }

    @Test
    public void setAnnotAuthorNamesLaterAnnotations() throws Exception {
        assertTrue(c.setAnnotAuthor("Ann"));
        placeNote();
        ((KMPDFNoteAnnotController) f.controller(KMPDFFactory.ControllerType.NOTE)).saveDrawNote();
        // The author set before the note was made is stamped on the note saved by saveDrawNote.
        assertEquals("Ann", c.getAnnotationAttr(0)[0].author);
    }

    @Test
    public void protectedFileOpensOnlyWithItsPassword() throws Exception {
        // The bookmark is saved before encryption, so later reading it shows the encrypted file's
        // contents were loaded after authentication.
        assertTrue(c.addBookmark("Stored", 0));
        assertTrue(c.save());
        try (PDDocument d = Loader.loadPDF(pdf)) {
            // The user password opens the file; PDFBox writes it encrypted on save.
            d.protect(new StandardProtectionPolicy("owner", "secret", new AccessPermission()));
            d.save(pdf);
        }
        open(pdf);
        assertTrue(f.factory.needsPassword());
        // No adapter and so no pages are shown until a password is accepted; a wrong one changes
        // nothing.
        assertNull(f.factory.getReaderView().getAdapter());
        assertFalse(f.factory.authenticatePassword("wrong"));
        assertTrue(f.factory.needsPassword());
        assertTrue(f.factory.authenticatePassword("secret"));
        ReaderFixture.settle();
        assertFalse(f.factory.needsPassword());
        assertTrue(f.factory.documentInfo.isBookmark(0));
        assertEquals(2, f.factory.getReaderView().getAdapter().getCount());
        assertNotNull(f.pageView());
    }

    @Test
    public void addPasswordForDocumentMakesTheSavedFileNeedIt() throws Exception {
        assertTrue(c.addPasswordForDocument("user"));
        assertTrue(c.save());
        try {
            // Loading without a password must throw InvalidPasswordException; if it opens, the
            // AssertionError fails the test.
            Loader.loadPDF(pdf).close();
            throw new AssertionError("opened without password");
        } catch (InvalidPasswordException expected) {
        }
        open(pdf);
        assertTrue(f.factory.needsPassword());
        assertTrue(f.factory.authenticatePassword("user"));

        // user and owner passwords with permissions: printing only; both kept by later saves, also
        // of the file opened with the user password
        assertTrue(c.addPasswordForDocument("u2", "o2", 4));
        assertTrue(c.temporarySave());
        assertTrue(c.save());
        open(pdf);
        // Opened here with the user password only, then saved again, so the saved file must keep
        // the owner password as well.
        assertTrue(f.factory.authenticatePassword("u2"));
        assertTrue(c.save());
        try (PDDocument d = Loader.loadPDF(pdf, "u2")) {
            assertTrue(d.getCurrentAccessPermission().canPrint());
            // Permission value 4 allows printing only, so modification is refused under the user
            // password.
            assertFalse(d.getCurrentAccessPermission().canModify());
        }
        try (PDDocument d = Loader.loadPDF(pdf, "o2")) {
            assertTrue(d.getCurrentAccessPermission().isOwnerPermission());
        }
    }

    @Test
    public void annotationListsGiveThePagesAnnotations() throws Exception {
        try (PDDocument d = Loader.loadPDF(pdf)) {
            List<PDAnnotation> annots = d.getPage(0).getAnnotations();
            PDAnnotationSquare square = new PDAnnotationSquare();
            // PDRectangle takes x, y from the bottom left plus width and height; the square's
            // upper edge is at 592 + 100 = 692.
            square.setRectangle(new PDRectangle(100, 592, 100, 100));
            square.setTitlePopup("Bob");
            PDAnnotationText note = new PDAnnotationText();
            note.setRectangle(new PDRectangle(300, 692, 20, 20));
            note.setContents("hello");
            annots.add(square);
            annots.add(note);
            annots.add(new PDAnnotationLink());
            // The link gets its rectangle after it is added, through the list.
            annots.get(2).setRectangle(new PDRectangle(72, 72, 50, 10));
            d.save(pdf);
        }
        open(pdf);
        Annotation[] list = c.getAnnotations(0);
        // Three annotations, link included, in the order they were added.
        assertEquals(3, list.length);
        assertEquals(Annotation.Type.SQUARE, list[0].type);
        // The kit reports top-down coordinates: the upper edge at 692 is expected as top 100, and
        // the right edge is x 100 + width 100 = 200.
        assertEquals(100, list[0].top, 1);
        assertEquals(200, list[0].right, 1);
        assertEquals(Annotation.Type.LINK, list[2].type);
        AnnotationAttr[] attrs = c.getAnnotationAttr(0);
        assertEquals("Bob", attrs[0].author);
        assertEquals(Annotation.Type.TEXT, attrs[1].type);
        assertEquals("hello", attrs[1].contents);
        // The note's upper edge at 692 + 20 = 712 maps the same way as the square's, to 80.
        assertEquals(80, attrs[1].rect.top, 0.01);
        // A page without annotations gives an empty array, not null.
        assertEquals(0, c.getAnnotations(1).length);

        PermissionConfig.allowsAnnotations = false;
        // With annotations turned off in PermissionConfig the same call gives null instead.
        assertNull(c.getAnnotations(0));
    }
}
