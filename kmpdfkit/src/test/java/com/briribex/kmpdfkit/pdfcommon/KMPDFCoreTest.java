/*
 * Checks that KMPDFCore opens the same two-page PDF both from a file path and from a byte array
 * with a MIME type. Both forms must give the same page count, page size and text. A file whose
 * content is plain text must make the constructor throw.
 */
package com.briribex.kmpdfkit.pdfcommon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.PointF;

import com.briribex.kmpdfkit.TestPdfs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class KMPDFCoreTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    private void checkTwoPages(KMPDFCore core) throws Exception {
        assertEquals(2, core.onCountPageSynchronized(false));
        PointF size = core.getPageSize(1);
        // Letter-sized pages measure 612 x 792 points; a tolerance of 0.5 allows for rounding.
        assertEquals(612f, size.x, 0.5f);
        assertEquals(792f, size.y, 0.5f);
        assertEquals(2, core.textLines(0).length);
        assertEquals("Hello", core.textLines(0)[0][0].w);
        // The text list for page 1 is a single string that ends in a space.
        assertArrayEquals(new Object[]{"Second page "}, core.getTextList(1).toArray());
    }

    @Test
    public void opensFromPathAndBuffer() throws Exception {
        File pdf = TestPdfs.make(tmp.getRoot(), "a.pdf", new String[]{"Hello world", "Line two"}, new String[]{"Second page"});
        checkTwoPages(new KMPDFCore(context, pdf.getAbsolutePath()));
        checkTwoPages(new KMPDFCore(context, Files.readAllBytes(pdf.toPath()), "application/pdf"));
    }

    @Test
    public void notAPdfThrows() throws Exception {
        File txt = tmp.newFile("plain.pdf");
        // The file is named .pdf but holds plain text, so it has to be rejected by its content.
        Files.write(txt.toPath(), "just some text".getBytes());
        try {
            new KMPDFCore(context, txt.getAbsolutePath());
            fail();
        } catch (Exception expected) {
        }
    }
}
