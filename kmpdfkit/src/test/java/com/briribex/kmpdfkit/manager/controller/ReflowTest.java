/*
 * Opens a three-page PDF inside a real Robolectric Activity through KMPDFFactory and turns reflow
 * on and off with the document controller. In reflow the reader's adapter becomes
 * KMPDFReflowAdapter, links are disabled and each page shows as a TextView of its text; the test
 * moves between pages by a swipe and by gotoPage, then checks that leaving reflow shows page views
 * again at the page reflow had reached.
 */
package com.briribex.kmpdfkit.manager.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.briribex.kmpdfkit.ReaderFixture;
import com.briribex.kmpdfkit.TestPdfs;
import com.briribex.kmpdfkit.manager.KMPDFFactory;
import com.briribex.kmpdfkit.pdfcommon.FilePicker;
import com.briribex.kmpdfkit.pdfcommon.KMPDFPageView;
import com.briribex.kmpdfkit.pdfcommon.KMPDFReflowAdapter;
import com.briribex.kmpdfkit.pdfcommon.KMPDFReflowView;
import com.briribex.kmpdfkit.pdfcommon.ReaderView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReflowTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** An app's Activity that can pick files, as the page adapter expects of its context. */
    public static class PickerActivity extends Activity implements FilePicker.FilePickerSupport {
        /**
         * Left empty: no test here asks for a file pick, the class only has to provide the
         * interface.
         */
        public void performPickFor(FilePicker picker) {
        }
    }

    /** A finger from the bottom of the reader to its top. */
    private static void swipeUp(ReaderView reader) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        // Eleven events 30ms apart: DOWN at i = 0, UP at i = 10, MOVE between.
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // The finger stays at the horizontal centre while y falls from 95% of the height by 9%
            // a step, ending at 0.95 - 0.9 = 5%.
            reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 30 * i, action, reader.getWidth() / 2f, reader.getHeight() * (0.95f - 0.09f * i), 0));
        }
        // Lets the fling and the page change finish before the caller checks the displayed view.
        ReaderFixture.settle();
    }

    @Test
    public void reflowShowsThePagesTextAndGoesBackToPages() throws Exception {
        Activity activity = Robolectric.buildActivity(PickerActivity.class).setup().get();
        KMPDFFactory factory = new KMPDFFactory(activity, TestPdfs.make(tmp.getRoot(), "r.pdf",
                new String[]{"First page", "words"}, new String[]{"Second page"}, new String[]{"Third page"}).getPath(), null);
        ReaderView reader = factory.getReaderView();
        // The reader must be attached and laid out, or it shows no page view to check.
        activity.setContentView(reader);
        ReaderFixture.settle();
        KMPDFDocumentController c = (KMPDFDocumentController) factory.getController(KMPDFFactory.ControllerType.DOCUMENT);

        assertTrue(c.reflowModeSet(true));
        ReaderFixture.settle();
        assertTrue(reader.getAdapter() instanceof KMPDFReflowAdapter);
        assertFalse(reader.mLinksEnabled);
        TextView shown = (KMPDFReflowView) reader.getDisplayedView();
        // The page's two text lines come out separated by a blank line; trim drops padding at the
        // ends.
        assertEquals("First page\n\nwords", shown.getText().toString().trim());
        // A positive height shows the reflow view was laid out, not only created.
        assertTrue(shown.getHeight() > 0);
        swipeUp(reader);
        assertEquals("Second page", ((TextView) reader.getDisplayedView()).getText().toString().trim());
        assertTrue(c.gotoPage(2));
        ReaderFixture.settle();
        assertEquals("Third page", ((TextView) reader.getDisplayedView()).getText().toString().trim());

        assertTrue(c.reflowModeSet(false));
        ReaderFixture.settle();
        // Back in page mode the displayed KMPDFPageView is index 2, the page reflow had reached.
        assertEquals(2, ((KMPDFPageView) reader.getDisplayedView()).getPage());
    }
}
