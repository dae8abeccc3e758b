package com.briribex.kmpdfkit.pdfcommon;

import android.graphics.RectF;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationRubberStamp;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * Image signatures for the engine stand-in (ShadowKMPDFCore): a Stamp annotation whose
 * appearance is the picture filling its rect, named (/NM) "KMSign_…" so that deleteAll finds
 * every one the document got. Signature fields: a picture as their look, and digital signatures
 * (Bouncy Castle CMS) made and checked.
 */
final class EngineSign {
    private static final String PREFIX = "KMSign_";

    static void add(PDDocument doc, PDPage p, RectF rect, String imagePath) throws IOException {
        PDAppearanceDictionary apd = picture(doc, p, rect, imagePath);
        PDAnnotationRubberStamp sign = new PDAnnotationRubberStamp();
        sign.setRectangle(ShadowKMPDFCore.pdfRect(p, rect));
        sign.setAnnotationName(PREFIX + UUID.randomUUID());
        sign.setPrinted(true);
        sign.setAppearance(apd);
        ShadowKMPDFCore.addAnnot(p, sign);
    }

    /** An appearance of the picture at imagePath filling display rect on page p. */
    private static PDAppearanceDictionary picture(PDDocument doc, PDPage p, RectF rect, String imagePath) throws IOException {
        PDImageXObject image = PDImageXObject.createFromFile(imagePath, doc);
        PDAppearanceStream ap = EngineStamps.appearance(doc, p, rect.width(), rect.height());
        try (PDPageContentStream cs = new PDPageContentStream(doc, ap)) {
            cs.drawImage(image, 0, 0, rect.width(), rect.height());
        }
        PDAppearanceDictionary apd = new PDAppearanceDictionary();
        apd.setNormalAppearance(ap);
        return apd;
    }

    /** The picture at imagePath becomes the look of signature field f (no signature is made). */
    static void image(PDDocument doc, PDSignatureField f, String imagePath) throws IOException {
        PDAnnotationWidget w = f.getWidgets().get(0);
        w.setAppearance(picture(doc, w.getPage(), ShadowKMPDFCore.displayRect(w.getPage(), w.getRectangle()), imagePath));
    }

    /**
     * Signs field f with the first key (RSA) and certificate chain of a PKCS#12 file: a detached
     * SHA-256 CMS signature, which PDFBox computes over the /ByteRange when the document is next
     * saved incrementally. The field keeps its place and look.
     */
    static void sign(PDDocument doc, PDSignatureField f, String keyFile, String password) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyFile)) {
            store.load(in, password.toCharArray());
        }
        String alias = store.aliases().nextElement();
        PrivateKey key = (PrivateKey) store.getKey(alias, password.toCharArray());
        Certificate[] chain = store.getCertificateChain(alias);
        PDSignature sig = new PDSignature();
        sig.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
        sig.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
        sig.setSignDate(Calendar.getInstance());
        f.getCOSObject().setItem(COSName.V, sig);
        PDAnnotationWidget w = f.getWidgets().get(0);
        PDRectangle rect = w.getRectangle();
        PDAppearanceDictionary look = w.getAppearance();
        doc.addSignature(sig, content -> cms(content, key, chain));
        // addSignature without a visual template hides the field (empty rect and look)
        w.setRectangle(rect);
        w.setAppearance(look);
    }

    private static byte[] cms(InputStream content, PrivateKey key, Certificate[] chain) throws IOException {
        try {
            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
            gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(key), (X509Certificate) chain[0]));
            gen.addCertificates(new JcaCertStore(Arrays.asList(chain)));
            return gen.generate(new CMSProcessableByteArray(content.readAllBytes()), false).getEncoded();
        } catch (GeneralSecurityException | OperatorCreationException | CMSException e) {
            throw new IOException(e);
        }
    }

    /**
     * "unsigned", or whether the CMS signature of field f verifies over its /ByteRange of pdf (the
     * bytes the document was read from) and the signer's certificate subject: "valid, signed by
     * CN=…" or "invalid…".
     */
    static String check(PDSignatureField f, byte[] pdf) {
        PDSignature sig = f.getSignature();
        if (sig == null)
            return "unsigned";
        try {
            CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(sig.getSignedContent(pdf)), new ByteArrayInputStream(sig.getContents(pdf)));
            SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
            X509CertificateHolder cert = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID()).iterator().next();
            boolean valid = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert));
            return (valid ? "valid" : "invalid") + ", signed by " + cert.getSubject();
        } catch (IOException | GeneralSecurityException | OperatorCreationException | CMSException | RuntimeException e) {
            return "invalid";
        }
    }

    /** Removes the image signatures from every page; true when there was one. */
    static boolean deleteAll(PDDocument doc) throws IOException {
        boolean removed = false;
        for (PDPage p : doc.getPages()) {
            List<PDAnnotation> annots = p.getAnnotations();
            if (annots.removeIf(a -> a.getAnnotationName() != null && a.getAnnotationName().startsWith(PREFIX))) {
                p.setAnnotations(annots);
                removed = true;
            }
        }
        return removed;
    }

    /** For a signature field: 1 unsigned, 2 signed; 0 for any other field. */
    static int state(PDField field) {
        if (!(field instanceof PDSignatureField))
            return 0;
        return ((PDSignatureField) field).getSignature() != null ? 2 : 1;
    }
}
