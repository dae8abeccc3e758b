package com.briribex.kmpdfkit;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import java.io.File;
import java.io.IOException;

/** Makes small PDFs for the tests: one page per entry, each line of an entry drawn top down. */
public class TestPdfs {

    public static File make(File dir, String name, String[]... pages) throws IOException {
        File file = new File(dir, name);
        try (PDDocument doc = new PDDocument()) {
            PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            for (String[] lines : pages) {
                PDPage page = new PDPage(PDRectangle.LETTER);
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(font, 24);
                    // The offset is in PDF space with the origin at the bottom left, so the first
                    // baseline is 92 points below the top of the 792-point page.
                    cs.newLineAtOffset(72, 700);
                    for (String line : lines) {
                        cs.showText(line);
                        // Relative to the line start, so the third line of an entry lands on
                        // baseline 620.
                        cs.newLineAtOffset(0, -40);
                    }
                    cs.endText();
                }
            }
            // Saved under name in dir, replacing a file of that name; the document is closed by
            // the try block after the save.
            doc.save(file);
        }
        return file;
    }
}
