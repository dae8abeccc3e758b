package com.briribex.kmpdfkit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.briribex.kmpdfkit.manager.KMPDFFactory;
import com.briribex.kmpdfkit.manager.listener.KMPDFDocumentMessageCallback;
import com.briribex.kmpdfkit.pdfcommon.KMPDFPageView;

import org.robolectric.Robolectric;

import java.io.File;

/** An Activity showing a factory's reader view, as an app sets it up. */
public class ReaderFixture {
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final KMPDFFactory factory;

    public ReaderFixture(File pdf, KMPDFDocumentMessageCallback callback) throws InterruptedException {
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

    /** Runs the main looper until the background work (page renders, searches) has reached it. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
