package com.briribex.kmpdfkit.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;

import com.briribex.kmpdfkit.ReaderFixture;
import com.briribex.kmpdfkit.TestPdfs;
import com.briribex.kmpdfkit.manager.KMPDFFactory;
import com.briribex.kmpdfkit.manager.controller.KMPDFDocumentController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Runs the example on the PDF that -Dpdf names (an absolute path): prints the file's name, its page
 * count and the shown page, and writes a PNG of the screen to -Dpng (default target/example.png) once page 1
 * has been drawn (waiting a minute at most).
 * Without -Dpdf it runs on a 3-page PDF it makes and checks what it prints.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Whether page 1's render has finished (its picture is in place), or no page is to be shown. */
    private static boolean drawn(KMPDFFactory factory) {
        if (factory.core == null || factory.needsPassword()) return true;
        View page = factory.getReaderView().getDisplayedView();
        ImageView picture = page == null ? null : ReflectionHelpers.getField(page, "mEntire");
        return picture != null && picture.getDrawable() != null;
    }

    @Test
    public void showsThePdf() throws Exception {
        String path = System.getProperty("pdf");
        boolean made = path == null;
        if (made) {
            path = TestPdfs.make(tmp.getRoot(), "three.pdf", new String[]{"Page one"}, new String[]{"Page two"}, new String[]{"Page three"}).getAbsolutePath();
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class).putExtra(ExampleActivity.EXTRA_PATH, path);
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
        long end = System.currentTimeMillis() + 60000;
        do {
            ReaderFixture.settle();
        } while (!drawn(activity.kmpdfFactory) && System.currentTimeMillis() < end);

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("png", "target/example.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("file: " + activity.kmpdfFactory.getFileName());
        if (activity.kmpdfFactory.core == null) {
            System.out.println("not opened; screen: " + png.getAbsolutePath());
            return;
        }
        KMPDFDocumentController document = (KMPDFDocumentController) activity.kmpdfFactory.getController(KMPDFFactory.ControllerType.DOCUMENT);
        System.out.println("pages: " + document.getDocumentPageCount(false));
        System.out.println("shown page: " + (document.getCurrentPageNum() + 1));
        System.out.println("screen: " + png.getAbsolutePath());
        if (made) {
            assertEquals(3, document.getDocumentPageCount(false));
            assertEquals(0, document.getCurrentPageNum());
            assertTrue(drawn(activity.kmpdfFactory));
        }
    }
}
