/*
 * Builds a three-page PDF with PDFBox, opens it through the reader fixture and readies read-aloud
 * by enabling it on the document controller and then firing the init listener that Robolectric's
 * TextToSpeech shadow stored. Each test starts speech in one TTSMode and checks two things: the
 * text the shadow recorded, and the highlight boxes that next() reads from the page view after
 * running queued main-looper tasks one at a time. The global Config.isEnableTTS flag is static, so
 * tear-down clears it before later tests run.
 */
package com.briribex.kmpdfkit.manager.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;

import com.briribex.kmpdfkit.ReaderFixture;
import com.briribex.kmpdfkit.globaldata.Config;
import com.briribex.kmpdfkit.manager.KMPDFFactory;
import com.briribex.kmpdfkit.pdfcommon.KMPDFReaderView.TTSMode;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReadAloudTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ReaderFixture f;
    private KMPDFDocumentController c;
    private ShadowTextToSpeech tts;

    /** Page 1: a paragraph of two sentences over two lines, then one of one sentence; page 2 has no text. */
    @Before
    public void setUp() throws Exception {
        File file = new File(tmp.getRoot(), "t.pdf");
        try (PDDocument doc = new PDDocument()) {
            // The two empty strings still move the baseline 14pt each, so "Part two." sits at 700
            // - 4 * 14 = 644, a 42pt gap against 14pt inside the paragraph; the empty middle array
            // gives page 2 no text.
            for (String[] lines : new String[][]{{"Read this first. Then", "read this one.", "", "", "Part two."}, {}, {"Last words."}}) {
                PDPage page = new PDPage();
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                    cs.newLineAtOffset(72, 700);
                    for (String line : lines) {
                        cs.showText(line);
                        cs.newLineAtOffset(0, -14);
                    }
                    cs.endText();
                }
            }
            doc.save(file);
        }
        f = new ReaderFixture(file, null);
        c = f.controller(KMPDFFactory.ControllerType.DOCUMENT);
        // enableTTS must succeed first, because the shadow fetched on the next line is the last
        // TextToSpeech created.
        assertTrue(c.enableTTS(true));
        tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The test calls the stored listener with SUCCESS itself, so the controller sees an
        // initialised engine before any test speaks.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    @After
    public void tearDown() {
        Config.isEnableTTS = false;
    }

    /** Runs the next posted utterance callback; returns the highlighted boxes while one shows. */
    private List<RectF> next() {
        // Runs only one queued task, so each call advances the utterance callbacks by a single
        // step.
        shadowOf(Looper.getMainLooper()).runOneTask();
        View highlight = ReflectionHelpers.getField(f.pageView(), "kmttsTextView");
        // Copies lineRects, so later changes to the view's list do not alter boxes the test keeps;
        // a hidden highlight gives null.
        return highlight.getVisibility() == View.VISIBLE ? new ArrayList<RectF>(ReflectionHelpers.<List<RectF>>getField(highlight, "lineRects")) : null;
    }

    @Test
    public void readingAPageSpeaksItsSentencesInOrderWithEachHighlighted() throws Exception {
        assertTrue(c.startTextToSpeech(TTSMode.PRE_PAGE));
        // Sentences are split at each period, which is dropped; the second keeps its leading space
        // and joins its two PDF lines into one utterance.
        assertEquals(Arrays.asList("Read this first", " Then read this one", "Part two"), tts.getSpokenTextList());
        // The stand-in starts the utterances in turn, then ends them.
        assertEquals(1, next().size());
        // The first sentence fits on one line, giving one box; the second spans two lines and
        // gives two.
        List<RectF> two = next();
        assertEquals(2, two.size());
        // The first box starts after "Read this first." mid-line, so its left is right of the
        // second line's box at the margin.
        assertTrue(two.get(0).left > two.get(1).left);
        // Boxes are in top-down screen order: the first line ends above where the second begins.
        assertTrue(two.get(0).bottom <= two.get(1).top);
        assertEquals(1, next().size());
        // idle() drains the remaining done callbacks, after which the highlight is hidden and
        // next() gives null.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, next());
        assertTrue(c.stopTextToSpeech());
        // After stopping, arbitrary text can be spoken directly without any highlight.
        assertTrue(c.readByTextToSpeech("Any text"));
        assertEquals("Any text", tts.getLastSpokenText());
    }

    @Test
    public void sentenceModeReadsOneSentenceAtATimeAndWraps() throws Exception {
        List<List<RectF>> shown = new ArrayList<List<RectF>>();
        for (String sentence : new String[]{"Read this first", " Then read this one", "Part two", "Read this first"}) {
            // Each call speaks the single next sentence; idle() below finishes it first, and the
            // fourth call wraps to the first sentence rather than going on to page 3.
            c.startTextToSpeech(TTSMode.PRE_SENTENCE);
            assertEquals(sentence, tts.getLastSpokenText());
            shown.add(next());
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, shown.get(1).size());
        // The wrapped sentence is highlighted with exactly the boxes it had the first time.
        assertEquals(shown.get(0), shown.get(3));
    }

    @Test
    public void aPageViewReusedForAnotherPageHighlightsThatPagesSentences() throws Exception {
        // Page 3 is shown once, so its size is known.
        c.gotoPage(2);
        ReaderFixture.settle();
        c.gotoPage(0);
        ReaderFixture.settle();
        c.startTextToSpeech(TTSMode.PRE_SENTENCE);
        RectF first = next().get(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The reader hands a page view it no longer shows back to its adapter for another page.
        f.factory.getReaderView().getAdapter().getView(2, f.pageView(), f.factory.getReaderView());
        ReaderFixture.settle();
        c.startTextToSpeech(TTSMode.PRE_SENTENCE);
        assertEquals("Last words", tts.getLastSpokenText());
        // "Last words" is shorter than "Read this first", so a narrower box shows the new page's
        // geometry was used.
        assertTrue(next().get(0).width() < first.width());
    }

    @Test
    public void paragraphModeHighlightsTheParagraphsOwnSentences() throws Exception {
        c.startTextToSpeech(TTSMode.PRE_PARAGRAPH);
        // A paragraph mode start speaks only the first paragraph's two sentences; the 42pt gap
        // ends it.
        assertEquals(Arrays.asList("Read this first", " Then read this one"), tts.getSpokenTextList());
        RectF line1 = next().get(0);
        shadowOf(Looper.getMainLooper()).idle();
        c.startTextToSpeech(TTSMode.PRE_PARAGRAPH);
        assertEquals("Part two", tts.getLastSpokenText());
        RectF part2 = next().get(0);
        // Both paragraphs start at the 72pt margin, and the second lies wholly below the first
        // line.
        assertEquals(line1.left, part2.left, 0.01f);
        assertTrue(part2.top > line1.bottom);
    }

    @Test
    public void continuousModeGoesOnPastAPageWithoutText() throws Exception {
        c.startTextToSpeech(TTSMode.CONTINUES);
        // Continuous mode chains every utterance, skipping the empty page 2 and ending on page
        // index 2.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, c.getCurrentPageNum());
        assertEquals(Arrays.asList("Read this first", " Then read this one", "Part two", "Last words"), tts.getSpokenTextList());
    }
}
