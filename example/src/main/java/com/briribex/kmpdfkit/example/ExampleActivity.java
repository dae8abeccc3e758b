/*
 * Opens the PDF named by the launching Intent's "path" extra through a KMPDFFactory and shows the
 * SDK reader view. If the open fails, it shows one line with the error code and message instead.
 * The factory is closed when the activity is destroyed.
 */
package com.briribex.kmpdfkit.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.briribex.kmpdfkit.manager.KMPDFFactory;
import com.briribex.kmpdfkit.manager.listener.KMPDFDocumentMessageCallback;

/**
 * Shows the PDF whose path the Intent gives (extra "path") in the SDK's reader view.
 */
public class ExampleActivity extends Activity implements KMPDFDocumentMessageCallback {
    public static final String EXTRA_PATH = "path";

    /**
     * Public so ExampleRunTest can reach the factory's core, reader view and controllers.
     */
    public KMPDFFactory kmpdfFactory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        kmpdfFactory = new KMPDFFactory(this, getIntent().getStringExtra(EXTRA_PATH), this);
        // A failed open is reported through onDocumentLoadError while the factory is still being
        // built, so the error text is already the content here and must not be replaced.
        if (kmpdfFactory.core != null) {
            setContentView(kmpdfFactory.getReaderView());
        }
    }

    @Override
    protected void onDestroy() {
        kmpdfFactory.destroy();
        super.onDestroy();
    }

    @Override
    public void onDocumentLoadError(ERROR_CODE errorCode, String message) {
        TextView error = new TextView(this);
        error.setText(errorCode + ": " + message);
        setContentView(error);
    }

    @Override
    public void onDocumentCanProof(boolean canProof) {
    }

    @Override
    public void onDocumentIsProofing(boolean isProofing) {
    }
}
