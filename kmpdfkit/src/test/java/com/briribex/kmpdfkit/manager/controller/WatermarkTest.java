/*
 * Checks adding, listing, saving, reloading and deleting watermarks through the watermark
 * controller on a two-page PDF, and that the licence flag gates every call. Whether a watermark
 * shows is judged on pixels: page 1 is rendered to a bitmap, and non-white pixels are counted in a
 * band around its vertical middle, where the page has no text. Any ink found there must therefore
 * come from a watermark. The licence in PermissionConfig is static, so it is re-initialised before
 * every test.
 */
package com.briribex.kmpdfkit.manager.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.briribex.kmpdfkit.ReaderFixture;
import com.briribex.kmpdfkit.TestPdfs;
import com.briribex.kmpdfkit.globaldata.Config;
import com.briribex.kmpdfkit.manager.KMPDFFactory;
import com.briribex.kmpdfkit.rsa.PermissionConfig;
import com.briribex.kmpdfkit.watermark.KMImageWatermark;
import com.briribex.kmpdfkit.watermark.KMTextWatermark;
import com.briribex.kmpdfkit.watermark.KMWatermark;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class WatermarkTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File pdf;
    private ReaderFixture f;

    @Before
    public void setUp() throws Exception {
        // One test clears allowsWatermark. Re-initialising here keeps that from leaking into the
        // tests that follow.
        PermissionConfig.init(PermissionConfig.Enterprise);
        // Page 0 reads "one" and page 1 reads "two". Only page 1 is rendered for the ink count.
        pdf = TestPdfs.make(tmp.getRoot(), "a.pdf", new String[]{"one"}, new String[]{"two"});
        f = new ReaderFixture(pdf, null);
    }

    /** Non-white pixels in the middle band of page 1 (where a watermark is centred, no text). */
    private int inkInMiddle() {
        KMPDFDocumentController c = f.controller(KMPDFFactory.ControllerType.DOCUMENT);
        // A width of 306 gives a 306 x 396 bitmap for a 612 x 792 page, as pageToBitmap in
        // ReaderViewingTest shows. The band then covers rows 178 to 217.
        Bitmap b = c.covertPDFToBitmap(1, 306, Config.READ_MODE_DAY, true);
        int ink = 0;
        for (int y = b.getHeight() / 2 - 20; y < b.getHeight() / 2 + 20; y++)
            for (int x = 0; x < b.getWidth(); x++)
                if ((b.getPixel(x, y) & 0xffffff) != 0xffffff)
                    ink++;
        return ink;
    }

    @Test
    public void textWatermarkShowsIsListedSavedAndDeleted() throws Exception {
        KMPDFWatermarkController w = f.controller(KMPDFFactory.ControllerType.WATERMARK);
        assertEquals(0, inkInMiddle());
        assertTrue(w.addWatermark(new KMTextWatermark("wm1", null, "DRAFT", "Helvetica", 48)));
        assertTrue(inkInMiddle() > 0);
        KMWatermark[] list = w.getWatermarks();
        assertEquals(1, list.length);
        assertEquals("DRAFT", ((KMTextWatermark) list[0]).getText());

        KMPDFDocumentController c = f.controller(KMPDFFactory.ControllerType.DOCUMENT);
        // Saving and then opening a new fixture on the same file shows that the watermark was
        // written into the PDF. Its id survives the round trip.
        assertTrue(c.save());
        f = new ReaderFixture(pdf, null);
        w = f.controller(KMPDFFactory.ControllerType.WATERMARK);
        assertEquals("wm1", w.getWatermarks()[0].getId());
        assertTrue(inkInMiddle() > 0);
        // Deleting by id removes both the list entry and the ink at once, without a save.
        assertTrue(w.deleteWatermark("wm1"));
        assertEquals(0, w.getWatermarks().length);
        assertEquals(0, inkInMiddle());
    }

    @Test
    public void imageWatermark() throws Exception {
        File png = new File(tmp.getRoot(), "mark.png");
        // A new TYPE_INT_RGB image starts with all pixels zero, which is black. The mark therefore
        // shows up as ink on the white page.
        BufferedImage image = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, "png", png);
        KMPDFWatermarkController w = f.controller(KMPDFFactory.ControllerType.WATERMARK);
        assertTrue(w.addWatermark(new KMImageWatermark("img", null, png.getPath(), 100, 50)));
        KMImageWatermark listed = (KMImageWatermark) w.getWatermarks()[0];
        // The listed rectangle's width, index 2 minus index 0, matches the 100 passed in, within
        // 0.01.
        assertEquals(100f, listed.getRect()[2] - listed.getRect()[0], 0.01f);
        assertTrue(inkInMiddle() > 0);
    }

    @Test
    public void refusedWithoutLicence() throws Exception {
        // With the flag off, add and delete return false and the list is null rather than empty.
        // The same controller object works again after init, so the licence is checked on each
        // call.
        PermissionConfig.allowsWatermark = false;
        KMPDFWatermarkController w = f.controller(KMPDFFactory.ControllerType.WATERMARK);
        assertFalse(w.addWatermark(new KMTextWatermark("wm1", null, "DRAFT", "Helvetica", 48)));
        assertNull(w.getWatermarks());
        assertFalse(w.deleteWatermark("wm1"));
        PermissionConfig.init(PermissionConfig.Enterprise);
        assertEquals(0, w.getWatermarks().length);
    }
}
