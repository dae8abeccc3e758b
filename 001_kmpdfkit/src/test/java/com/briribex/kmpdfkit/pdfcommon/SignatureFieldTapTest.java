package com.briribex.kmpdfkit.pdfcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.briribex.kmpdfkit.TestPdfs;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SignatureFieldTapTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Two signature fields, the second signed: a tap on each gives its state, 1 unsigned and 2 signed. */
    @Test
    public void tappedSignatureFieldGivesItsState() throws Exception {
        File pdf = TestPdfs.make(tmp.getRoot(), "f.pdf", new String[]{"Fields"});
        try (PDDocument d = Loader.loadPDF(pdf)) {
            PDAcroForm form = new PDAcroForm(d);
            d.getDocumentCatalog().setAcroForm(form);
            for (int i = 0; i < 2; i++) {
                PDSignatureField field = new PDSignatureField(form);
                field.setPartialName("sign" + i);
                PDAnnotationWidget w = field.getWidgets().get(0);
                w.setRectangle(new PDRectangle(100, 500 - 100 * i, 200, 50));
                w.setPage(d.getPage(0));
                d.getPage(0).getAnnotations().add(w);
                form.getFields().add(field);
            }
            ((PDSignatureField) form.getField("sign1")).getCOSObject().setItem(COSName.V, new PDSignature());
            d.save(pdf);
        }
        KMPDFCore core = new KMPDFCore(RuntimeEnvironment.getApplication(), pdf.getPath());
        assertEquals(1, ((PassClickResultSignature) core.passClickEvent(0, 200, 267)).state);
        assertEquals(2, ((PassClickResultSignature) core.passClickEvent(0, 200, 367)).state);
        assertFalse(core.passClickEvent(0, 200, 600) instanceof PassClickResultSignature);
    }
}
