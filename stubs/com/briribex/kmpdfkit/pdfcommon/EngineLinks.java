package com.briribex.kmpdfkit.pdfcommon;

import android.graphics.RectF;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Links for the engine stand-in (ShadowKMPDFCore). The link type is the
 * OnLinkInfoChangeListener.KMPDFLinkType ordinal: 0 a web address, 1 a 0-based page index as
 * text (a GoTo action), 2 a mail address (a mailto: URI).
 */
final class EngineLinks {

    /** The page's Link annotations in /Annots order: the list the link indexes refer to. */
    static List<PDAnnotationLink> links(PDPage p) throws IOException {
        List<PDAnnotationLink> links = new ArrayList<PDAnnotationLink>();
        for (PDAnnotation a : p.getAnnotations()) {
            if (a instanceof PDAnnotationLink)
                links.add((PDAnnotationLink) a);
        }
        return links;
    }

    /** A new link without border in rect of page p. */
    static void add(PDDocument doc, PDPage p, RectF rect, int type, String data) throws IOException {
        PDAnnotationLink link = new PDAnnotationLink();
        PDBorderStyleDictionary bs = new PDBorderStyleDictionary();
        bs.setWidth(0);
        link.setBorderStyle(bs);
        link.setPrinted(true);
        set(doc, p, link, rect, type, data);
        ShadowKMPDFCore.addAnnot(p, link);
    }

    static void set(PDDocument doc, PDPage p, PDAnnotationLink link, RectF rect, int type, String data) {
        link.setRectangle(ShadowKMPDFCore.pdfRect(p, rect));
        link.setDestination(null);
        if (type == 1) {
            PDPageFitDestination dest = new PDPageFitDestination();
            dest.setPage(doc.getPage(Integer.parseInt(data.trim())));
            PDActionGoTo goTo = new PDActionGoTo();
            goTo.setDestination(dest);
            link.setAction(goTo);
        } else {
            PDActionURI uri = new PDActionURI();
            uri.setURI(type == 2 && !data.startsWith("mailto:") ? "mailto:" + data : data);
            link.setAction(uri);
        }
    }
}
