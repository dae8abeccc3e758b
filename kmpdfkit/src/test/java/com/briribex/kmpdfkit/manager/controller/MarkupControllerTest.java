/*
 * Robolectric tests that drive the markup controller with simulated touches on a five-line test
 * page, then read the saved PDF back with PDFBox to check each text-markup annotation's subtype,
 * colour, opacity, author and quad box. Each test starts from the state built in open(): an open
 * reader, the page's word boxes in lines, and the markup, text-select and document controllers. A
 * markup is made in one of two ways: long-pressing a word and then calling a select-controller
 * action, or calling start, drag and stop on the markup controller. Tests call
 * ReaderFixture.settle() after creating a markup and before tapping it or checking pixels. The
 * helpers turn saved quad points into display space and count red pixels on the rendered page.
 */
package com.briribex.kmpdfkit.manager.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.briribex.kmpdfkit.PageTouch;
import com.briribex.kmpdfkit.ReaderFixture;
import com.briribex.kmpdfkit.TestPdfs;
import com.briribex.kmpdfkit.globaldata.AnnotConfig;
import com.briribex.kmpdfkit.globaldata.KMPDFAnnotEditMode;
import com.briribex.kmpdfkit.manager.KMPDFFactory;
import com.briribex.kmpdfkit.pdfcommon.KMPDFPageView;
import com.briribex.kmpdfkit.pdfcommon.KMPDFReaderView;
import com.briribex.kmpdfkit.pdfcommon.TextWord;
import com.briribex.kmpdfkit.rsa.PermissionConfig;
import com.briribex.kmpdfkit.textselector.view.TextSelectView;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationTextMarkup;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MarkupControllerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ReaderFixture f;
    private PageTouch touch;
    /**
     * Word boxes of page 0 indexed as [line][word], taken from the text given in open();
     * lines[0][1] is the word "brave", as tappedMarkupIsEditedAndDeleted confirms.
     */
    private TextWord[][] lines;
    private KMPDFMarkupController markup;
    private KMPDFSelectTextController select;
    private KMPDFDocumentController doc;

    @Before
    public void open() throws Exception {
        // These permission and mode values are static fields, so they are set again before each
        // test builds its fixture.
        PermissionConfig.init(PermissionConfig.Enterprise);
        TextSelectView.mCurrentMode = TextSelectView.SelectMode.Normal;
        KMPDFReaderView.mTextMode = KMPDFReaderView.TextMode.TextViewing;
        f = new ReaderFixture(TestPdfs.make(tmp.getRoot(), "a.pdf", new String[]{"Hello brave new world", "one two", "three four", "five six", "seven eight"}), null);
        touch = new PageTouch(f);
        lines = f.factory.core.textLines(0);
        markup = f.controller(KMPDFFactory.ControllerType.MARKER_UP);
        select = f.controller(KMPDFFactory.ControllerType.SELECT_TEXT);
        doc = f.controller(KMPDFFactory.ControllerType.DOCUMENT);
        // The author set here is what highlightSelectedWordIsSavedOverThatWord expects as the
        // markup's popup title.
        doc.setAnnotAuthor("Ann");
        // Long-press handling is switched on because several tests select a word by long-pressing
        // it before calling a select action.
        f.<KMPDFLongPressCreateAnnotController>controller(KMPDFFactory.ControllerType.LONGCLICK).setLongPressFuncEnable(true, true);
    }

    /** The markups of page 1 of the saved file; each has its appearance, so any reader shows it. */
    private List<PDAnnotationTextMarkup> saved() throws Exception {
        // Every saved markup must carry a normal appearance stream; a missing stream fails
        // whichever test called this helper.
        List<PDAnnotationTextMarkup> list = f.saved(PDAnnotationTextMarkup.class);
        for (PDAnnotationTextMarkup a : list)
            assertNotNull(a.getNormalAppearanceStream());
        return list;
    }

    /** The display-space box of a saved markup's quads (PDF y flipped on the 792pt page). */
    private static RectF quadBox(PDAnnotationTextMarkup m) {
        float[] q = m.getQuadPoints();
        // The box starts as an empty rect at the first point, so the union below can only grow it;
        // each y is flipped, so a PDF y of 700 becomes a display y of 92.
        RectF r = new RectF(q[0], 792 - q[1], q[0], 792 - q[1]);
        // Quad points come as flat x,y pairs, so the step is 2; quads with PDF y values 700 and
        // 712 give a box from top 80 to bottom 92.
        for (int i = 0; i < q.length; i += 2) r.union(q[i], 792 - q[i + 1]);
        return r;
    }

    @Test
    public void highlightSelectedWordIsSavedOverThatWord() throws Exception {
        // An alpha of 128 is saved as a constant opacity of 128/255, which is about 0.502.
        markup.setMarkerupAttribute(KMPDFMarkupController.HIGHLIGHT, Color.RED, 128);
        touch.longPress(lines[0][1].centerX(), lines[0][1].centerY());
        assertTrue(select.highlightSelectedText());
        ReaderFixture.settle();

        List<PDAnnotationTextMarkup> saved = saved();
        assertEquals(1, saved.size());
        PDAnnotationTextMarkup h = saved.get(0);
        assertEquals("Highlight", h.getSubtype());
        // Color.RED is saved as the RGB components {1, 0, 0}.
        assertArrayEquals(new float[]{1, 0, 0}, h.getColor().getComponents(), 0.01f);
        assertEquals(128 / 255f, h.getConstantOpacity(), 0.01f);
        assertEquals("Ann", h.getTitlePopup());
        RectF box = quadBox(h), word = lines[0][1];
        // Horizontally the quad box must match the word's edges within 1pt; vertically it only has
        // to span the word's centre line.
        assertEquals(word.left, box.left, 1);
        assertEquals(word.right, box.right, 1);
        assertTrue(box.top <= word.centerY() && box.bottom >= word.centerY());
    }

    @Test
    public void eachKindFromASelection() throws Exception {
        int[] colors = {Color.GREEN, Color.BLUE, Color.MAGENTA};
        for (int k = 0; k < 3; k++) {
            // The kind is UNDERLINE + k, so k = 0, 1, 2 selects underline, strikeout and squiggly,
            // matching both the select call and the subtypes checked below.
            markup.setMarkerupAttribute(KMPDFMarkupController.UNDERLINE + k, colors[k], 255);
            touch.longPress(lines[k + 1][0].centerX(), lines[k + 1][0].centerY());
            assertTrue(k == 0 ? select.underlineSelectedText() : k == 1 ? select.strikeoutSelectedText() : select.squigglySelectedText());
        }
        List<PDAnnotationTextMarkup> saved = saved();
        String[] subtypes = {"Underline", "StrikeOut", "Squiggly"};
        for (int k = 0; k < 3; k++) {
            assertEquals(subtypes[k], saved.get(k).getSubtype());
            // toRGB drops the alpha byte, so it is ORed back in before comparing; Color.GREEN
            // 0xff00ff00 comes back as 0x00ff00, which becomes 0xff00ff00 again.
            assertEquals(colors[k], saved.get(k).getColor().toRGB() | 0xff000000);
            // Saved markups are compared in creation order: the k-th saved markup must end at the
            // right edge of the first word on line k + 1.
            assertEquals(lines[k + 1][0].right, quadBox(saved.get(k)).right, 1);
        }
    }

    @Test
    public void eachKindByDragging() throws Exception {
        // Highlight over lines 1-2 (one quad per line), then underline, strikeout, squiggly over lines 3, 4, 0.
        int[][] spans = {{1, 2}, {3, 3}, {4, 4}, {0, 0}};
        for (int k = 0; k < 4; k++) {
            // The kinds 0 to 3 map, in order, to highlight, underline, strikeout and squiggly, as
            // the subtypes array below expects.
            assertTrue(markup.startDrawMarkerup(k));
            TextWord[] first = lines[spans[k][0]], last = lines[spans[k][1]];
            // The drag runs from 1pt inside the first word's left edge to 1pt inside the last
            // word's right edge, so both ends land within words.
            touch.drag(first[0].left + 1, first[0].centerY(), last[last.length - 1].right - 1, last[0].centerY());
            assertTrue(markup.stopDrawMarkerup(k));
        }
        // After stopDrawMarkerup no edit mode is left active.
        assertEquals(KMPDFAnnotEditMode.Mode.NULL, f.factory.kmpdfAnnotEditMode.getPDFAnnotEditMode());
        // A drag after the mode has ended must not add a markup; the count below stays at 4.
        touch.drag(lines[1][0].centerX(), lines[1][0].centerY(), lines[1][1].centerX(), lines[1][1].centerY());

        List<PDAnnotationTextMarkup> saved = saved();
        assertEquals(4, saved.size());
        String[] subtypes = {"Highlight", "Underline", "StrikeOut", "Squiggly"};
        for (int k = 0; k < 4; k++) {
            assertEquals(subtypes[k], saved.get(k).getSubtype());
            TextWord[] last = lines[spans[k][1]];
            RectF box = quadBox(saved.get(k));
            assertEquals(lines[spans[k][0]][0].left, box.left, 1);
            assertEquals(last[last.length - 1].right, box.right, 1);
        }
        // Each quad is four points, or 8 floats: the highlight over two lines has 16, and the
        // one-line underline has 8.
        assertEquals(16, saved.get(0).getQuadPoints().length);
        assertEquals(8, saved.get(1).getQuadPoints().length);
    }

    @Test
    public void tappedMarkupIsEditedAndDeleted() throws Exception {
        // Collects the names reported by the menu item that PageTouch builds when an entry is
        // tapped.
        List<String> hits = new ArrayList<String>();
        markup.setAnnotMenuItem(PageTouch.menuItem(hits));
        markup.setMarkerupAttribute(KMPDFMarkupController.HIGHLIGHT, Color.RED, 128);
        touch.longPress(lines[0][1].centerX(), lines[0][1].centerY());
        select.highlightSelectedText();
        ReaderFixture.settle();

        // Tapping an existing markup selects it, enters MARKUP_MODIFY and shows its context menu.
        touch.tap(lines[0][1].centerX(), lines[0][1].centerY());
        assertEquals(KMPDFAnnotEditMode.Mode.MARKUP_MODIFY, f.factory.kmpdfAnnotEditMode.getPDFAnnotEditMode());
        KMPDFPageView pv = f.pageView();
        assertTrue(pv.deleteMarkupContextMenu.isShowing());
        PageTouch.tapFirst(pv.deleteMarkupContextMenu);
        // The first menu entry for a highlight reports HIGH_LIGHT.
        assertEquals("[HIGH_LIGHT]", hits.toString());
        assertEquals("brave", markup.getSelectMarkupText());
        // An alpha of 255 is saved as opacity 1 in the checks below.
        assertTrue(markup.modifySeletedMarkupAnnot(Color.BLUE, 255));
        assertTrue(markup.setFoucedMarkupAnnotNote("check this"));
        assertEquals("check this", markup.getFoucedMarkupAnnotNote());
        PDAnnotationTextMarkup h = saved().get(0);
        assertEquals(Color.BLUE, h.getColor().toRGB() | 0xff000000);
        assertEquals(1f, h.getConstantOpacity(), 0.01f);
        assertEquals("check this", h.getContents());

        // The page is settled again before the second tap, so that tap finds the modified markup.
        ReaderFixture.settle();
        touch.tap(lines[0][1].centerX(), lines[0][1].centerY());
        assertTrue(markup.deleteMarkupAnnotView());
        assertTrue(saved().isEmpty());
        // Once the markup is deleted, no markup is selected, so a modify call returns false.
        assertFalse(markup.modifySeletedMarkupAnnot(Color.RED, 255));
    }

    @Test
    public void linePensDrawWithTheChosenAlpha() {
        AnnotConfig c = f.factory.annotConfig;
        for (int type = KMPDFMarkupController.UNDERLINE; type <= KMPDFMarkupController.SQUIGGLY; type++)
            assertTrue(markup.setMarkerupAttribute(type, Color.BLUE, 60));
        // Each line kind has its own pen, and each must take on the alpha it was given.
        for (Paint pen : new Paint[]{c.markerPenPaint_underline, c.markerPenPaint_strikeout, c.markerPenPaint_squiggly})
            assertEquals(60, pen.getAlpha());
    }

    @Test
    public void touchingTheTappedMarkupOnAZoomedPageKeepsItSelected() throws Exception {
        markup.setMarkerupAttribute(KMPDFMarkupController.HIGHLIGHT, Color.RED, 128);
        touch.longPress(lines[0][1].centerX(), lines[0][1].centerY());
        select.highlightSelectedText();
        ReaderFixture.settle();
        touch.pinchOut();
        // pinchOut must leave the page view wider than the reader, which confirms the page really
        // is zoomed.
        assertTrue(f.pageView().getWidth() > f.factory.getReaderView().getWidth());
        touch.tap(lines[0][1].centerX(), lines[0][1].centerY());
        assertEquals(KMPDFAnnotEditMode.Mode.MARKUP_MODIFY, f.factory.kmpdfAnnotEditMode.getPDFAnnotEditMode());
        // A lone ACTION_DOWN on the already selected markup must keep MARKUP_MODIFY and its
        // selection box.
        touch.send(MotionEvent.ACTION_DOWN, lines[0][1].centerX(), lines[0][1].centerY());
        assertEquals(KMPDFAnnotEditMode.Mode.MARKUP_MODIFY, f.factory.kmpdfAnnotEditMode.getPDFAnnotEditMode());
        assertNotNull(f.pageView().mSelectView.mSelectTextBox);
    }

    @Test
    public void markupShowsOnTheRenderedPage() throws Exception {
        markup.setMarkerupAttribute(KMPDFMarkupController.HIGHLIGHT, Color.RED, 128);
        touch.longPress(lines[0][0].centerX(), lines[0][0].centerY());
        // Before the highlight, the word "Hello" has no reddish pixels; only the long-press
        // selection is in place.
        assertEquals(0, reddish(lines[0][0]));
        select.highlightSelectedText();
        ReaderFixture.settle();
        assertTrue(reddish(lines[0][0]) > 20);
    }

    /** Red-tinted pixels of the page view's rendered page inside a page rect. */
    private int reddish(RectF r) {
        // The rendered page is the bitmap of the page view's ImageView child.
        Bitmap bm = ((BitmapDrawable) f.child(ImageView.class).getDrawable()).getBitmap();
        // 612 is taken as the page width in points, so s maps page points to bitmap pixels; a
        // 1224px-wide bitmap gives s = 2, and a left edge of 72pt becomes pixel 144.
        float s = bm.getWidth() / 612f;
        int n = 0;
        for (int y = (int) (r.top * s); y < r.bottom * s; y++) {
            for (int x = (int) (r.left * s); x < r.right * s; x++) {
                int c = bm.getPixel(x, y);
                // Only clearly red pixels count. White background and dark text fail the green and
                // blue limits, while a half-opaque red over white (about 255, 127, 127) passes.
                if (Color.red(c) > 200 && Color.green(c) < 190 && Color.blue(c) < 190) n++;
            }
        }
        return n;
    }
}
