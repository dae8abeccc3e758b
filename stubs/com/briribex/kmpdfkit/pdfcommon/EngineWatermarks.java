package com.briribex.kmpdfkit.pdfcommon;

import android.graphics.RectF;

import com.briribex.kmpdfkit.watermark.KMImageWatermark;
import com.briribex.kmpdfkit.watermark.KMTextWatermark;
import com.briribex.kmpdfkit.watermark.KMWatermark;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;

import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Watermarks for the engine stand-in (ShadowKMPDFCore): one /Watermark annotation per page,
 * named (/NM) by the watermark id, centred on the displayed page at the watermark's rect size,
 * drawn half-transparent and upright. What is needed to rebuild the KMWatermark is kept in
 * private keys of the annotation.
 */
final class EngineWatermarks {
    private static final COSName TYPE = COSName.getPDFName("WMType");
    private static final COSName RECT = COSName.getPDFName("WMRect");
    private static final COSName TEXT = COSName.getPDFName("WMText");
    private static final COSName FONT = COSName.getPDFName("WMFont");
    private static final COSName SIZE = COSName.getPDFName("WMSize");
    private static final COSName IMAGE = COSName.getPDFName("WMImage");
    private static final COSName W = COSName.getPDFName("WMW");
    private static final COSName H = COSName.getPDFName("WMH");

    private EngineWatermarks() {
    }

    static boolean isWatermark(PDAnnotation a) {
        return a.getCOSObject().containsKey(TYPE);
    }

    static void add(PDDocument doc, KMWatermark w) throws IOException {
        String id = w.getId() != null ? w.getId() : UUID.randomUUID().toString();
        float[] r = w.getRect();
        float width = r[2] - r[0], height = r[3] - r[1];
        PDImageXObject image = w instanceof KMImageWatermark
                ? PDImageXObject.createFromFile(((KMImageWatermark) w).getImagePath(), doc) : null;
        for (PDPage page : doc.getPages()) {
            PDAppearanceStream ap = new PDAppearanceStream(doc);
            ap.setBBox(new PDRectangle(width, height));
            ap.setResources(new PDResources());
            ap.setMatrix(AffineTransform.getRotateInstance(Math.toRadians(page.getRotation())));
            try (PDPageContentStream cs = new PDPageContentStream(doc, ap)) {
                PDExtendedGraphicsState gs = new PDExtendedGraphicsState();
                gs.setNonStrokingAlphaConstant(0.5f);
                cs.setGraphicsStateParameters(gs);
                if (image != null) {
                    cs.drawImage(image, 0, 0, width, height);
                } else {
                    KMTextWatermark t = (KMTextWatermark) w;
                    Standard14Fonts.FontName name = Standard14Fonts.getMappedFontName(t.getFontname());
                    cs.beginText();
                    cs.setFont(new PDType1Font(name != null ? name : Standard14Fonts.FontName.HELVETICA), t.getFontsize());
                    cs.setNonStrokingColor(0.5f);
                    cs.newLineAtOffset(t.getFontsize() / 2, t.getFontsize() * 0.2f);
                    cs.showText(t.getText());
                    cs.endText();
                }
            }
            COSDictionary d = new COSDictionary();
            d.setItem(COSName.TYPE, COSName.ANNOT);
            d.setItem(COSName.SUBTYPE, COSName.getPDFName("Watermark"));
            d.setInt(TYPE, w.getType());
            COSArray rect = new COSArray();
            for (float f : r)
                rect.add(new COSFloat(f));
            d.setItem(RECT, rect);
            if (w instanceof KMTextWatermark) {
                d.setString(TEXT, ((KMTextWatermark) w).getText());
                d.setString(FONT, ((KMTextWatermark) w).getFontname());
                d.setFloat(SIZE, ((KMTextWatermark) w).getFontsize());
            } else if (w instanceof KMImageWatermark) {
                d.setString(IMAGE, ((KMImageWatermark) w).getImagePath());
                d.setFloat(W, ((KMImageWatermark) w).getW());
                d.setFloat(H, ((KMImageWatermark) w).getH());
            }
            PDAnnotation a = PDAnnotation.createAnnotation(d);
            PDAppearanceDictionary apd = new PDAppearanceDictionary();
            apd.setNormalAppearance(ap);
            a.setAppearance(apd);
            float[] size = ShadowKMPDFCore.displaySize(page);
            RectF area = new RectF((size[0] - width) / 2, (size[1] - height) / 2, (size[0] + width) / 2, (size[1] + height) / 2);
            a.setRectangle(ShadowKMPDFCore.pdfRect(page, area));
            a.setAnnotationName(id);
            a.setPrinted(true);
            a.setLocked(true);
            ShadowKMPDFCore.addAnnot(page, a);
        }
    }

    /** Each watermark once, in the order first met. */
    static KMWatermark[] list(PDDocument doc) throws IOException {
        Map<String, KMWatermark> found = new LinkedHashMap<String, KMWatermark>();
        for (PDPage page : doc.getPages()) {
            for (PDAnnotation a : page.getAnnotations()) {
                COSDictionary d = a.getCOSObject();
                String id = a.getAnnotationName();
                if (!isWatermark(a) || found.containsKey(id))
                    continue;
                COSArray rect = d.getCOSArray(RECT);
                float[] r = rect != null ? rect.toFloatArray() : new float[4];
                found.put(id, d.getInt(TYPE) == KMWatermark.TYPE_TEXT
                        ? new KMTextWatermark(id, r, d.getString(TEXT), d.getString(FONT), d.getFloat(SIZE))
                        : new KMImageWatermark(id, r, d.getString(IMAGE), d.getFloat(W), d.getFloat(H)));
            }
        }
        return found.values().toArray(new KMWatermark[0]);
    }

    /** Removes watermark {@code id} from every page; true if any was removed. */
    static boolean delete(PDDocument doc, String id) throws IOException {
        boolean removed = false;
        for (PDPage page : doc.getPages()) {
            List<PDAnnotation> annots = page.getAnnotations();
            if (annots.removeIf(a -> isWatermark(a) && id.equals(a.getAnnotationName()))) {
                page.setAnnotations(annots);
                removed = true;
            }
        }
        return removed;
    }
}
