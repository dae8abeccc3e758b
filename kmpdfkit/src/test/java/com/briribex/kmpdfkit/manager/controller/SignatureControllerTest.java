/*
 * Exercises KMPDFSignatureController together with KMPDFDocumentController. A test starts a
 * signature from a PNG, moves it with PageTouch drags and commits it with saveSignatureAnnot. It
 * then writes the file with doc.save and reloads it with PDFBox. Signatures are told apart from
 * the page's own note by the KMSign_ prefix of their annotation name, so the surviving note shows
 * that deletions touched nothing else. Page-view pixels are divided by touch.scale() to get page
 * units, and y is flipped against the 792-unit page height.
 */
package com.briribex.kmpdfkit.manager.controller;

import static com.briribex.kmpdfkit.PageTouch.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.briribex.kmpdfkit.PageTouch;
import com.briribex.kmpdfkit.ReaderFixture;
import com.briribex.kmpdfkit.TestPdfs;
import com.briribex.kmpdfkit.annotation.signature.KMPDFSignatureAnnotView;
import com.briribex.kmpdfkit.contextmenu.KMPDFMenuItem;
import com.briribex.kmpdfkit.manager.KMPDFFactory;
import com.briribex.kmpdfkit.rsa.PermissionConfig;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Image signatures through KMPDFSignatureController: placed, moved, saved into the page, deleted. */
@RunWith(RobolectricTestRunner.class)
public class SignatureControllerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File pdf;
    private File png;
    private ReaderFixture f;
    private PageTouch touch;
    private KMPDFSignatureController sign;
    private KMPDFDocumentController doc;

    /** Two pages, the first with a note of its own; a red 200 × 100 PNG signature. */
    @Before
    public void setUp() throws Exception {
        PermissionConfig.init(PermissionConfig.Enterprise);
        pdf = TestPdfs.make(tmp.getRoot(), "s.pdf", new String[]{"Sign here"}, new String[]{"Two"});
        try (PDDocument d = Loader.loadPDF(pdf)) {
            PDAnnotationText note = new PDAnnotationText();
            // A 20 × 20 note at (20,20) gives page 0 one annotation of its own that no signature
            // call should remove.
            note.setRectangle(new PDRectangle(20, 20, 20, 20));
            d.getPage(0).getAnnotations().add(note);
            d.save(pdf);
        }
        // TYPE_INT_RGB starts black, so every pixel is set to pure red to make the signature easy
        // to find in a render.
        BufferedImage red = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++)
            for (int y = 0; y < 100; y++)
                red.setRGB(x, y, 0xff0000);
        png = tmp.newFile("sign.png");
        ImageIO.write(red, "png", png);
        f = new ReaderFixture(pdf, null);
        touch = new PageTouch(f);
        sign = f.controller(KMPDFFactory.ControllerType.SIGNATURE);
        doc = f.controller(KMPDFFactory.ControllerType.DOCUMENT);
    }

    /** Starts a signature and waits for its view; drawn once, as on screen, so it knows its picture's area. */
    private KMPDFSignatureAnnotView start() throws Exception {
        final List<String> created = new ArrayList<String>();
        // The creation callback is checked only after settle lets pending work finish.
        assertTrue(sign.startDrawSignature(png.getPath(), () -> created.add("created")));
        ReaderFixture.settle();
        assertEquals(1, created.size());
        return frame(f.child(KMPDFSignatureAnnotView.class));
    }

    private List<PDAnnotation> savedSignatures(PDDocument d, int page) throws Exception {
        List<PDAnnotation> list = new ArrayList<PDAnnotation>();
        for (PDAnnotation a : d.getPage(page).getAnnotations()) {
            // Only annotations whose name starts with KMSign_ count, which leaves the page's note
            // out.
            if (a.getAnnotationName() != null && a.getAnnotationName().startsWith("KMSign_"))
                list.add(a);
        }
        return list;
    }

    @Test
    public void movedSignatureIsSavedIntoThePageAtItsNewPlace() throws Exception {
        KMPDFSignatureAnnotView v = start();
        float s = touch.scale();
        RectF before = v.getCurrentArea();
        // The centre of the signature area, converted from pixels to the page units that
        // PageTouch.drag takes.
        float x = before.centerX() / s, y = before.centerY() / s;
        // Moves the signature by (200,160) page units through a midpoint, so its left edge should
        // shift by 200 × s pixels.
        touch.drag(x, y, x + 100, y + 80, x + 200, y + 160);
        RectF after = v.getCurrentArea();
        assertEquals(before.left + 200 * s, after.left, 2);
        assertTrue(sign.saveSignatureAnnot());
        // Saving the signature removes its editing view from the page.
        assertNull(f.child(KMPDFSignatureAnnotView.class));
        assertTrue(doc.save());
        try (PDDocument d = Loader.loadPDF(pdf)) {
            PDRectangle r = savedSignatures(d, 0).get(0).getRectangle();
            assertEquals(after.left / s, r.getLowerLeftX(), 1);
            // The top edge in pixels becomes the PDF upper-right y after dividing by s and
            // subtracting from 792.
            assertEquals(792 - after.top / s, r.getUpperRightY(), 1);
            BufferedImage page = new PDFRenderer(d).renderImage(0);
            // At 72 dpi a render pixel is one page unit: the new centre is red, and the old centre
            // shows white page again.
            assertEquals(0xff0000, page.getRGB((int) (x + 200), (int) (y + 160)) & 0xffffff);
            assertEquals(0xffffff, page.getRGB((int) x, (int) y) & 0xffffff);
        }
    }

    /**
     * Native graphics mode makes bitmap decoding real, so the text bytes fail to decode.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aFileThatIsNoImageAddsNoSignature() throws Exception {
        final List<String> created = new ArrayList<String>();
        File text = tmp.newFile("sign.txt");
        Files.write(text.toPath(), "Not a picture".getBytes());
        // The path is accepted, but because the bytes are not an image, the callback never fires
        // and no view appears.
        assertTrue(sign.startDrawSignature(text.getPath(), () -> created.add("created")));
        ReaderFixture.settle();
        assertTrue(created.isEmpty());
        assertNull(f.child(KMPDFSignatureAnnotView.class));
    }

    @Test
    public void deleteViewAndSaveModifingAnnotDropAnUnsavedSignature() throws Exception {
        start();
        assertTrue(sign.deleteSignatureAnnotView());
        assertNull(f.child(KMPDFSignatureAnnotView.class));
        // addSignViewOnPage puts a signature view back after the previous one was deleted.
        assertTrue(sign.addSignViewOnPage());
        assertNotNull(f.child(KMPDFSignatureAnnotView.class));
        // saveModifingAnnot discards the open, unsaved signature view, so after the file save page
        // 0 holds only its note.
        doc.saveModifingAnnot();
        assertNull(f.child(KMPDFSignatureAnnotView.class));
        assertTrue(doc.save());
        try (PDDocument d = Loader.loadPDF(pdf)) {
            assertEquals(1, d.getPage(0).getAnnotations().size());
        }
    }

    @Test
    public void deleteAllRemovesTheSignaturesOfEveryPageOnly() throws Exception {
        start();
        assertTrue(sign.saveSignatureAnnot());
        doc.gotoPage(1);
        ReaderFixture.settle();
        assertTrue(sign.addSignViewOnPage());
        // Drawn once so the new view knows its picture's area before it is saved.
        f.child(KMPDFSignatureAnnotView.class).draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
        assertTrue(sign.saveSignatureAnnot());
        assertTrue(doc.save());
        try (PDDocument d = Loader.loadPDF(pdf)) {
            assertEquals(1, savedSignatures(d, 0).size());
            assertEquals(1, savedSignatures(d, 1).size());
        }
        // deleteAllSign clears the signatures on both pages yet keeps the note.
        assertTrue(sign.deleteAllSign());
        assertTrue(doc.save());
        try (PDDocument d = Loader.loadPDF(pdf)) {
            assertEquals(0, savedSignatures(d, 0).size() + savedSignatures(d, 1).size());
            assertEquals(1, d.getPage(0).getAnnotations().size());
        }
    }

    @Test
    public void menuShowsOnTheSignatureAndIsDroppedWhenChanged() throws Exception {
        KMPDFMenuItem item = PageTouch.menuItem(new ArrayList<String>());
        // The item is set before any signature exists; its menu appears along with the view.
        assertTrue(sign.setAnnotMenuItem(item));
        start();
        assertTrue(f.pageView().signContextMenu.isShowing());
        // Setting an item again drops the menu built for the previous one.
        assertTrue(sign.setAnnotMenuItem(item));
        assertNull(f.pageView().signContextMenu);
    }

    @Test
    public void gateRefusesSignatures() throws Exception {
        // With the signature flag cleared, both starting a signature and deleting all signatures
        // are refused.
        PermissionConfig.allowsAddSignature = false;
        assertFalse(sign.startDrawSignature(png.getPath(), () -> { }));
        assertFalse(sign.deleteAllSign());
    }
}
