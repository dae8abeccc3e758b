package com.briribex.kmpdfkit.pdfcommon;

import android.graphics.RectF;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;

import java.io.IOException;
import java.util.Calendar;

/**
 * Sticky notes for the engine stand-in (ShadowKMPDFCore): Text annotations with the Note icon,
 * their top-left corner at the given rect's.
 */
final class EngineNotes {

    static void add(PDDocument doc, PDPage p, String author, RectF rect, String text) throws IOException {
        PDAnnotationText note = new PDAnnotationText();
        note.setName(PDAnnotationText.NAME_NOTE);
        note.setTitlePopup(author);
        note.setPrinted(true);
        ShadowKMPDFCore.addAnnot(p, note);
        modify(doc, p, note, rect, text);
    }

    /** True when note a already stands at rect with that text, so writing it would change nothing. */
    static boolean same(PDPage p, PDAnnotation a, RectF rect, String text) {
        PDRectangle was = a.getRectangle(), now = ShadowKMPDFCore.pdfRect(p, rect);
        return a instanceof PDAnnotationText && text != null && text.equals(a.getContents())
                && Math.abs(was.getLowerLeftX() - now.getLowerLeftX()) < 0.05f && Math.abs(was.getLowerLeftY() - now.getLowerLeftY()) < 0.05f
                && Math.abs(was.getWidth() - now.getWidth()) < 0.05f && Math.abs(was.getHeight() - now.getHeight()) < 0.05f;
    }

    /** Moves the note to rect and gives it the text; false when a is not a note. */
    static boolean modify(PDDocument doc, PDPage p, PDAnnotation a, RectF rect, String text) {
        if (!(a instanceof PDAnnotationText))
            return false;
        a.setRectangle(ShadowKMPDFCore.pdfRect(p, rect));
        a.setContents(text);
        a.setModifiedDate(Calendar.getInstance());
        a.constructAppearances(doc);
        return true;
    }
}
