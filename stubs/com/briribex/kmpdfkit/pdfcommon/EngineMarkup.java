// Stand-in engine part: text markup annotations (highlight, underline, strikeout, squiggly).
package com.briribex.kmpdfkit.pdfcommon;

import android.graphics.PointF;

import com.briribex.kmpdfkit.annotation.Annotation;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationTextMarkup;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.Calendar;

/**
 * Markup annotations as other readers expect them: /QuadPoints in PDF space (per line upper-left,
 * upper-right, lower-left, lower-right), /Rect around them, /C and /CA, /T the author, and a
 * normal appearance. Colour and alpha arrive as 0–255.
 */
final class EngineMarkup {
    private EngineMarkup() {
    }

    /** Adds a markup of Annotation.Type ordinal {@code type}; quads are display points BL, BR, TR, TL per line. */
    static void add(PDDocument doc, PDPage page, String author, PointF[] quads, int type, float alpha, float r, float g, float b)
            throws IOException {
        AffineTransform toPdf = ShadowKMPDFCore.toPdf(page);
        float[] q = new float[quads.length / 4 * 8];
        int[] order = {3, 2, 0, 1};
        float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
        for (int i = 0; i < q.length / 2; i++) {
            PointF d = quads[i / 4 * 4 + order[i % 4]];
            Point2D p = toPdf.transform(new Point2D.Float(d.x, d.y), null);
            q[i * 2] = (float) p.getX();
            q[i * 2 + 1] = (float) p.getY();
            x0 = Math.min(x0, q[i * 2]);
            y0 = Math.min(y0, q[i * 2 + 1]);
            x1 = Math.max(x1, q[i * 2]);
            y1 = Math.max(y1, q[i * 2 + 1]);
        }
        PDAnnotationTextMarkup m = style(new COSDictionary(), type, alpha, r, g, b);
        m.setQuadPoints(q);
        m.setRectangle(new PDRectangle(x0, y0, x1 - x0, y1 - y0));
        m.setTitlePopup(author);
        m.setCreationDate(Calendar.getInstance());
        m.setPrinted(true);
        m.constructAppearances(doc);
        ShadowKMPDFCore.addAnnot(page, m);
    }

    /** Restyles a markup (colour, opacity, kind) and rebuilds its appearance; false for other annotations. */
    static boolean modify(PDDocument doc, PDAnnotation a, int type, float alpha, float r, float g, float b) throws IOException {
        if (!(a instanceof PDAnnotationTextMarkup))
            return false;
        style(a.getCOSObject(), type, alpha, r, g, b).constructAppearances(doc);
        return true;
    }

    private static PDAnnotationTextMarkup style(COSDictionary d, int type, float alpha, float r, float g, float b) throws IOException {
        String name = Annotation.Type.values()[type].name();
        String subtype = name.equals("STRIKEOUT") ? "StrikeOut" : name.charAt(0) + name.substring(1).toLowerCase();
        d.setItem(COSName.TYPE, COSName.ANNOT);
        d.setName(COSName.SUBTYPE, subtype);
        PDAnnotation a = PDAnnotation.createAnnotation(d);
        if (!(a instanceof PDAnnotationTextMarkup))
            throw new IOException("not a markup type: " + name);
        PDAnnotationTextMarkup m = (PDAnnotationTextMarkup) a;
        m.setColor(new PDColor(new float[]{r / 255f, g / 255f, b / 255f}, PDDeviceRGB.INSTANCE));
        m.setConstantOpacity(alpha / 255f);
        return m;
    }
}
