// Stand-in engine part: square, circle, line and arrow annotations.
package com.briribex.kmpdfkit.pdfcommon;

import android.graphics.PointF;
import android.graphics.RectF;

import com.briribex.kmpdfkit.annotation.Annotation;
import com.briribex.kmpdfkit.annotation.shape.bean.CircleAnnotation;
import com.briribex.kmpdfkit.annotation.shape.bean.LineAnnotation;
import com.briribex.kmpdfkit.annotation.shape.bean.ShapeAnnotation;
import com.briribex.kmpdfkit.annotation.shape.bean.SquareAnnotation;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationCircle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLine;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquare;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquareCircle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.Calendar;

/**
 * /Square and /Circle annotations whose /Rect is the shape's box (/RD 0, the border drawn inside
 * it), and /Line annotations whose arrowheads are /LE OpenArrow endings (ARROW_END, ARROW_START,
 * both). Stroke colour /C and alpha /CA, /BS width, /Contents the note, /T the author. A fill
 * (/IC) is kept only when its alpha is above 0; that alpha is kept as the PDF 2.0 key /ca and is
 * the fill's in the appearance. A line's /Rect fits the line and its arrowheads. Colours and
 * alphas are 0–255.
 */
final class EngineShapes {
    private EngineShapes() {
    }

    /**
     * Writes the box (display top-left {@code point}, width, height) and style into {@code a};
     * a null {@code a} adds a new annotation by {@code author}. False when {@code a} is not a
     * circle (circle true) or square (false).
     */
    static boolean squareOrCircle(PDDocument doc, PDPage page, PDAnnotation a, boolean circle, String author, PointF point, float width,
                                  float height, float paintSize, float[] color, float alpha, float[] fill, float fillAlpha, String contents)
            throws IOException {
        if (a != null && !(circle ? a instanceof PDAnnotationCircle : a instanceof PDAnnotationSquare))
            return false;
        PDAnnotationSquareCircle s = a != null ? (PDAnnotationSquareCircle) a : circle ? new PDAnnotationCircle() : new PDAnnotationSquare();
        s.setRectangle(ShadowKMPDFCore.pdfRect(page, new RectF(point.x, point.y, point.x + width, point.y + height)));
        s.setRectDifferences(0);
        s.getCOSObject().removeItem(COSName.IC);
        if (fillAlpha > 0)
            s.setInteriorColor(color(fill));
        s.getCOSObject().setFloat(COSName.CA_NS, fillAlpha / 255f);
        // PDFBox strokes and fills with /CA, set by an ExtGState only below 1: build at 0, then give it both alphas
        style(s, paintSize, color, 0, contents);
        s.constructAppearances(doc);
        s.setConstantOpacity(alpha / 255f);
        PDResources res = s.getNormalAppearanceStream().getResources();
        PDExtendedGraphicsState gs = res.getExtGState(res.getExtGStateNames().iterator().next());
        gs.setStrokingAlphaConstant(alpha / 255f);
        gs.setNonStrokingAlphaConstant(fillAlpha / 255f);
        if (a == null)
            add(page, s, author);
        return true;
    }

    /**
     * Writes the line from {@code start} to {@code end} (display points) with ARROW_* {@code type}
     * into {@code a}; a null {@code a} adds a new line by {@code author}. False when {@code a} is
     * not a line.
     */
    static boolean line(PDDocument doc, PDPage page, PDAnnotation a, String author, int type, PointF start, PointF end, int border,
                        float[] color, float alpha, String contents) throws IOException {
        if (a != null && !(a instanceof PDAnnotationLine))
            return false;
        PDAnnotationLine l = a != null ? (PDAnnotationLine) a : new PDAnnotationLine();
        AffineTransform toPdf = ShadowKMPDFCore.toPdf(page);
        Point2D s = toPdf.transform(new Point2D.Float(start.x, start.y), null);
        Point2D e = toPdf.transform(new Point2D.Float(end.x, end.y), null);
        l.setLine(new float[]{(float) s.getX(), (float) s.getY(), (float) e.getX(), (float) e.getY()});
        l.setStartPointEndingStyle((type & LineAnnotation.ARROW_START) != 0 ? PDAnnotationLine.LE_OPEN_ARROW : PDAnnotationLine.LE_NONE);
        l.setEndPointEndingStyle((type & LineAnnotation.ARROW_END) != 0 ? PDAnnotationLine.LE_OPEN_ARROW : PDAnnotationLine.LE_NONE);
        float pad = border * (type == LineAnnotation.ARROW_NULL ? 0.5f : 5);
        PDRectangle r = new PDRectangle((float) Math.min(s.getX(), e.getX()) - pad, (float) Math.min(s.getY(), e.getY()) - pad,
                (float) Math.abs(s.getX() - e.getX()) + 2 * pad, (float) Math.abs(s.getY() - e.getY()) + 2 * pad);
        l.setRectangle(r);
        style(l, border, color, alpha, contents);
        l.constructAppearances(doc);
        l.setRectangle(r); // PDFBox grows it by ten border widths
        l.getNormalAppearanceStream().setBBox(r);
        if (a == null)
            add(page, l, author);
        return true;
    }

