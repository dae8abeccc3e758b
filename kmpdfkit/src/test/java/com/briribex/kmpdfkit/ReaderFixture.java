package com.briribex.kmpdfkit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.briribex.kmpdfkit.manager.KMPDFFactory;
import com.briribex.kmpdfkit.manager.controller.KMPDFDocumentController;
import com.briribex.kmpdfkit.manager.listener.KMPDFDocumentMessageCallback;
import com.briribex.kmpdfkit.pdfcommon.KMPDFPageView;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** An Activity showing a factory's reader view, as an app sets it up. */
public class ReaderFixture {
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final File pdf;
    public final KMPDFFactory factory;

    public ReaderFixture(File pdf, KMPDFDocumentMessageCallback callback) throws InterruptedException {
        this.pdf = pdf;
        factory = new KMPDFFactory(activity, pdf.getAbsolutePath(), callback);
        if (factory.core != null) {
            activity.setContentView(factory.getReaderView());
            settle();
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T controller(KMPDFFactory.ControllerType type) {
        return (T) factory.getController(type);
    }

    public KMPDFPageView pageView() {
        return (KMPDFPageView) factory.getReaderView().getDisplayedView();
    }

    /** The page view's child of class c, or null. */
    public <T extends View> T child(Class<T> c) {
        for (int i = 0; i < pageView().getChildCount(); i++) {
            if (c.isInstance(pageView().getChildAt(i)))
                return c.cast(pageView().getChildAt(i));
        }
        return null;
    }

    /** Saves through the document controller; the annotations on page 1 of the saved file, each of that type. */
    public <T> List<T> saved(Class<T> type) throws Exception {
        settle();
        assertTrue(((KMPDFDocumentController) controller(KMPDFFactory.ControllerType.DOCUMENT)).save());
        List<T> list = new ArrayList<T>();
        for (PDAnnotation a : Loader.loadPDF(Files.readAllBytes(pdf.toPath())).getPage(0).getAnnotations())
            list.add(type.cast(a));
        return list;
    }

    /** Runs the main looper until the background work (page renders, searches) has reached it. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
