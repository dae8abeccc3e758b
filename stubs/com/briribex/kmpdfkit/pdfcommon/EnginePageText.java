package com.briribex.kmpdfkit.pdfcommon;

import android.graphics.RectF;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.apache.pdfbox.util.Matrix;

import java.awt.geom.AffineTransform;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Text of one page for the engine stand-in (ShadowKMPDFCore): blocks (paragraphs) of lines of
 * chars, each char boxed in display coordinates (points, origin top-left of the rotated CropBox,
 * y down). PDFTextStripper gives words; a synthetic ' ' char is put between words of a line.
 */
class EnginePageText extends PDFTextStripper {
    private final List<List<List<TextChar>>> blocks = new ArrayList<List<List<TextChar>>>();
    private List<List<TextChar>> block = new ArrayList<List<TextChar>>();
    private List<TextChar> line = new ArrayList<TextChar>();
    private boolean spacePending;

    /** Text-space positions (crop-relative PDF space) → display space. */
    private final AffineTransform toDisplay;

    private EnginePageText(AffineTransform toDisplay) {
        this.toDisplay = toDisplay;
        setSortByPosition(true);
    }

    /** Reads page {@code page} (0-based) of {@code doc}. */
    static EnginePageText read(PDDocument doc, int page) throws IOException {
        PDPage p = doc.getPage(page);
        AffineTransform t = ShadowKMPDFCore.toDisplay(p);
        // TextPosition matrices are relative to the CropBox's lower-left corner.
        t.translate(p.getCropBox().getLowerLeftX(), p.getCropBox().getLowerLeftY());
        EnginePageText text = new EnginePageText(t);
        text.setStartPage(page + 1);
        text.setEndPage(page + 1);
        text.writeText(doc, new StringWriter());
        text.endBlock();
        return text;
    }

    /**
     * Boxes each glyph from its text rendering matrix: along the baseline by its advance, across
     * it from the font's descent to its ascent, then maps the corners to display space. This
     * holds for rotated pages and rotated text alike.
     */
    @Override
    protected void writeString(String text, List<TextPosition> positions) {
        for (TextPosition tp : positions) {
            String s = tp.getUnicode();
            if (s == null || s.isEmpty())
                continue;
            Matrix m = tp.getTextMatrix();
            double ax = m.getValue(0, 0), ay = m.getValue(0, 1), ux = m.getValue(1, 0), uy = m.getValue(1, 1);
            double along = Math.hypot(ax, ay), size = Math.hypot(ux, uy);
            if (along == 0 || size == 0)
                continue;
            ax /= along;
            ay /= along;
            ux /= size;
            uy /= size;
            PDFontDescriptor fd = tp.getFont() != null ? tp.getFont().getFontDescriptor() : null;
            float ascent = fd != null && fd.getAscent() > 0 ? fd.getAscent() / 1000 : 0.8f;
            float descent = fd != null && fd.getDescent() < 0 ? -fd.getDescent() / 1000 : 0.2f;
            double up = Math.max(0.5f, Math.min(ascent, 1.2f)) * size, down = Math.min(descent, 0.5f) * size;
            double step = tp.getWidthDirAdj() / s.length();
            for (int i = 0; i < s.length(); i++) {
                double x0 = m.getTranslateX() + ax * step * i, y0 = m.getTranslateY() + ay * step * i;
                double[] pts = {
                        x0 - ux * down, y0 - uy * down,
                        x0 + ax * step - ux * down, y0 + ay * step - uy * down,
                        x0 + ux * up, y0 + uy * up,
                        x0 + ax * step + ux * up, y0 + ay * step + uy * up};
                toDisplay.transform(pts, 0, pts, 0, 4);
                TextChar tc = new TextChar(
                        (float) Math.min(Math.min(pts[0], pts[2]), Math.min(pts[4], pts[6])),
                        (float) Math.min(Math.min(pts[1], pts[3]), Math.min(pts[5], pts[7])),
                        (float) Math.max(Math.max(pts[0], pts[2]), Math.max(pts[4], pts[6])),
                        (float) Math.max(Math.max(pts[1], pts[3]), Math.max(pts[5], pts[7])), s.charAt(i));
                if (spacePending && !line.isEmpty())
                    line.add(space(line.get(line.size() - 1), tc));
                spacePending = false;
                line.add(tc);
            }
        }
    }

