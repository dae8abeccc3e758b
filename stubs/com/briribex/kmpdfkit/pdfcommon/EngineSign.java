package com.briribex.kmpdfkit.pdfcommon;

import android.graphics.RectF;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationRubberStamp;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

/**
 * Image signatures for the engine stand-in (ShadowKMPDFCore): a Stamp annotation whose
 * appearance is the picture filling its rect, named (/NM) "KMSign_…" so that deleteAll finds
 * every one the document got.
 */
final class EngineSign {
    private static final String PREFIX = "KMSign_";

    static void add(PDDocument doc, PDPage p, RectF rect, String imagePath) throws IOException {
        PDImageXObject image = PDImageXObject.createFromFile(imagePath, doc);
        PDRectangle r = ShadowKMPDFCore.pdfRect(p, rect);
        PDAppearanceStream ap = EngineStamps.appearance(doc, p, rect.width(), rect.height());
        try (PDPageContentStream cs = new PDPageContentStream(doc, ap)) {
            cs.drawImage(image, 0, 0, rect.width(), rect.height());
        }
        PDAnnotationRubberStamp sign = new PDAnnotationRubberStamp();
        sign.setRectangle(r);
        sign.setAnnotationName(PREFIX + UUID.randomUUID());
        sign.setPrinted(true);
        PDAppearanceDictionary apd = new PDAppearanceDictionary();
        apd.setNormalAppearance(ap);
        sign.setAppearance(apd);
        ShadowKMPDFCore.addAnnot(p, sign);
    }

    /** Removes the image signatures from every page; true when there was one. */
    static boolean deleteAll(PDDocument doc) throws IOException {
        boolean removed = false;
        for (PDPage p : doc.getPages()) {
            List<PDAnnotation> annots = p.getAnnotations();
            if (annots.removeIf(a -> a.getAnnotationName() != null && a.getAnnotationName().startsWith(PREFIX))) {
                p.setAnnotations(annots);
                removed = true;
            }
        }
        return removed;
    }

    /** For a signature field: 1 unsigned, 2 signed; 0 for any other field. */
    static int state(PDField field) {
        if (!(field instanceof PDSignatureField))
            return 0;
        return ((PDSignatureField) field).getSignature() != null ? 2 : 1;
    }
}
