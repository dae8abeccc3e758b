package com.briribex.kmpdfkit.pdfcommon;

import android.graphics.PointF;
import android.graphics.RectF;

import com.briribex.kmpdfkit.annotation.Annotation;
import com.briribex.kmpdfkit.annotation.freeText.bean.FreeTextAnnotation;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFreeText;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;

import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

/**
 * FreeText annotations for the engine stand-in (ShadowKMPDFCore): left-aligned text, one line per
 * '\n', in a box sized to the text whose lower-left corner is the given point. The font name is
 * kept as the /DA font name; the text is drawn in the base-14 font of that name, and a name that
 * is no base-14 font is drawn as Helvetica under that name.
 */
final class EngineFreeText {
    private static final float LEADING = 1.2f;

    private EngineFreeText() {
    }

    /** Adds a FreeText by author to the page; colours and alpha 0–255. */
    static void add(PDDocument doc, PDPage page, String author, PointF point, String text, String font, float size,
                    float[] rgba, float alpha) throws IOException {
        PDAnnotationFreeText a = new PDAnnotationFreeText();
        a.setTitlePopup(author);
        a.setCreationDate(Calendar.getInstance());
        a.setPrinted(true);
        set(doc, page, a, point, text, font, size, rgba, alpha);
        ShadowKMPDFCore.addAnnot(page, a);
    }

    /** Sets text, style and place of a FreeText and draws its appearance. */
    static void set(PDDocument doc, PDPage page, PDAnnotationFreeText a, PointF point, String text, String font, float size,
                    float[] rgba, float alpha) throws IOException {
        Standard14Fonts.FontName mapped = Standard14Fonts.getMappedFontName(font);
        PDType1Font f = new PDType1Font(mapped != null ? mapped : Standard14Fonts.FontName.HELVETICA);
        String[] lines = text.split("\n", -1);
        float width = 0;
        for (String line : lines)
            width = Math.max(width, f.getStringWidth(line) / 1000 * size);
        float height = lines.length * size * LEADING;
        a.setRectangle(ShadowKMPDFCore.pdfRect(page, new RectF(point.x, point.y - height, point.x + width, point.y)));
        a.setContents(text);
        a.setDefaultAppearance(String.format(Locale.ROOT, "/%s %s Tf %s %s %s rg", font, size,
                rgba[0] / 255, rgba[1] / 255, rgba[2] / 255));
        a.setConstantOpacity(alpha / 255);
        a.setModifiedDate(Calendar.getInstance());

        PDAppearanceStream ap = new PDAppearanceStream(doc);
        ap.setBBox(new PDRectangle(width, height));
        ap.setResources(new PDResources());
        ap.setMatrix(AffineTransform.getRotateInstance(Math.toRadians(page.getRotation())));
        try (PDPageContentStream cs = new PDPageContentStream(doc, ap)) {
            PDExtendedGraphicsState gs = new PDExtendedGraphicsState();
            gs.setNonStrokingAlphaConstant(alpha / 255);
            cs.setGraphicsStateParameters(gs);
            cs.setNonStrokingColor(rgba[0] / 255, rgba[1] / 255, rgba[2] / 255);
            cs.beginText();
            cs.setFont(f, size);
            cs.setLeading(size * LEADING);
            cs.newLineAtOffset(0, height - size);
            for (String line : lines) {
                cs.showText(line);
                cs.newLine();
            }
            cs.endText();
        }
        PDAppearanceDictionary appearance = new PDAppearanceDictionary();
        appearance.setNormalAppearance(ap);
        a.setAppearance(appearance);
    }

    /** A FreeText as the Java side reads it: display rect, text, /DA font name, size, {R,G,B,A} 0–255. */
    static FreeTextAnnotation get(PDPage page, PDAnnotation a) {
        if (!(a instanceof PDAnnotationFreeText))
            return null;
        String da = ((PDAnnotationFreeText) a).getDefaultAppearance();
        String[] t = da == null ? new String[0] : da.trim().split("\\s+");
        String font = "Helvetica";
        float size = 12;
        float[] rgb = {0, 0, 0};
        for (int i = 0; i < t.length; i++) {
            if (t[i].equals("Tf") && i >= 2) {
                font = t[i - 2].substring(1);
                size = Float.parseFloat(t[i - 1]);
            } else if (t[i].equals("rg") && i >= 3) {
                rgb = new float[]{Float.parseFloat(t[i - 3]), Float.parseFloat(t[i - 2]), Float.parseFloat(t[i - 1])};
            } else if (t[i].equals("g") && i >= 1) {
                float g = Float.parseFloat(t[i - 1]);
                rgb = new float[]{g, g, g};
            } else if (t[i].equals("k") && i >= 4) {
                float k = 1 - Float.parseFloat(t[i - 1]);
                rgb = new float[]{(1 - Float.parseFloat(t[i - 4])) * k, (1 - Float.parseFloat(t[i - 3])) * k, (1 - Float.parseFloat(t[i - 2])) * k};
            }
        }
        RectF r = ShadowKMPDFCore.displayRect(page, a.getRectangle());
        float opacity = ((PDAnnotationFreeText) a).getConstantOpacity();
        return new FreeTextAnnotation(r.left, r.top, r.right, r.bottom, Annotation.Type.FREETEXT.ordinal(), a.getContents(), font, size,
                new float[]{rgb[0] * 255, rgb[1] * 255, rgb[2] * 255, opacity * 255});
    }
}
