package com.briribex.kmpdfkit.manager.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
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
        public void performPickFor(FilePicker picker) {
        }
    }

    @Test
    public void reflowShowsThePagesTextAndGoesBackToPages() throws Exception {
        Activity activity = Robolectric.buildActivity(PickerActivity.class).setup().get();
        KMPDFFactory factory = new KMPDFFactory(activity, TestPdfs.make(tmp.getRoot(), "r.pdf",
                new String[]{"First page", "words"}, new String[]{"Second page"}).getPath(), null);
        ReaderView reader = factory.getReaderView();
        activity.setContentView(reader);
        ReaderFixture.settle();
        KMPDFDocumentController c = (KMPDFDocumentController) factory.getController(KMPDFFactory.ControllerType.DOCUMENT);

        assertTrue(c.reflowModeSet(true));
        ReaderFixture.settle();
        assertTrue(reader.getAdapter() instanceof KMPDFReflowAdapter);
        assertFalse(reader.mLinksEnabled);
        TextView shown = (KMPDFReflowView) reader.getDisplayedView();
        assertEquals("First page\n\nwords", shown.getText().toString().trim());
        assertTrue(shown.getHeight() > 0);
        reader.setDisplayedViewIndex(1);
        ReaderFixture.settle();
        assertEquals("Second page", ((TextView) reader.getDisplayedView()).getText().toString().trim());

        assertTrue(c.reflowModeSet(false));
        ReaderFixture.settle();
        assertEquals(1, ((KMPDFPageView) reader.getDisplayedView()).getPage());
    }
}
