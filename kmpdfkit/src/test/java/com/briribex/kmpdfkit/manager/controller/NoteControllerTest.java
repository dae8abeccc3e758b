/*
 * Robolectric tests for the sticky-note controller: each test opens a one-line test PDF, drives
 * the controller with taps, and reads the saved file back with PDFBox as Text annotations. The
 * place helper runs the start, tap, set-text and save sequence. Tests that later tap a saved note
 * first call stopDrawShape. Two tests replace the fixture with one built on a PDF whose note was
 * added directly with PDFBox. They check that such a note survives being opened and closed
 * unchanged, and that its icon is not drawn larger than its own box. The remaining tests cover the
 * app callback that changes or deletes a note, the note menu, long-press selection under a note,
 * and the permission gate.
 */
package com.briribex.kmpdfkit.manager.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.briribex.kmpdfkit.PageTouch;
import com.briribex.kmpdfkit.ReaderFixture;
import com.briribex.kmpdfkit.TestPdfs;
import com.briribex.kmpdfkit.annotation.note.view.KMPDFNoteAnnotView;
import com.briribex.kmpdfkit.contextmenu.KMPDFMenuItem;
import com.briribex.kmpdfkit.globaldata.KMPDFAnnotEditMode;
import com.briribex.kmpdfkit.manager.KMPDFFactory;
import com.briribex.kmpdfkit.manager.listener.KMPDFModifyNoteCallback;
import com.briribex.kmpdfkit.rsa.PermissionConfig;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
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

