package com.briribex.kmpdfkit.pdfcommon;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import com.briribex.kmpdfkit.annotation.stamp.StampConfig.StandardColor;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationRubberStamp;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;

/**
 * Stamp annotations for the engine stand-in (ShadowKMPDFCore), each with an appearance of its own:
 * a standard stamp shows its name in a frame, a text stamp its text (and date line) in the outline
 * and colours of its style, an image stamp the picture filling its rect.
 */
final class EngineStamps {
    /** Text, line and fill colour of the text stamp styles, by PDF_STAMP_STYLE ordinal: black, red, green, blue. */
    private static final int[][] STYLES = {
            {StandardColor.text_black, StandardColor.text_black, StandardColor.bg_white},
            {StandardColor.text_red, StandardColor.line_red, StandardColor.bg_red},
            {StandardColor.text_green, StandardColor.line_green, StandardColor.bg_green},
            {StandardColor.text_blue, StandardColor.line_blue, StandardColor.bg_blue}};
    /** Text stamp metrics in points, as KMPDFStampTextView lays them out in dp. */
    private static final float TEXT_SIZE = 20, DATE_SIZE = 11, PADDING = 8, STROKE = 2, SPACING = 1.17f;

    private EngineStamps() {
    }

    /** An empty appearance of the display size w × h, upright on the page. */
    static PDAppearanceStream appearance(PDDocument doc, PDPage page, float w, float h) {
        PDAppearanceStream ap = new PDAppearanceStream(doc);
        ap.setBBox(new PDRectangle(w, h));
        ap.setResources(new PDResources());
        ap.setMatrix(AffineTransform.getRotateInstance(Math.toRadians(page.getRotation())));
        return ap;
    }

    /** Adds a Stamp with appearance ap at display rect r. */
    private static void add(PDPage page, String author, RectF r, String name, String contents, PDAppearanceStream ap)
            throws IOException {
        PDAnnotationRubberStamp a = new PDAnnotationRubberStamp();
        if (name != null)
            a.setName(name);
        a.setContents(contents);
        a.setTitlePopup(author);
        a.setCreationDate(Calendar.getInstance());
        a.setPrinted(true);
        a.setRectangle(ShadowKMPDFCore.pdfRect(page, r));
        PDAppearanceDictionary appearance = new PDAppearanceDictionary();
        appearance.setNormalAppearance(ap);
        a.setAppearance(appearance);
        ShadowKMPDFCore.addAnnot(page, a);
    }

    static void standard(PDDocument doc, PDPage page, String author, RectF r, String type) throws IOException {
        PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
        float textWidth = font.getStringWidth(type) / 1000;
        float size = Math.min(r.height() * 0.5f, (r.width() - 4 * STROKE) / textWidth);
        PDAppearanceStream ap = appearance(doc, page, r.width(), r.height());
        try (PDPageContentStream cs = new PDPageContentStream(doc, ap)) {
            cs.setStrokingColor(new Color(StandardColor.line_red));
            cs.setLineWidth(STROKE);
            cs.addRect(STROKE / 2, STROKE / 2, r.width() - STROKE, r.height() - STROKE);
            cs.stroke();
            cs.setNonStrokingColor(new Color(StandardColor.text_red));
            cs.beginText();
            cs.setFont(font, size);
            cs.newLineAtOffset((r.width() - textWidth * size) / 2, (r.height() - size * 0.7f) / 2);
            cs.showText(type);
            cs.endText();
        }
        add(page, author, r, type, null, ap);
    }