    /** A Square/CircleAnnotation (line false) or LineAnnotation (line true) of {@code a}, else null. */
    static ShapeAnnotation get(PDPage page, PDAnnotation a, boolean line) throws IOException {
        if (line ? !(a instanceof PDAnnotationLine) : !(a instanceof PDAnnotationSquareCircle))
            return null;
        PDAnnotationMarkup m = (PDAnnotationMarkup) a;
        RectF r = ShadowKMPDFCore.displayRect(page, a.getRectangle());
        int alpha = Math.round(m.getConstantOpacity() * 255);
        float[] color = rgba(a.getColor(), alpha);
        float width = m.getBorderStyle() != null ? m.getBorderStyle().getWidth() : 1;
        if (line) {
            PDAnnotationLine l = (PDAnnotationLine) a;
            float[] xy = l.getLine();
            AffineTransform t = ShadowKMPDFCore.toDisplay(page);
            Point2D s = t.transform(new Point2D.Float(xy[0], xy[1]), null);
            Point2D e = t.transform(new Point2D.Float(xy[2], xy[3]), null);
            int type = (arrow(l.getStartPointEndingStyle()) ? LineAnnotation.ARROW_START : 0)
                    | (arrow(l.getEndPointEndingStyle()) ? LineAnnotation.ARROW_END : 0);
            return new LineAnnotation(r.left, r.top, r.right, r.bottom, Annotation.Type.LINE.ordinal(), type, (float) s.getX(), (float) s.getY(),
                    (float) e.getX(), (float) e.getY(), color, alpha, width, a.getContents());
        }
        PDColor ic = ((PDAnnotationSquareCircle) a).getInteriorColor();
        int fillAlpha = ic == null ? 0 : Math.round(a.getCOSObject().getFloat(COSName.CA_NS, m.getConstantOpacity()) * 255);
        if (a instanceof PDAnnotationCircle)
            return new CircleAnnotation(r.left, r.top, r.right, r.bottom, Annotation.Type.CIRCLE.ordinal(), color, alpha, rgba(ic, fillAlpha),
                    fillAlpha, width, a.getContents());
        return new SquareAnnotation(r.left, r.top, r.right, r.bottom, Annotation.Type.SQUARE.ordinal(), color, alpha, rgba(ic, fillAlpha),
                fillAlpha, width, a.getContents());
    }

    private static boolean arrow(String ending) {
        return ending != null && !PDAnnotationLine.LE_NONE.equals(ending);
    }

    private static void style(PDAnnotationMarkup m, float width, float[] color, float alpha, String contents) {
        PDBorderStyleDictionary bs = new PDBorderStyleDictionary();
        bs.setWidth(width);
        m.setBorderStyle(bs);
        m.setColor(color(color));
        m.setConstantOpacity(alpha / 255f);
        m.setContents(contents);
    }

    private static void add(PDPage page, PDAnnotationMarkup m, String author) throws IOException {
        m.setTitlePopup(author);
        m.setCreationDate(Calendar.getInstance());
        m.setPrinted(true);
        ShadowKMPDFCore.addAnnot(page, m);
    }

    private static PDColor color(float[] rgba) {
        return new PDColor(new float[]{rgba[0] / 255f, rgba[1] / 255f, rgba[2] / 255f}, PDDeviceRGB.INSTANCE);
    }

    private static float[] rgba(PDColor c, int alpha) throws IOException {
        if (c == null)
            return null;
        int rgb = c.toRGB();
        return new float[]{(rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff, alpha};
    }

}
