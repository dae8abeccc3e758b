/*
 * Builds a three-page PDF whose middle page has no text, opens it in a reader fixture and checks
 * the document controller's text access and its text and HTML export. Words, characters and plain
 * text are read straight from the controller. Each export writes into a fresh temporary folder.
 * The export helper then reads back the one file written, after checking that its name follows the
 * document-name pattern.
 */
package com.briribex.kmpdfkit.manager.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.briribex.kmpdfkit.ReaderFixture;
import com.briribex.kmpdfkit.TestPdfs;
import com.briribex.kmpdfkit.manager.KMPDFFactory;
import com.briribex.kmpdfkit.pdfcommon.TextChar;
import com.briribex.kmpdfkit.pdfcommon.TextWord;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TextExportTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private KMPDFDocumentController c;

    @Before
    public void setUp() throws Exception {
        // Page 0 has two lines. Page 1 gets an empty array, so it has no text. Page 2 has "Last
        // page". The null second argument means no document message callback.
        ReaderFixture f = new ReaderFixture(TestPdfs.make(tmp.getRoot(), "doc.pdf",
                new String[]{"Hello big world", "Tom & Jerry"}, new String[]{}, new String[]{"Last page"}), null);
        c = f.controller(KMPDFFactory.ControllerType.DOCUMENT);
    }

    /** The text of the only file written into a new folder by export. */
    private String export(String suffix, java.util.function.Consumer<String> export) throws Exception {
        File dir = tmp.newFolder();
        export.accept(dir.getPath());
        File[] files = dir.listFiles();
        if (files.length == 0)
            return null;
        assertEquals(1, files.length);
        // Either extension is accepted because the same helper serves both the text and the HTML
        // exports.
        assertTrue(files[0].getName(), files[0].getName().matches("doc-" + suffix + "\\d{14}\\.(txt|html)"));
        return new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void pagesTextComesOutAsWordsCharsStringsAndFiles() throws Exception {
        // Lines hold words in reading order: the third word of the first line is "world", and its
        // left edge lies right of the right edge of "big".
        TextWord[][] lines = c.textLines(0);
        assertEquals(2, lines.length);
        assertEquals("world", lines[0][2].w);
        assertTrue(lines[0][2].left > lines[0][1].right);
        TextChar[][][][] chars = c.getPageChars(2);
        assertEquals('L', chars[0][0][0][0].c);
        // Per-page text ends every line with a newline. The whole-document export adds a blank
        // line after each page that has text, and the empty page 1 contributes nothing.
        assertEquals("Hello big world\nTom & Jerry\n", c.getTextFromPDF(0));

        assertEquals("Hello big world\n\nTom & Jerry\n\nLast page\n\n", export("", c::covertPDFToOneTxt));
        assertEquals("Last page\n\n", export("page_2-", p -> c.covertPDFEachPageToOneTxt(2, p)));
        String html = export("", c::covertPDFToOneHtml);
        // The HTML export escapes "&" as "&amp;" and keeps the pages in order.
        assertTrue(html, html.contains("Hello big world") && html.contains("Tom &amp; Jerry")
                && html.indexOf("Jerry") < html.indexOf("Last page"));
        String page = export("page_2-", p -> c.covertPDFEachPageToOneHtml(2, p));
        assertTrue(page, page.contains("Last page") && !page.contains("Hello"));
    }

    @Test
    public void aPageWithoutTextHasNoLinesAndWritesNoHtml() throws Exception {
        // On a page without text, textLines gives null rather than an empty array, while
        // getPageChars gives an empty array. The text export still writes an empty file, but the
        // HTML export writes none, so the helper returns null.
        assertNull(c.textLines(1));
        assertEquals(0, c.getPageChars(1).length);
        assertEquals("", c.getTextFromPDF(1));
        assertEquals("", export("page_1-", p -> c.covertPDFEachPageToOneTxt(1, p)));
        assertNull(export("page_1-", p -> c.covertPDFEachPageToOneHtml(1, p)));
    }
}