    /** A text stamp with its top-left at p, sized to its text; style and shape are the PDF_STAMP_* ordinals. */
    static void text(PDDocument doc, PDPage page, String author, PointF p, String text, String date, int style, int shape)
            throws IOException {
        PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        boolean hasDate = date != null && date.length() > 0;
        float w = font.getStringWidth(text) / 1000 * TEXT_SIZE;
        float h = TEXT_SIZE * SPACING + 2 * PADDING;
        if (hasDate) {
            w = Math.max(w, font.getStringWidth(date) / 1000 * DATE_SIZE);
            h += DATE_SIZE * SPACING;
        }
        w += 2 * PADDING + (shape == 0 ? 0 : h / 2);
        int[] colors = STYLES[style];
        float l = STROKE / 2, b = STROKE / 2, r = w - STROKE / 2, t = h - STROKE / 2, arrow = (t - b) / 2;
        PDAppearanceStream ap = appearance(doc, page, w, h);
        try (PDPageContentStream cs = new PDPageContentStream(doc, ap)) {
            if (shape == 1) {
                cs.moveTo(l, b + arrow);
                cs.lineTo(l + arrow, t);
                cs.lineTo(r, t);
                cs.lineTo(r, b);
                cs.lineTo(l + arrow, b);
                l += arrow;
            } else if (shape == 2) {
                cs.moveTo(l, t);
                cs.lineTo(r - arrow, t);
                cs.lineTo(r, b + arrow);
                cs.lineTo(r - arrow, b);
                cs.lineTo(l, b);
                r -= arrow;
            } else {
                cs.addRect(l, b, r - l, t - b);
            }
            cs.closePath();
            cs.setLineWidth(STROKE);
            cs.setStrokingColor(new Color(colors[1]));
            cs.setNonStrokingColor(new Color(colors[2]));
            if ((colors[2] >>> 24) == 0)
                cs.stroke();
            else
                cs.fillAndStroke();
            cs.setNonStrokingColor(new Color(colors[0]));
            cs.beginText();
            cs.setFont(font, TEXT_SIZE);
            cs.newLineAtOffset((l + r - font.getStringWidth(text) / 1000 * TEXT_SIZE) / 2, h - PADDING - TEXT_SIZE * 0.9f);
            cs.showText(text);
            cs.endText();
            if (hasDate) {
                cs.beginText();
                cs.setFont(font, DATE_SIZE);
                cs.newLineAtOffset((l + r - font.getStringWidth(date) / 1000 * DATE_SIZE) / 2, PADDING + DATE_SIZE * 0.25f);
                cs.showText(date);
                cs.endText();
            }
        }
        add(page, author, new RectF(p.x, p.y, p.x + w, p.y + h), null, text, ap);
    }

    static void image(PDDocument doc, PDPage page, String author, RectF r, String path) throws IOException {
        PDImageXObject image = PDImageXObject.createFromFileByContent(new File(path), doc);
        PDAppearanceStream ap = appearance(doc, page, r.width(), r.height());
        try (PDPageContentStream cs = new PDPageContentStream(doc, ap)) {
            cs.drawImage(image, 0, 0, r.width(), r.height());
        }
        add(page, author, r, null, null, ap);
    }

    /** Draws only annotation a's appearance, as shown on page, scaled to the bitmap (transparent around it). */
    static void draw(PDPage page, PDAnnotation a, Bitmap bm) throws IOException {
        int bw = bm.getWidth(), bh = bm.getHeight();
        BufferedImage out = new BufferedImage(bw, bh, BufferedImage.TYPE_INT_ARGB);
        try (PDDocument alone = new PDDocument()) {
            PDPage p = new PDPage(a.getRectangle());
            p.setRotation(page.getRotation());
            p.setAnnotations(Collections.singletonList(a));
            alone.addPage(p);
            BufferedImage image = new PDFRenderer(alone).renderImage(0, bw / ShadowKMPDFCore.displaySize(p)[0], ImageType.ARGB);
            Graphics2D g = out.createGraphics();
            g.drawImage(image, 0, 0, bw, bh, null);
            g.dispose();
        }
        bm.setPixels(out.getRGB(0, 0, bw, bh, null, 0, bw), 0, bw, 0, 0, bw, bh);
    }
}
