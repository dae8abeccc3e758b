/*
 * Builds a one-page PDF with two unsigned AcroForm signature fields, opens it in a reader fixture,
 * and uses taps to focus a field before calling the core's signature methods. setUp writes the
 * fields with PDFBox and saves over the same file before the reader opens it. The signing tests
 * then reload the saved file and verify its CMS signature with Bouncy Castle. That check uses the
 * key pair made by p12, so p12 must run before savedSignatureVerifies in any test.
 */
package com.briribex.kmpdfkit.pdfcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.briribex.kmpdfkit.PageTouch;
import com.briribex.kmpdfkit.ReaderFixture;
import com.briribex.kmpdfkit.TestPdfs;
import com.briribex.kmpdfkit.manager.KMPDFFactory;
import com.briribex.kmpdfkit.manager.controller.KMPDFDocumentController;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;

import javax.imageio.ImageIO;

/** Signature fields tapped in the reader: their state, signing with a PKCS#12 key, checking, an image as their look. */
@RunWith(RobolectricTestRunner.class)
public class SignatureFieldTapTest {
    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards, so f.pdf, me.p12 and
     * sign.png never leak between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Written by setUp, overwritten by each document.save, and read back by savedSignatureVerifies
     * and the image test.
     */
    private File pdf;
    private PageTouch touch;
    private KMPDFCore core;
    private KMPDFDocumentController document;
    /**
     * Set only by p12; savedSignatureVerifies reads its public key, so it is null until p12 has
     * run.
     */
    private KeyPair pair;

    /** A page with unsigned signature fields sign0 and sign1, tapped at (200, 267) and (200, 367); the reader shows it. */
    @Before
    public void setUp() throws Exception {
        pdf = TestPdfs.make(tmp.getRoot(), "f.pdf", new String[]{"Fields"});
        try (PDDocument d = Loader.loadPDF(pdf)) {
            // A new empty form replaces whatever /AcroForm the generated page had.
            PDAcroForm form = new PDAcroForm(d);
            d.getDocumentCatalog().setAcroForm(form);
            for (int i = 0; i < 2; i++) {
                PDSignatureField field = new PDSignatureField(form);
                field.setPartialName("sign" + i);
                PDAnnotationWidget w = field.getWidgets().get(0);
                // PDRectangle takes x, y, width and height, so sign0 spans y 500–550 and sign1 y
                // 400–450. That 100-point step matches the 100 between the two tap points.
                w.setRectangle(new PDRectangle(100, 500 - 100 * i, 200, 50));
                // The widget gets its /P page and is also listed in the page's /Annots, so it can
                // be reached from the page as well as from the form's /Fields.
                w.setPage(d.getPage(0));
                d.getPage(0).getAnnotations().add(w);
                form.getFields().add(field);
            }
            // Saving over the input means the reader built next sees both fields.
            d.save(pdf);
        }
        ReaderFixture reader = new ReaderFixture(pdf, null);
        touch = new PageTouch(reader);
        // The reader's own core, so focus set by touch.tap applies to later calls on core.
        core = reader.factory.core;
        document = reader.controller(KMPDFFactory.ControllerType.DOCUMENT);
    }

