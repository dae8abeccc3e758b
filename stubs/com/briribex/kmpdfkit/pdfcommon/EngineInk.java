// Stand-in engine part: freehand ink annotations.
package com.briribex.kmpdfkit.pdfcommon;

import android.graphics.PointF;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationInk;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.Calendar;

/**
 * One /Ink annotation per saved drawing: each stroke one /InkList path in PDF space, /Rect around
 * the strokes padded by half the width, /BS width, /C and /CA (colour and alpha arrive as 0–255),
 * /T the author, and a normal appearance.
 */
final class EngineInk {
    private EngineInk() {
    }

    /** Adds the display-space strokes {@code arcs} to the page as one ink annotation. */
    static void add(PDDocument doc, PDPage page, String author, PointF[][] arcs, float alpha, float r, float g, float b, float thickness)
            throws IOException {
        AffineTransform toPdf = ShadowKMPDFCore.toPdf(page);
        float[][] paths = new float[arcs.length][];
        for (int i = 0; i < arcs.length; i++) {
            paths[i] = new float[arcs[i].length * 2];
            for (int k = 0; k < arcs[i].length; k++) {
                Point2D p = toPdf.transform(new Point2D.Float(arcs[i][k].x, arcs[i][k].y), null);
                paths[i][k * 2] = (float) p.getX();
                paths[i][k * 2 + 1] = (float) p.getY();
            }
        }
        PDAnnotationInk ink = new PDAnnotationInk();
        ink.setInkList(paths);
        ink.setTitlePopup(author);
        ink.setCreationDate(Calendar.getInstance());
        ink.setPrinted(true);
        style(doc, ink, alpha, r, g, b, thickness);
        ShadowKMPDFCore.addAnnot(page, ink);
    }

    /** Restyles an ink annotation and rebuilds its appearance; false for other annotations. */
    static boolean modify(PDDocument doc, PDAnnotation a, float alpha, float r, float g, float b, float thickness) {
        if (!(a instanceof PDAnnotationInk))
            return false;
        style(doc, (PDAnnotationInk) a, alpha, r, g, b, thickness);
        return true;
    }

    private static void style(PDDocument doc, PDAnnotationInk ink, float alpha, float r, float g, float b, float thickness) {
        float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
        for (float[] path : ink.getInkList()) {
            for (int k = 0; k + 1 < path.length; k += 2) {
                x0 = Math.min(x0, path[k]);
                y0 = Math.min(y0, path[k + 1]);
                x1 = Math.max(x1, path[k]);
                y1 = Math.max(y1, path[k + 1]);
            }
        }
        ink.setRectangle(new PDRectangle(x0 - thickness / 2, y0 - thickness / 2, x1 - x0 + thickness, y1 - y0 + thickness));
        PDBorderStyleDictionary bs = new PDBorderStyleDictionary();
        bs.setWidth(thickness);
        ink.setBorderStyle(bs);
        ink.setColor(new PDColor(new float[]{r / 255f, g / 255f, b / 255f}, PDDeviceRGB.INSTANCE));
        ink.setConstantOpacity(alpha / 255f);
        ink.constructAppearances(doc);
    }
}