/** Sticky notes through KMPDFNoteAnnotController: placed by a tap, saved as Text annotations, tapped to change or delete. */
@RunWith(RobolectricTestRunner.class)
public class NoteControllerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ReaderFixture f;
    private PageTouch touch;
    private KMPDFNoteAnnotController notes;

    @Before
    public void setUp() throws Exception {
        // Enterprise permissions allow notes; gateRefusesNotes then switches allowsAddNote off for
        // its own checks.
        PermissionConfig.init(PermissionConfig.Enterprise);
        f = new ReaderFixture(TestPdfs.make(tmp.getRoot(), "n.pdf", new String[]{"Hello notes"}), null);
        touch = new PageTouch(f);
        notes = f.controller(KMPDFFactory.ControllerType.NOTE);
    }

    private List<PDAnnotationText> saved() throws Exception {
        return f.saved(PDAnnotationText.class);
    }

    /**
     * Places a note with the text at page point (x, y) by a tap and saves it, then waits for the
     * page's annotation list to reload, as a user would before tapping the note.
     */
    private void place(float x, float y, String text) throws Exception {
        assertTrue(notes.startDrawNote());
        touch.tap(x, y);
        // The tap opens an editable note view on the page; after the save below it is gone, as the
        // first test asserts.
        assertNotNull(f.pageView().kmPDFNoteAnnotView);
        assertTrue(notes.setNoteAttribute(text));
        assertTrue(notes.saveDrawNote());
        // Settling here lets the page reload its annotations before a test taps the new note.
        ReaderFixture.settle();
    }

    @Test
    public void tappedNoteIsSavedAsTextAnnotationAtThatPoint() throws Exception {
        place(300, 400, "Buy milk");
        assertNull(f.pageView().kmPDFNoteAnnotView);
        PDAnnotationText note = saved().get(0);
        assertEquals("Buy milk", note.getContents());
        assertEquals(PDAnnotationText.NAME_NOTE, note.getName());
        PDRectangle r = note.getRectangle();
        // The tapped point becomes the note's top-left corner: a tap at (300, 400) gives a
        // lower-left x of 300 and an upper-right y of 792 − 400 = 392.
        assertEquals(300, r.getLowerLeftX(), 1);
        assertEquals(792 - 400, r.getUpperRightY(), 1);
    }

    @Test
    public void stopDrawShapeSavesAndEndsTheMode() throws Exception {
        assertTrue(notes.startDrawNote());
        touch.tap(300, 400);
        // stopDrawShape saves the pending note without a separate saveDrawNote call and also ends
        // the drawing mode.
        assertTrue(notes.stopDrawShape());
        assertEquals(KMPDFAnnotEditMode.Mode.NULL, f.factory.kmpdfAnnotEditMode.getPDFAnnotEditMode());
        assertEquals(1, saved().size());
    }

    @Test
    public void tappingSavedNoteTellsTheAppWhichChangesThenDeletesIt() throws Exception {
        place(300, 400, "Buy milk");
        // Note mode is ended first; the tap at (305, 405) then falls inside the saved note, whose
        // top-left is at (300, 400).
        assertTrue(notes.stopDrawShape());
        final List<String> told = new ArrayList<String>();
        final KMPDFModifyNoteCallback[] handle = new KMPDFModifyNoteCallback[1];
        // The listener gets the note's text and a handle; the handle is kept so the test can later
        // change or delete the note through it.
        assertTrue(notes.setOperateNoteAnnotListener((content, h) -> {
            told.add(content);
            handle[0] = h;
        }));
        touch.tap(305, 405);
        assertEquals("[Buy milk]", told.toString());
        assertTrue(handle[0].modifyNoteAnnot("Sell milk"));
        assertEquals("Sell milk", saved().get(0).getContents());
        // The note is tapped again so the handle acts on a selected note before the delete.
        touch.tap(305, 405);
        assertTrue(handle[0].deleteNoteAnnot());
        assertEquals(0, saved().size());
        // A second delete finds no note and returns false.
        assertFalse(handle[0].deleteNoteAnnot());
    }

    /** Opens a PDF whose 20 × 20 note at (300, 380) another app made, and taps the note open. */
    private void openOtherAppsNote() throws Exception {
        File pdf = TestPdfs.make(tmp.getRoot(), "other.pdf", new String[]{"Hi"});
        try (PDDocument d = Loader.loadPDF(Files.readAllBytes(pdf.toPath()))) {
            PDAnnotationText note = new PDAnnotationText();
            // The note spans PDF x 300–320 and y 380–400. In display space that is y 392–412, so
            // the tap at (310, 402) lands in its middle.
            note.setRectangle(new PDRectangle(300, 380, 20, 20));
            note.setContents("small");
            d.getPage(0).getAnnotations().add(note);
            d.save(pdf);
        }
        // The reader and touch helper are rebuilt on the edited file, so this note is loaded from
        // disk.
        f = new ReaderFixture(pdf, null);
        touch = new PageTouch(f);
        touch.tap(310, 402);
        assertNotNull(f.pageView().kmPDFNoteAnnotView);
    }

    @Test
    public void aNoteFromAnotherAppOpenedAndClosedStaysAsItWas() throws Exception {
        openOtherAppsNote();
        // Tapping empty page space closes the note view.
        touch.tap(100, 700);
        assertNull(f.pageView().kmPDFNoteAnnotView);
        // Opening and closing the note must record no change, and its saved rectangle must still
        // be exactly 300, 380, 320, 400.
        assertFalse(f.factory.core.hasChanges());
        PDRectangle r = saved().get(0).getRectangle();
        assertArrayEquals(new float[]{300, 380, 320, 400}, new float[]{r.getLowerLeftX(), r.getLowerLeftY(), r.getUpperRightX(), r.getUpperRightY()}, 0.1f);
    }

    /**
     * Native graphics mode is used so that drawing the view into a bitmap yields real pixels to
     * count.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anOpenNoteShownAgainKeepsItsIconSize() throws Exception {
        openOtherAppsNote();
        KMPDFNoteAnnotView v = f.pageView().kmPDFNoteAnnotView;
        // The open note view is removed and added again to check that reattaching it does not
        // change its size.
        f.pageView().removeView(v);
        f.pageView().addView(v);
        ReaderFixture.settle();
        Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bm));
        int yellow = 0;
        for (int y = 0; y < bm.getHeight(); y++)
            for (int x = 0; x < bm.getWidth(); x++)
                if (bm.getPixel(x, y) == 0xffffeb3b) yellow++;
        // side is the note's 20pt box in screen pixels, so at a scale of 2 the icon may cover at
        // most 41 × 41 = 1681 pixels of its colour.
        float side = 20 * touch.scale();
        assertTrue(yellow > 0 && yellow <= (side + 1) * (side + 1));
    }

    @Test
    public void deleteNoteAnnotViewDeletesTheOpenNote() throws Exception {
        place(300, 400, "Buy milk");
        assertTrue(notes.stopDrawShape());
        touch.tap(305, 405);
        assertTrue(notes.deleteNoteAnnotView());
        assertEquals(0, saved().size());
    }

    @Test
    public void longPressOnNoteSelectsNoText() throws Exception {
        // This note sits over the line of text. The first long press lands inside the note and
        // must select nothing; the second lands on text to its right and must select some.
        place(72, 85, "On the text");
        assertTrue(notes.stopDrawShape());
        touch.longPress(75, 88);
        assertTrue(f.pageView().mSelectView.mSelectLines.isEmpty());
        touch.longPress(150, 88);
        assertFalse(f.pageView().mSelectView.mSelectLines.isEmpty());
    }

    @Test
    public void menuShowsOnTheNoteAndIsDroppedWhenChanged() throws Exception {
        KMPDFMenuItem item = PageTouch.menuItem(new ArrayList<String>());
        assertTrue(notes.setAnnotMenuItem(item));
        assertTrue(notes.startDrawNote());
        touch.tap(300, 400);
        assertTrue(f.pageView().noteAnnotMenu.isShowing());
        // Setting the menu item again while a note is open drops the menu that is showing.
        assertTrue(notes.setAnnotMenuItem(item));
        assertNull(f.pageView().noteAnnotMenu);
    }

    @Test
    public void gateRefusesNotes() {
        // With the static add-note flag off, both starting and saving a note are refused.
        PermissionConfig.allowsAddNote = false;
        assertFalse(notes.startDrawNote());
        assertFalse(notes.saveDrawNote());
    }
}
