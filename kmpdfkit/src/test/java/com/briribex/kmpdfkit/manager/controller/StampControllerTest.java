/*
 * Drives KMPDFStampController for standard, text and image stamps, reading each stamp back from
 * the saved PDF as a rubber-stamp annotation. A stamp is started in create mode, placed by a tap
 * or a create call, optionally dragged, then committed with saveDrawStamp or stopDrawStamp.
 * Positions from place() are compared with the top-left page units the taps use, so a tap at
 * (100,200) is checked against 100 and 200. A tap inside a saved stamp reopens it in STAMP_MODIFY
 * mode, which lets the tests check moving, deleting and resaving unchanged. Image stamps are
 * recognised by an image XObject in their appearance, and a separate licence flag gates each kind.
 */
package com.briribex.kmpdfkit.manager.controller;

import static com.briribex.kmpdfkit.PageTouch.frame;
import static com.briribex.kmpdfkit.PageTouch.place;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.net.Uri;
import android.view.View;

import com.briribex.kmpdfkit.PageTouch;
import com.briribex.kmpdfkit.ReaderFixture;
import com.briribex.kmpdfkit.TestPdfs;
import com.briribex.kmpdfkit.annotation.Annotation;
import com.briribex.kmpdfkit.annotation.stamp.StampConfig;
import com.briribex.kmpdfkit.annotation.stamp.TextStampConfig;
import com.briribex.kmpdfkit.annotation.stamp.view.KMPDFStampTextView;
import com.briribex.kmpdfkit.annotation.stamp.view.KMPDFStampView;
import com.briribex.kmpdfkit.contextmenu.KMPDFMenuItem;
import com.briribex.kmpdfkit.globaldata.KMPDFAnnotEditMode;
import com.briribex.kmpdfkit.manager.KMPDFFactory;
import com.briribex.kmpdfkit.manager.listener.KMPDFAddAnnotCallback;
import com.briribex.kmpdfkit.manager.listener.KMPDFContextMenuCallback;
import com.briribex.kmpdfkit.rsa.PermissionConfig;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationRubberStamp;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class StampControllerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File pdf;
    private ReaderFixture f;
    private PageTouch touch;
    private KMPDFStampController stamps;
    /**
     * A blue text-stamp style whose text "Checked" is read back as the saved stamp's contents.
     */
    private final TextStampConfig text = new TextStampConfig(StampConfig.StandardColor.line_blue, StampConfig.StandardColor.bg_blue,
            StampConfig.StandardColor.text_blue, "Checked", "2024/05/06", KMPDFStampTextView.Shape.RIGHT_RECT);

    @Before
    public void setUp() throws Exception {
        PermissionConfig.init(PermissionConfig.Enterprise);
        pdf = TestPdfs.make(tmp.getRoot(), "a.pdf", new String[]{"Hello"});
        f = new ReaderFixture(pdf, null);
        touch = new PageTouch(f);
        stamps = f.controller(KMPDFFactory.ControllerType.STAMP);
    }

    /** The page's open stamp view, drawn once. */
    private KMPDFStampView stampView() throws InterruptedException {
        // Waits for pending work so that a stamp placed by the last touch or call has its view.
        // Returns null when no stamp view is open.
        ReaderFixture.settle();
        KMPDFStampView v = f.child(KMPDFStampView.class);
        return v == null ? null : frame(v);
    }

    private List<PDAnnotationRubberStamp> saved() throws Exception {
        return f.saved(PDAnnotationRubberStamp.class);
    }

    private String png() throws Exception {
        // An 80 × 40 picture left at its default black and written to a fresh temp file; its path
        // feeds the image-stamp calls.
        BufferedImage img = new BufferedImage(80, 40, BufferedImage.TYPE_INT_RGB);
        File file = tmp.newFile();
        ImageIO.write(img, "png", file);
        return file.getPath();
    }

    private static boolean hasImage(PDAnnotationRubberStamp a) throws Exception {
        // True as soon as any XObject in the stamp's normal appearance is an image, which is how
        // image stamps are recognised.
        PDResources res = a.getNormalAppearanceStream().getResources();
        for (COSName n : res.getXObjectNames())
            if (res.getXObject(n) instanceof PDImageXObject)
                return true;
        return false;
    }

    private KMPDFAnnotEditMode.Mode mode() {
        return f.factory.kmpdfAnnotEditMode.getPDFAnnotEditMode();
    }

    @Test
    public void standardStampPlacedByTapIsSavedAndShown() throws Exception {
        assertTrue(stamps.startDrawStandardStamp(StampConfig.STANDARD_STAMP_RES.PDF_STAMP_APPROVED));
        touch.tap(100, 200);
        stampView();
        assertTrue(stamps.saveDrawStamp());
        List<PDAnnotationRubberStamp> list = saved();
        assertEquals(1, list.size());
        // The saved annotation carries the standard stamp's name.
        assertEquals("Approved", list.get(0).getName());
        float[] p = place(list.get(0));
        assertEquals(100, p[0], 1);
        assertEquals(200, p[1], 1);
        BufferedImage img = new PDFRenderer(Loader.loadPDF(pdf)).renderImage(0);
        int inked = 0;
        // Counts non-white render pixels from the tap point to the stamp's right edge and down to
        // place()[2]. More than 20 shows the appearance really drew.
        for (int x = 100; x < list.get(0).getRectangle().getUpperRightX(); x++)
            for (int y = 200; y < p[2]; y++)
                if ((img.getRGB(x, y) & 0xffffff) != 0xffffff) inked++;
        assertTrue(inked > 20);
    }

    @Test
    public void textStampPreviewIsMovedThenSavedOnStop() throws Exception {
        assertTrue(stamps.startDrawTextStamp(text));
        touch.tap(100, 200);
        // Dragging the preview 50 units right moves it from x 100 to 150 with y unchanged.
        touch.dragView(stampView(), 50);
        // stopDrawStamp both saves the open stamp and leaves create mode.
        assertTrue(stamps.stopDrawStamp());
        assertEquals(KMPDFAnnotEditMode.Mode.NULL, mode());
        List<PDAnnotationRubberStamp> list = saved();
        assertEquals("Checked", list.get(0).getContents());
        assertEquals(150, place(list.get(0))[0], 1);
        assertEquals(200, place(list.get(0))[1], 1);
    }

    @Test
    public void imageStampIsDecodedThenPlacedByTap() throws Exception {
        final Boolean[] result = new Boolean[1];
        // Decoding reports through the listener, so the result is read only after settle.
        assertTrue(stamps.startDrawImageStamp(png(), new KMPDFStampController.OnImageStampCreateListener() {
            public void onImageStampCreated(boolean isSuccess) {
                result[0] = isSuccess;
            }
        }));
        ReaderFixture.settle();
        assertTrue(result[0]);
        // A decoded image leaves the controller in create mode, waiting for the placing tap.
        assertEquals(KMPDFAnnotEditMode.Mode.STAMP_CREATE, mode());
        touch.tap(100, 200);
        stampView();
        assertTrue(stamps.saveDrawStamp());
        List<PDAnnotationRubberStamp> list = saved();
        assertTrue(hasImage(list.get(0)));
        assertEquals(100, place(list.get(0))[0], 1);
        assertEquals(200, place(list.get(0))[1], 1);
    }

    @Test
    public void createMethodsPlaceEachKindAtThePointAndReportIt() throws Exception {
        final List<Annotation.Type> attached = new ArrayList<Annotation.Type>();
        // Records the type reported each time a stamp widget is attached to the page.
        f.factory.kmpdfAddAnnotCallback = new KMPDFAddAnnotCallback() {
            public void onSaveAnnotFinished(Annotation.Type annotType, boolean result, String message) {
            }

            public void onAttachAnnotWidgetFinished(Annotation.Type annot) {
                attached.add(annot);
            }
        };
        // The create methods take view pixels, so page point (100,100) is converted with touch.px
        // first.
        PointF at = touch.px(100, 100);
        assertTrue(stamps.createStandardStamp(at.x, at.y, StampConfig.STANDARD_STAMP_RES.PDF_STAMP_DRAFT));
        stampView();
        stamps.saveDrawStamp();
        at = touch.px(100, 300);
        assertTrue(stamps.createTextStamp(at.x, at.y, text));
        stampView();
        stamps.saveDrawStamp();
        at = touch.px(100, 500);
        assertTrue(stamps.createImageStamp(at.x, at.y, png()));
        stampView();
        stamps.saveDrawStamp();
        // There is one attach per create call, and the image stamp is reported as STAMP too.
        assertEquals(3, attached.size());
        assertEquals(Annotation.Type.STAMP, attached.get(2));
        List<PDAnnotationRubberStamp> list = saved();
        assertEquals("Draft", list.get(0).getName());
        assertEquals("Checked", list.get(1).getContents());
        assertTrue(hasImage(list.get(2)));
        // Stamps are saved in creation order at y 100, 300 and 500, i.e. 100 + 200 × i.
        for (int i = 0; i < 3; i++)
            assertEquals(100 + 200 * i, place(list.get(i))[1], 1);
    }

    /** Places a standard stamp at (100, 200), saves it, leaves create mode and taps it. */
    private void selectSaved() throws Exception {
        stamps.startDrawStandardStamp(StampConfig.STANDARD_STAMP_RES.PDF_STAMP_FINAL);
        touch.tap(100, 200);
        stampView();
        stamps.stopDrawStamp();
        ReaderFixture.settle();
        // (110,205) lies inside the stamp placed at (100,200), so this tap selects it.
        touch.tap(110, 205);
        assertEquals(KMPDFAnnotEditMode.Mode.STAMP_MODIFY, mode());
    }

    @Test
    public void savedStampIsSelectedMovedAndSavedAgain() throws Exception {
        selectSaved();
        float width = saved().get(0).getRectangle().getWidth();
        // Moving by 60 units takes x from 100 to 160 and keeps the width; the one annotation is
        // rewritten rather than duplicated.
        touch.dragView(stampView(), 60);
        assertTrue(stamps.saveDrawStamp());
        List<PDAnnotationRubberStamp> list = saved();
        assertEquals(1, list.size());
        assertEquals(160, place(list.get(0))[0], 0.1f);
        assertEquals(width, list.get(0).getRectangle().getWidth(), 0.1f);
    }

    @Test
    public void aStampOpenedAndClosedUnchangedStaysPut() throws Exception {
        selectSaved();
        float[] rect = saved().get(0).getRectangle().getCOSArray().toFloatArray();
        // Two open-and-save rounds must leave the rectangle within 0.01 of the original, so
        // reopening adds no drift.
        for (int i = 0; i < 2; i++) {
            stampView();
            assertTrue(stamps.saveDrawStamp());
            assertArrayEquals(rect, saved().get(0).getRectangle().getCOSArray().toFloatArray(), 0.01f);
            touch.tap(110, 205);
        }
    }

    @Test
    public void deleteRemovesTheSelectedStamp() throws Exception {
        selectSaved();
        assertTrue(stamps.deleteStampAnnotView());
        // Deleting removes the open view and the saved annotation, and returns edit mode to NULL.
        assertNull(stampView());
        assertEquals(KMPDFAnnotEditMode.Mode.NULL, mode());
        assertEquals(0, saved().size());
    }

    @Test
    public void aPlacedStampShowsTheHostMenu() throws Exception {
        // hostMenus hooks the host context-menu callback for Stamp and collects the views the menu
        // is shown for.
        List<View> shown = touch.hostMenus(KMPDFContextMenuCallback.ContextMenuType.Stamp);
        assertTrue(stamps.setAnnotMenuItem(new KMPDFMenuItem()));
        stamps.startDrawTextStamp(text);
        touch.tap(100, 200);
        // The host menu is shown for the placed stamp view itself.
        assertSame(stampView(), shown.get(0));
    }

    @Test
    public void pastedPictureIsPlacedAtTheLongPressOnce() throws Exception {
        KMPDFDocumentController dc = f.controller(KMPDFFactory.ControllerType.DOCUMENT);
        Uri uri = Uri.fromFile(new File(png()));
        // The long press records where a pasted picture will go.
        touch.longPress(300, 500);
        // Without isPastePic set, the paste is ignored.
        dc.pageViewPastePictures(uri);
        assertNull(stampView());
        f.factory.annotConfig.isPastePic = true;
        // With the flag set but the image flag cleared, the paste is still ignored.
        PermissionConfig.allowsAddImage = false;
        dc.pageViewPastePictures(uri);
        assertNull(stampView());
        PermissionConfig.allowsAddImage = true;
        dc.pageViewPastePictures(uri);
        // A successful paste clears isPastePic, so the picture is placed only once.
        assertFalse(f.factory.annotConfig.isPastePic);
        stampView();
        assertTrue(stamps.saveDrawStamp());
        List<PDAnnotationRubberStamp> list = saved();
        assertTrue(hasImage(list.get(0)));
        // The picture lands at the long-press point, within two units.
        assertEquals(300, place(list.get(0))[0], 2);
        assertEquals(500, place(list.get(0))[1], 2);
    }

    @Test
    public void eachKindNeedsItsLicenceFlag() throws Exception {
        PermissionConfig.allowsAddStandardStamp = false;
        PermissionConfig.allowsAddCustomizedStamp = false;
        PermissionConfig.allowsAddImage = false;
        // With all three flags cleared, every kind is refused and create mode is never entered.
        assertFalse(stamps.startDrawStandardStamp(StampConfig.STANDARD_STAMP_RES.PDF_STAMP_DRAFT));
        assertFalse(stamps.createTextStamp(100, 100, text));
        assertFalse(stamps.startDrawImageStamp(png(), null));
        assertEquals(KMPDFAnnotEditMode.Mode.NULL, mode());
        // Granting only the customized-stamp flag is enough for a text stamp.
        PermissionConfig.allowsAddCustomizedStamp = true;
        assertTrue(stamps.startDrawTextStamp(text));
    }
}