    /** A space filling the gap between two chars along the line's main direction. */
    private static TextChar space(TextChar prev, TextChar next) {
        if (Math.abs(next.centerX() - prev.centerX()) >= Math.abs(next.centerY() - prev.centerY())) {
            float from = next.left >= prev.left ? prev.right : next.right, to = next.left >= prev.left ? next.left : prev.left;
            return new TextChar(Math.min(from, to), prev.top, Math.max(from, to), prev.bottom, ' ');
        }
        float from = next.top >= prev.top ? prev.bottom : next.bottom, to = next.top >= prev.top ? next.top : prev.top;
        return new TextChar(prev.left, Math.min(from, to), prev.right, Math.max(from, to), ' ');
    }

    @Override
    protected void writeWordSeparator() {
        spacePending = true;
    }

    @Override
    protected void writeLineSeparator() {
        endLine();
    }

    @Override
    protected void writeParagraphEnd() {
        endBlock();
    }

    private void endLine() {
        if (!line.isEmpty())
            block.add(line);
        line = new ArrayList<TextChar>();
        spacePending = false;
    }

    private void endBlock() {
        endLine();
        if (!block.isEmpty())
            blocks.add(block);
        block = new ArrayList<List<TextChar>>();
    }

    /**
     * blocks → lines → one span per line → chars; never null, no empty inner arrays. A line that
     * runs on into the next line of its block ends in a (zero-width) space, so that words and
     * sentences read from the chars do not join across the break.
     */
    TextChar[][][][] chars() {
        TextChar[][][][] out = new TextChar[blocks.size()][][][];
        for (int b = 0; b < out.length; b++) {
            List<List<TextChar>> lines = blocks.get(b);
            out[b] = new TextChar[lines.size()][][];
            for (int l = 0; l < out[b].length; l++) {
                List<TextChar> ln = new ArrayList<TextChar>(lines.get(l));
                TextChar last = ln.get(ln.size() - 1);
                if (l + 1 < out[b].length && last.c != ' ')
                    ln.add(new TextChar(last.right, last.top, last.right, last.bottom, ' '));
                out[b][l] = new TextChar[][]{ln.toArray(new TextChar[0])};
            }
        }
        return out;
    }

    /**
     * Case-insensitive hits of {@code needle}; lines are joined with one space so a phrase may run
     * on into the next line. One rect per hit per line; null when nothing is found.
     */
    RectF[] search(String needle) {
        if (needle == null || needle.isEmpty())
            return null;
        StringBuilder sb = new StringBuilder();
        List<TextChar> boxes = new ArrayList<TextChar>();
        for (List<List<TextChar>> lines : blocks) {
            for (List<TextChar> ln : lines) {
                if (sb.length() > 0) {
                    sb.append(' ');
                    boxes.add(null);
                }
                for (TextChar tc : ln) {
                    sb.append(tc.c);
                    boxes.add(tc);
                }
            }
        }
        List<RectF> hits = new ArrayList<RectF>();
        String hay = sb.toString();
        for (int i = 0; i + needle.length() <= hay.length(); i++) {
            if (!hay.regionMatches(true, i, needle, 0, needle.length()))
                continue;
            RectF r = null;
            for (int k = i; k < i + needle.length(); k++) {
                TextChar tc = boxes.get(k);
                if (tc == null) {
                    if (r != null)
                        hits.add(r);
                    r = null;
                } else if (r == null) {
                    r = new RectF(tc);
                } else {
                    r.union(tc);
                }
            }
            if (r != null)
                hits.add(r);
            i += needle.length() - 1;
        }
        return hits.isEmpty() ? null : hits.toArray(new RectF[0]);
    }

    /** One escaped {@code <p>} per block, lines separated by {@code <br/>}; "" without text. */
    String html() {
        if (blocks.isEmpty())
            return "";
        StringBuilder sb = new StringBuilder("<div class=\"page\">\n");
        for (List<List<TextChar>> lines : blocks) {
            sb.append("<p>");
            for (int l = 0; l < lines.size(); l++) {
                if (l > 0)
                    sb.append("<br/>");
                for (TextChar tc : lines.get(l)) {
                    switch (tc.c) {
                        case '<': sb.append("&lt;"); break;
                        case '>': sb.append("&gt;"); break;
                        case '&': sb.append("&amp;"); break;
                        case '"': sb.append("&quot;"); break;
                        default: sb.append(tc.c);
                    }
                }
            }
            sb.append("</p>\n");
        }
        return sb.append("</div>\n").toString();
    }
}