    /** A PKCS#12 file, password "secret", holding an RSA key and its self-signed certificate for CN=Test Signer. */
    private File p12() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        // A 2048-bit RSA key, big enough for SHA256withRSA.
        gen.initialize(2048);
        pair = gen.generateKeyPair();
        X500Name me = new X500Name("CN=Test Signer");
        // Issuer and subject are the same name, so the certificate is self-signed. It has serial 1
        // and is valid from now for 86400000 ms, one day.
        X509CertificateHolder cert = new JcaX509v3CertificateBuilder(me, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L),
                me, pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate()));
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading with nulls creates an empty store; a KeyStore must be loaded before setKeyEntry.
        store.load(null, null);
        // The key entry and the file share the password "secret", which is the value the tests
        // pass to signFocusedSignature.
        store.setKeyEntry("me", pair.getPrivate(), "secret".toCharArray(), new Certificate[]{new JcaX509CertificateConverter().getCertificate(cert)});
        File file = tmp.newFile("me.p12");
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, "secret".toCharArray());
        }
        return file;
    }

    /** The signature of field sign0 in the saved file, checked with Bouncy Castle over its byte range against p12's key; false when unsigned. */
    private boolean savedSignatureVerifies() throws Exception {
        byte[] bytes = Files.readAllBytes(pdf.toPath());
        PDSignature sig = ((PDSignatureField) Loader.loadPDF(bytes).getDocumentCatalog().getAcroForm().getField("sign0")).getSignature();
        if (sig == null)
            return false;
        // The signature is detached: getSignedContent gives the bytes covered by /ByteRange, and
        // getContents gives the CMS blob in /Contents.
        CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(sig.getSignedContent(bytes)), new ByteArrayInputStream(sig.getContents(bytes)));
        // Every signer is checked against p12's public key, so a signature made with any other key
        // does not verify.
        return cms.verifySignatures(id -> new JcaSimpleSignerInfoVerifierBuilder().build(pair.getPublic()));
    }

    /** The second field signed (a bare /V): a tap on each gives its state, 1 unsigned and 2 signed. */
    @Test
    public void tappedSignatureFieldGivesItsState() throws Exception {
        try (PDDocument d = Loader.loadPDF(pdf)) {
            // A /V holding an empty signature dictionary, with no contents, is enough for the
            // field to report the signed state.
            d.getDocumentCatalog().getAcroForm().getField("sign1").getCOSObject().setItem(COSName.V, new PDSignature());
            d.save(pdf);
        }
        // A fresh core on the saved file, because the fixture's reader opened the file before /V
        // was added.
        KMPDFCore core = new KMPDFCore(RuntimeEnvironment.getApplication(), pdf.getPath());
        assertEquals(1, ((PassClickResultSignature) core.passClickEvent(0, 200, 267)).state);
        assertEquals(2, ((PassClickResultSignature) core.passClickEvent(0, 200, 367)).state);
        // The point (200, 600) lies outside both widgets, so the result is not a signature result.
        assertFalse(core.passClickEvent(0, 200, 600) instanceof PassClickResultSignature);
    }

    /** A wrong password signs nothing; the right one signs the tapped field, valid in the saved file and after a later save. */
    @Test
    public void signFocusedSignatureSignsTheTappedField() throws Exception {
        File key = p12();
        touch.tap(200, 267);
        // A wrong password fails to open the PKCS#12 file, so the call returns false.
        assertFalse(core.signFocusedSignature(key.getPath(), "wrong"));
        assertTrue(document.save());
        // After that failed attempt sign0 has no /V, so savedSignatureVerifies returns false at
        // its null check.
        assertFalse(savedSignatureVerifies());
        // The field is tapped again so that sign0 is focused for the attempt with the right
        // password.
        touch.tap(200, 267);
        assertTrue(core.signFocusedSignature(key.getPath(), "secret"));
        assertTrue(document.save());
        assertTrue(savedSignatureVerifies());
        // A second save after signing must leave the signed byte range intact, or the CMS check
        // fails.
        assertTrue(document.save());
        assertTrue(savedSignatureVerifies());
    }

    /** After signing, a tap on each field: the unsigned one says so, the signed one is valid and names its signer. */
    @Test
    public void checkFocusedSignatureTellsValidityAndSigner() throws Exception {
        touch.tap(200, 267);
        // No save comes between signing and checking, so the check works on the open document.
        assertTrue(core.signFocusedSignature(p12().getPath(), "secret"));
        touch.tap(200, 367);
        assertEquals("unsigned", core.checkFocusedSignature());
        touch.tap(200, 267);
        // The signer text carries the subject name set in p12.
        assertEquals("valid, signed by CN=Test Signer", core.checkFocusedSignature());
    }

    /** With no field tapped nothing is done; a tapped field's look becomes the picture. */
    @Test
    public void imageSignatureBecomesTheTappedFieldsLook() throws Exception {
        File png = tmp.newFile("sign.png");
        // A new BufferedImage is all zero pixels, so the PNG is a black 40×20 picture.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        // No tap has happened yet, so nothing is focused and the call returns false.
        assertFalse(core.nativeSignFocusedImageSignature(png.getPath()));
        touch.tap(200, 367);
        assertTrue(core.nativeSignFocusedImageSignature(png.getPath()));
        assertTrue(document.save());
        PDSignatureField field = (PDSignatureField) Loader.loadPDF(pdf).getDocumentCatalog().getAcroForm().getField("sign1");
        PDResources res = field.getWidgets().get(0).getNormalAppearanceStream().getResources();
        // The first XObject in the widget's normal appearance must have width 40, the width of the
        // PNG.
        assertEquals(40, ((PDImageXObject) res.getXObject(res.getXObjectNames().iterator().next())).getWidth());
        // An image look adds no /V, so the field stays unsigned.
        assertNull(field.getSignature());
    }
}
