// Stand-in for the SDK's native PDF engine (libkmpdf), not the real engine: a Robolectric shadow of
// KMPDFCore that answers every native method with Apache PDFBox 3.0.8, for tests on the JVM.
package com.briribex.kmpdfkit.pdfcommon;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import com.briribex.kmpdfkit.annotation.Annotation;
import com.briribex.kmpdfkit.annotation.AnnotationAttr;
import com.briribex.kmpdfkit.annotation.freeText.bean.FreeTextAnnotation;
import com.briribex.kmpdfkit.annotation.link.LinkInfo;
import com.briribex.kmpdfkit.annotation.link.LinkInfoExternal;
import com.briribex.kmpdfkit.annotation.link.LinkInfoInternal;
import com.briribex.kmpdfkit.annotation.link.LinkInfoRemote;
import com.briribex.kmpdfkit.annotation.shape.bean.ShapeAnnotation;
import com.briribex.kmpdfkit.form.edittext.PDFTextFieldWidgetInfo;
import com.briribex.kmpdfkit.globaldata.Config;
import com.briribex.kmpdfkit.watermark.KMWatermark;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.DecryptionMaterial;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.encryption.PDEncryption;
import org.apache.pdfbox.pdmodel.encryption.ProtectionPolicy;
import org.apache.pdfbox.pdmodel.encryption.SecurityHandler;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.fdf.FDFDocument;
import org.apache.pdfbox.pdmodel.fdf.FDFField;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionNamed;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionRemoteGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFreeText;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationPopup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceCharacteristicsDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDPushButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.PageDrawer;
import org.apache.pdfbox.rendering.PageDrawerParameters;
import org.apache.pdfbox.util.Matrix;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Conventions: one open PDDocument per core; natives without a
 * page argument act on the page set by gotoPageInternal; every rect and point crossing the
 * boundary is in display coordinates (points, origin top-left of the CropBox after /Rotate, y
 * down); pages are 0-based. The annotation index of the annotation natives is an index into
 * {@link #annots(PDPage)}: the page's /Annots in order, without /Popup annotations (they belong
 * to their parent) and without watermarks (EngineWatermarks); links and widgets stay in. Info
 * dates are returned raw ("D:YYYYMMDDHHmmSS..."). Colours are 0–255.
 */
@Implements(value = KMPDFCore.class, isInAndroidSdk = false)
public class ShadowKMPDFCore {
    private static final AtomicLong HANDLES = new AtomicLong();
    private static final Map<Long, AtomicBoolean> COOKIES = new ConcurrentHashMap<Long, AtomicBoolean>();
    private static final COSName BOOKMARKS = COSName.getPDFName("UserBookmarks");

    @RealObject
    private KMPDFCore real;

    private PDDocument doc;
    private PDFRenderer renderer;
    private byte[] source;
    private String path;
    private String password = "";
    private String pendingPassword;
    private boolean needsPassword;
    private boolean dirty;
    private int currentPage;
    private PDAnnotation modifying;
    private final Object alertLock = new Object();
    private boolean alertsActive;

    // ---------------------------------------------------------------- open, info, password

    @Implementation
    protected long openFile(String filename) {
        try {
            path = filename;
            return open(Files.readAllBytes(new File(filename).toPath()));
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    @Implementation
    protected long openBuffer(String magic) {
        // The magic argument is ignored in this stub: the bytes are read by reflection from the
        // real object's fileBuffer field. When that field is null, open returns 0 and nothing is
        // opened.
        return open((byte[]) ReflectionHelpers.getField(real, "fileBuffer"));
    }

    private long open(byte[] bytes) {
        if (bytes == null || headerVersion(bytes) == null)
            return 0;
        source = bytes;
        try {
            doc = Loader.loadPDF(bytes);
        } catch (InvalidPasswordException e) {
            needsPassword = true;
        } catch (IOException | RuntimeException e) {
            return 0;
        }
        return HANDLES.incrementAndGet();
    }

    /** The version after "%PDF-" in the first KB, or null when the bytes are not a PDF. */
    private static String headerVersion(byte[] bytes) {
        String head = new String(bytes, 0, Math.min(bytes.length, 1024), StandardCharsets.ISO_8859_1);
        int at = head.indexOf("%PDF-");
        if (at < 0)
            return null;
        int end = at + 5;
        while (end < head.length() && (Character.isDigit(head.charAt(end)) || head.charAt(end) == '.'))
            end++;
        return head.substring(at + 5, end);
    }

    @Implementation
    protected String fileFormatInternal() {
        return "PDF " + headerVersion(source);
    }

    @Implementation
    protected boolean isUnencryptedPDFInternal() {
        return !getPdfEncrypted();
    }

    @Implementation
    protected String getPdfAuthor() {
        return info(COSName.AUTHOR);
    }

    @Implementation
    protected String getPdfCreationDate() {
        return info(COSName.CREATION_DATE);
    }

    @Implementation
    protected String getPdfCreator() {
        return info(COSName.CREATOR);
    }

    @Implementation
    protected String getPdfModDate() {
        return info(COSName.MOD_DATE);
    }

    @Implementation
    protected String getPdfProducer() {
        return info(COSName.PRODUCER);
    }

    @Implementation
    protected String getPdfTitle() {
        return info(COSName.TITLE);
    }

    @Implementation
    protected String getPdfSubject() {
        return info(COSName.SUBJECT);
    }

    @Implementation
    protected String getPdfKeywords() {
        return info(COSName.KEYWORDS);
    }

    private String info(COSName key) {
        return doc == null ? null : doc.getDocumentInformation().getCOSObject().getString(key);
    }

    @Implementation
    protected boolean getPdfEncrypted() {
        return needsPassword || (doc != null && doc.isEncrypted());
    }

    @Implementation
    protected int countPagesInternal() {
        return doc == null ? 0 : doc.getNumberOfPages();
    }

    @Implementation
    protected void gotoPageInternal(int page) {
        currentPage = page;
    }

    @Implementation
    protected float getPageWidth() {
        PDPage p = page(currentPage);
        return p == null ? 0 : displaySize(p)[0];
    }

    @Implementation
    protected float getPageHeight() {
        PDPage p = page(currentPage);
        return p == null ? 0 : displaySize(p)[1];
    }

    @Implementation
    protected int nativeGetPageAngle(int pageNum) {
        PDPage p = page(pageNum);
        return p == null ? 0 : rotation(p);
    }

    @Implementation
    protected boolean needsPasswordInternal() {
        return needsPassword;
    }

    @Implementation
    protected boolean authenticatePasswordInternal(String password) {
        try {
            PDDocument opened = Loader.loadPDF(source, password);
            if (doc != null)
                doc.close();
            doc = opened;
            renderer = null;
            needsPassword = false;
            this.password = password;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected void destroying() {
        try {
            if (doc != null)
                doc.close();
        } catch (IOException ignored) {
        }
        doc = null;
        renderer = null;
        source = null;
        modifying = null;
    }

    @Implementation
    protected static boolean gprfSupportedInternal() {
        // Fixed false in this stub for every document; the native method's own answer is never
        // asked for.
        return false;
    }

    // ---------------------------------------------------------------- geometry

    private PDPage page(int index) {
        return doc != null && index >= 0 && index < doc.getNumberOfPages() ? doc.getPage(index) : null;
    }

    private static int rotation(PDPage p) {
        return ((p.getRotation() % 360) + 360) % 360;
    }

    /** Width and height of the displayed (rotated) CropBox in points. */
    static float[] displaySize(PDPage p) {
        PDRectangle crop = p.getCropBox();
        int rot = rotation(p);
        return rot == 90 || rot == 270 ? new float[]{crop.getHeight(), crop.getWidth()}
                : new float[]{crop.getWidth(), crop.getHeight()};
    }

    /** PDF user space → display space, the transform PDFRenderer applies at scale 1. */
    static AffineTransform toDisplay(PDPage p) {
        PDRectangle crop = p.getCropBox();
        int rot = rotation(p);
        AffineTransform t = new AffineTransform();
        if (rot == 90)
            t.translate(crop.getHeight(), 0);
        else if (rot == 180)
            t.translate(crop.getWidth(), crop.getHeight());
        else if (rot == 270)
            t.translate(0, crop.getWidth());
        t.rotate(Math.toRadians(rot));
        t.translate(0, crop.getHeight());
        t.scale(1, -1);
        t.translate(-crop.getLowerLeftX(), -crop.getLowerLeftY());
        return t;
    }

    /** A PDF-space rectangle as a display-space RectF. */
    static RectF displayRect(PDPage p, PDRectangle r) {
        AffineTransform t = toDisplay(p);
        Point2D a = t.transform(new Point2D.Float(r.getLowerLeftX(), r.getLowerLeftY()), null);
        Point2D b = t.transform(new Point2D.Float(r.getUpperRightX(), r.getUpperRightY()), null);
        return new RectF((float) Math.min(a.getX(), b.getX()), (float) Math.min(a.getY(), b.getY()),
                (float) Math.max(a.getX(), b.getX()), (float) Math.max(a.getY(), b.getY()));
    }

    /** Appends a to the page's annotations. */
    static void addAnnot(PDPage page, PDAnnotation a) throws IOException {
        List<PDAnnotation> annots = page.getAnnotations();
        annots.add(a);
        page.setAnnotations(annots);
    }

    /** A display-space RectF as a PDF-space rectangle. */
    static PDRectangle pdfRect(PDPage p, RectF r) {
        AffineTransform t = toPdf(p);
        Point2D a = t.transform(new Point2D.Float(r.left, r.top), null);
        Point2D b = t.transform(new Point2D.Float(r.right, r.bottom), null);
        float x0 = (float) Math.min(a.getX(), b.getX()), y0 = (float) Math.min(a.getY(), b.getY());
        return new PDRectangle(x0, y0, (float) Math.abs(a.getX() - b.getX()), (float) Math.abs(a.getY() - b.getY()));
    }

    /** The inverse of toDisplay: display points to PDF space. */
    static AffineTransform toPdf(PDPage p) {
        try {
            return toDisplay(p).createInverse();
        } catch (NoninvertibleTransformException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- render and cookies

    @Implementation
    protected boolean drawPage(Bitmap bitmap, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH,
                               long cookiePtr, int displayMode, boolean isDrawAnnot) {
        return render(bitmap, currentPage, pageW, pageH, patchX, patchY, patchW, patchH, cookiePtr, displayMode, isDrawAnnot, 255, 255, 255);
    }

    @Implementation
    protected boolean drawPageWithBgColor(Bitmap bitmap, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH,
                                          long cookiePtr, boolean isDrawAnnot, int bgR, int bgG, int bgB) {
        return render(bitmap, currentPage, pageW, pageH, patchX, patchY, patchW, patchH, cookiePtr, Config.READ_MODE_DAY, isDrawAnnot, bgR, bgG, bgB);
    }

    @Implementation
    protected boolean updatePageInternal(Bitmap bitmap, int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH,
                                         long cookiePtr, int displayMode, boolean isDrawAnnot) {
        return render(bitmap, page, pageW, pageH, patchX, patchY, patchW, patchH, cookiePtr, displayMode, isDrawAnnot, 255, 255, 255);
    }

    @Implementation
    protected boolean updatePageWithBgColor(Bitmap bitmap, int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH,
                                            long cookiePtr, boolean isDrawAnnot, int bgR, int bgG, int bgB) {
        return render(bitmap, page, pageW, pageH, patchX, patchY, patchW, patchH, cookiePtr, Config.READ_MODE_DAY, isDrawAnnot, bgR, bgG, bgB);
    }

    /**
     * Renders the (patchX, patchY, patchW, patchH) part of the page scaled to pageW × pageH pixels
     * into (0,0) of the bitmap. The page is multiplied by the paper colour (r,g,b); displayMode 1
     * (night) then inverts it, 2 (soft) tints it sepia.
     */
    private synchronized boolean render(Bitmap bitmap, int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH,
                                        long cookiePtr, int displayMode, boolean isDrawAnnot, int r, int g, int b) {
        PDPage p = page(page);
        if (p == null || bitmap == null || patchW <= 0 || patchH <= 0 || aborted(cookiePtr))
            return false;
        if (displayMode == Config.READ_MODE_SOFT) {
            // In this stub, soft mode ignores the requested paper colour and always multiplies by
            // the fixed sepia 250, 240, 215. For example, a white pixel becomes 250, 240, 215.
            r = 250;
            g = 240;
            b = 215;
        }
        float[] size = displaySize(p);
        BufferedImage image = new BufferedImage(patchW, patchH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = image.createGraphics();
        try {
            g2.setBackground(Color.WHITE);
            g2.setColor(Color.WHITE);
            g2.fillRect(0, 0, patchW, patchH);
            g2.translate(-patchX, -patchY);
            PDFRenderer pdfRenderer = renderer();
            final PDAnnotation hidden = modifying;
            pdfRenderer.setAnnotationsFilter(a -> isDrawAnnot && (hidden == null || a.getCOSObject() != hidden.getCOSObject()));
            pdfRenderer.renderPageToGraphics(page, g2, pageW / size[0], pageH / size[1]);
        } catch (IOException | RuntimeException e) {
            return false;
        } finally {
            g2.dispose();
        }
        if (aborted(cookiePtr))
            return false;
        int[] argb = image.getRGB(0, 0, patchW, patchH, null, 0, patchW);
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            int cr = ((c >> 16) & 0xff) * r / 255, cg = ((c >> 8) & 0xff) * g / 255, cb = (c & 0xff) * b / 255;
            if (displayMode == Config.READ_MODE_NIGHT) {
                cr = 255 - cr;
                cg = 255 - cg;
                cb = 255 - cb;
            }
            argb[i] = 0xff000000 | (cr << 16) | (cg << 8) | cb;
        }
        bitmap.setPixels(argb, 0, patchW, 0, 0, Math.min(patchW, bitmap.getWidth()), Math.min(patchH, bitmap.getHeight()));
        return true;
    }

    /** A renderer that draws each annotation from a copy, so appearances PDFBox builds while drawing stay out of the document. */
    private PDFRenderer renderer() {
        if (renderer == null)
            renderer = new PDFRenderer(doc) {
                @Override
                protected PageDrawer createPageDrawer(PageDrawerParameters parameters) throws IOException {
                    PageDrawer drawer = new PageDrawer(parameters) {
                        @Override
                        public void showAnnotation(PDAnnotation a) throws IOException {
                            super.showAnnotation(PDAnnotation.createAnnotation(new COSDictionary(a.getCOSObject())));
                        }
                    };
                    drawer.setAnnotationFilter(getAnnotationsFilter());
                    return drawer;
                }
            };
        return renderer;
    }

    private static boolean aborted(long cookiePtr) {
        AtomicBoolean flag = COOKIES.get(cookiePtr);
        return flag != null && flag.get();
    }

    @Implementation
    protected long createCookie() {
        long id = HANDLES.incrementAndGet();
        COOKIES.put(id, new AtomicBoolean());
        return id;
    }

    @Implementation
    protected void destroyCookie(long cookiePtr) {
        COOKIES.remove(cookiePtr);
    }

    @Implementation
    protected void abortCookie(long cookiePtr) {
        AtomicBoolean flag = COOKIES.get(cookiePtr);
        if (flag != null)
            flag.set(true);
    }

    /** Bounds of the painted content (near-white trimmed); the full page when blank. */
    @Implementation
    protected synchronized RectF nativeGetPageBoundsBySmartCut(int page) {
        PDPage p = page(page);
        if (p == null)
            return new RectF();
        float[] size = displaySize(p);
        RectF full = new RectF(0, 0, size[0], size[1]);
        try {
            // Fixed values in this stub: the page is rendered in grey at half scale, and any pixel
            // darker than 240 counts as content. Bounds therefore snap to 2-point steps; for
            // example, the first dark pixel at column 10 gives a left edge of 20 and the last at
            // column 99 gives a right edge of 200.
            float scale = 0.5f;
            BufferedImage image = renderer().renderImage(page, scale, ImageType.GRAY);
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = -1, maxY = -1;
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    if ((image.getRGB(x, y) & 0xff) < 240) {
                        minX = Math.min(minX, x);
                        minY = Math.min(minY, y);
                        maxX = Math.max(maxX, x);
                        maxY = Math.max(maxY, y);
                    }
                }
            }
            if (maxX < 0)
                return full;
            RectF cut = new RectF(minX / scale, minY / scale, (maxX + 1) / scale, (maxY + 1) / scale);
            cut.intersect(full);
            return cut;
        } catch (IOException | RuntimeException e) {
            return full;
        }
    }

    // ---------------------------------------------------------------- text

    private EnginePageText pageText() {
        try {
            return doc == null ? null : EnginePageText.read(doc, currentPage);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Implementation
    protected synchronized TextChar[][][][] nativeText() {
        EnginePageText text = pageText();
        return text == null ? new TextChar[0][][][] : text.chars();
    }

    @Implementation
    protected synchronized RectF[] searchPage(String text) {
        EnginePageText pageText = pageText();
        return pageText == null ? null : pageText.search(text);
    }

    @Implementation
    protected synchronized byte[] textAsHtml() {
        EnginePageText text = pageText();
        return (text == null ? "" : text.html()).getBytes(StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- links, widgets, annotation list

    /** The page's annotations as the annotation natives index them (see the class comment). */
    static List<PDAnnotation> annots(PDPage p) throws IOException {
        List<PDAnnotation> list = new ArrayList<PDAnnotation>();
        for (PDAnnotation a : p.getAnnotations()) {
            if (!(a instanceof PDAnnotationPopup) && !EngineWatermarks.isWatermark(a))
                list.add(a);
        }
        return list;
    }

    /** Every Link annotation of the page in order; one without a target as external with a null url. */
    @Implementation
    protected synchronized LinkInfo[] getPageLinksInternal(int page) {
        PDPage p = page(page);
        List<LinkInfo> links = new ArrayList<LinkInfo>();
        try {
            for (PDAnnotationLink a : p == null ? new ArrayList<PDAnnotationLink>() : EngineLinks.links(p)) {
                RectF r = displayRect(p, a.getRectangle());
                PDAction action = a.getAction();
                if (action instanceof PDActionURI) {
                    links.add(new LinkInfoExternal(r, ((PDActionURI) action).getURI()));
                } else if (action instanceof PDActionRemoteGoTo) {
                    PDActionRemoteGoTo remote = (PDActionRemoteGoTo) action;
                    String file = remote.getFile() == null ? null : remote.getFile().getFile();
                    int target = remote.getD() instanceof COSArray ? remotePage((COSArray) remote.getD()) : -1;
                    links.add(new LinkInfoRemote(r, file, target));
                } else {
                    PDDestination dest = action instanceof PDActionGoTo ? ((PDActionGoTo) action).getDestination()
                            : a.getDestination();
                    int target = destinationPage(dest);
                    links.add(target >= 0 ? new LinkInfoInternal(r, target) : new LinkInfoExternal(r, null));
                }
            }
        } catch (IOException e) {
            // keep what was read
        }
        return links.toArray(new LinkInfo[0]);
    }

    private static int remotePage(COSArray d) {
        return d.size() > 0 && d.getObject(0) instanceof COSInteger
                ? ((COSInteger) d.getObject(0)).intValue() : -1;
    }

    /** 0-based page of a destination (explicit or named), or -1. */
    private int destinationPage(PDDestination dest) throws IOException {
        if (dest instanceof PDNamedDestination)
            dest = doc.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) dest);
        if (dest instanceof PDPageDestination) {
            PDPageDestination pd = (PDPageDestination) dest;
            return pd.getPage() != null ? doc.getPages().indexOf(pd.getPage()) : pd.getPageNumber();
        }
        return -1;
    }

    @Implementation
    protected synchronized RectF[] getWidgetAreasInternal(int page) {
        PDPage p = page(page);
        List<RectF> rects = new ArrayList<RectF>();
        try {
            for (PDAnnotation a : p == null ? new ArrayList<PDAnnotation>() : p.getAnnotations()) {
                if (a instanceof PDAnnotationWidget)
                    rects.add(displayRect(p, a.getRectangle()));
            }
        } catch (IOException e) {
            // keep what was read
        }
        return rects.toArray(new RectF[0]);
    }

    @Implementation
    protected synchronized Annotation[] getAnnotationsInternal(int page) {
        PDPage p = page(page);
        List<Annotation> list = new ArrayList<Annotation>();
        try {
            for (PDAnnotation a : p == null ? new ArrayList<PDAnnotation>() : annots(p)) {
                RectF r = displayRect(p, a.getRectangle());
                list.add(new Annotation(r.left, r.top, r.right, r.bottom, annotType(a).ordinal()));
            }
        } catch (IOException e) {
            // keep what was read
        }
        return list.toArray(new Annotation[0]);
    }

    /** The Annotation.Type constant named like the PDF /Subtype (upper case), else UNKNOWN. */
    static Annotation.Type annotType(PDAnnotation a) {
        String subtype = a.getSubtype() == null ? "" : a.getSubtype().toUpperCase();
        for (Annotation.Type t : Annotation.Type.values()) {
            if (t.name().equals(subtype) || t.name().equals("A" + subtype))
                return t;
        }
        return Annotation.Type.UNKNOWN;
    }

    @Implementation
    protected synchronized AnnotationAttr[] getAnnotationsAttrInternal(int page) {
        PDPage p = page(page);
        List<AnnotationAttr> list = new ArrayList<AnnotationAttr>();
        try {
            for (PDAnnotation a : p == null ? new ArrayList<PDAnnotation>() : annots(p)) {
                RectF r = displayRect(p, a.getRectangle());
                list.add(new AnnotationAttr(annotType(a), r, a.getCOSObject().getString(COSName.T), a.getContents()));
            }
        } catch (IOException e) {
            // keep what was read
        }
        return list.toArray(new AnnotationAttr[0]);
    }

    // ---------------------------------------------------------------- outline and bookmarks

    @Implementation
    protected synchronized boolean hasOutlineInternal() {
        PDDocumentOutline outline = doc == null ? null : doc.getDocumentCatalog().getDocumentOutline();
        return outline != null && outline.hasChildren();
    }

    /** The outline flattened depth-first; level 0 at the top; page -1 without a destination. */
    @Implementation
    protected synchronized OutlineItem[] getOutlineInternal() {
        if (!hasOutlineInternal())
            return null;
        List<OutlineItem> items = new ArrayList<OutlineItem>();
        outline(doc.getDocumentCatalog().getDocumentOutline(), 0, items);
        return items.toArray(new OutlineItem[0]);
    }

    private void outline(PDOutlineNode node, int level, List<OutlineItem> items) {
        for (PDOutlineItem item : node.children()) {
            int target;
            try {
                PDPage p = item.findDestinationPage(doc);
                target = p == null ? -1 : doc.getPages().indexOf(p);
            } catch (IOException e) {
                target = -1;
            }
            items.add(new OutlineItem(level, item.getTitle(), target));
            outline(item, level + 1, items);
        }
    }

    /** User bookmarks live in the catalog under /UserBookmarks: dictionaries {Title, Page, CreateTime}. */
    private COSArray bookmarks(boolean create) {
        if (doc == null)
            return null;
        COSDictionary catalog = doc.getDocumentCatalog().getCOSObject();
        COSArray array = catalog.getCOSArray(BOOKMARKS);
        if (array == null && create) {
            array = new COSArray();
            catalog.setItem(BOOKMARKS, array);
        }
        return array;
    }

    private COSDictionary bookmark(int page) {
        COSArray array = bookmarks(false);
        for (int i = 0; array != null && i < array.size(); i++) {
            COSDictionary d = (COSDictionary) array.getObject(i);
            if (d.getInt(COSName.PAGE) == page)
                return d;
        }
        return null;
    }

    @Implementation
    protected synchronized Bookmark[] getBookmarkInternal() {
        COSArray array = bookmarks(false);
        List<Bookmark> list = new ArrayList<Bookmark>();
        for (int i = 0; array != null && i < array.size(); i++) {
            COSDictionary d = (COSDictionary) array.getObject(i);
            list.add(new Bookmark(d.getString(COSName.TITLE), d.getInt(COSName.PAGE), d.getString(COSName.getPDFName("CreateTime"))));
        }
        return list.toArray(new Bookmark[0]);
    }

    @Implementation
    protected synchronized boolean addBookmarkInternal(String title, int page, String createTime) {
        if (page(page) == null || bookmark(page) != null)
            return false;
        COSDictionary d = new COSDictionary();
        d.setString(COSName.TITLE, title);
        d.setInt(COSName.PAGE, page);
        d.setString(COSName.getPDFName("CreateTime"), createTime);
        bookmarks(true).add(d);
        dirty = true;
        return true;
    }

    @Implementation
    protected synchronized boolean deleteBookmarkInternal(int page) {
        COSDictionary d = bookmark(page);
        if (d == null)
            return false;
        bookmarks(false).removeObject(d);
        dirty = true;
        return true;
    }

    @Implementation
    protected synchronized boolean modifyBookmarkInternal(String newTitle, int pageNum) {
        COSDictionary d = bookmark(pageNum);
        if (d == null)
            return false;
        d.setString(COSName.TITLE, newTitle);
        dirty = true;
        return true;
    }

    // ---------------------------------------------------------------- proofing, separations, scripts: none here

    @Implementation
    protected String startProofInternal(int resolution) {
        // No proofing is done in this stub: no proof file is made, and the empty string is
        // returned whatever the resolution. endProofInternal below likewise ignores its file name.
        return "";
    }

    @Implementation
    protected void endProofInternal(String filename) {
    }

    @Implementation
    protected int getNumSepsOnPageInternal(int page) {
        // This stub reports no separations on any page, so controlSepOnPageInternal has nothing to
        // switch and getSepInternal gives null for every index.
        return 0;
    }

    @Implementation
    protected int controlSepOnPageInternal(int page, int sep, boolean disable) {
        return 0;
    }

    @Implementation
    protected Separation getSepInternal(int page, int sep) {
        return null;
    }

    @Implementation
    protected boolean javascriptSupported() {
        // Always false in this stub, so no document script runs. The alert natives below only keep
        // the start, wait and stop handshake for the waiting thread.
        return false;
    }

    @Implementation
    protected void startAlertsInternal() {
        synchronized (alertLock) {
            alertsActive = true;
        }
    }

    @Implementation
    protected void stopAlertsInternal() {
        synchronized (alertLock) {
            alertsActive = false;
            alertLock.notifyAll();
        }
    }

    /** No script runs here, so no alert ever comes: blocks until stopAlerts, then null. */
    @Implementation
    protected KMPDFAlertInternal waitForAlertInternal() {
        synchronized (alertLock) {
            while (alertsActive) {
                try {
                    alertLock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            return null;
        }
    }

    /**
     * Does nothing in this stub, because waitForAlertInternal never hands out an alert to reply
     * to.
     */
    @Implementation
    protected void replyToAlertInternal(KMPDFAlertInternal alert) {
    }

    // ---------------------------------------------------------------- save and password

    @Implementation
    protected boolean hasChangesInternal() {
        return dirty;
    }

    /**
     * PDFBox saves an opened encrypted document only under a protection policy. It keeps its
     * encryption, and so its user and owner passwords, by encrypting with the key and the
     * encryption dictionary it was opened with.
     */
    private static void keepProtection(PDDocument d) throws IOException {
        if (d.isEncrypted())
            d.getEncryption().setSecurityHandler(new KeptEncryption(d.getEncryption().getSecurityHandler()));
    }

    /** Encrypts with an opened document's key, leaving its encryption dictionary as it is. */
    private static final class KeptEncryption extends SecurityHandler<ProtectionPolicy> {
        KeptEncryption(SecurityHandler<ProtectionPolicy> opened) {
            super(new StandardProtectionPolicy("", "", new AccessPermission()));
            setEncryptionKey(opened.getEncryptionKey());
            setAES(opened.isAES());
        }

        @Override
        public void prepareDocumentForEncryption(PDDocument d) {
        }

        @Override
        public void prepareForDecryption(PDEncryption e, COSArray id, DecryptionMaterial m) {
        }
    }

    /**
     * Writes the document, then reopens it from the written bytes (PDFBox encrypts while saving).
     * A signed document is written as an incremental update of the bytes it was read from, under
     * its own encryption, which keeps its signatures valid (and signs one added by EngineSign.sign);
     * adding a password rewrites it whole.
     */
    private synchronized byte[] saveBytes() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (pendingPassword == null && !doc.getSignatureDictionaries().isEmpty()) {
            doc.saveIncremental(out);
        } else {
            if (pendingPassword == null)
                keepProtection(doc);
            doc.save(out);
        }
        byte[] bytes = out.toByteArray();
        if (pendingPassword != null) {
            password = pendingPassword;
            pendingPassword = null;
        }
        PDDocument old = doc;
        doc = Loader.loadPDF(bytes, password);
        EngineForms.refocus(old, doc);
        old.close();
        renderer = null;
        modifying = null;
        source = bytes;
        return bytes;
    }

    private boolean saveTo(String filename, boolean clean) {
        if (doc == null || filename == null)
            return false;
        try {
            File target = new File(filename).getAbsoluteFile();
            File temp = File.createTempFile("save", ".pdf", target.getParentFile());
            Files.write(temp.toPath(), saveBytes());
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            if (clean)
                dirty = false;
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    @Implementation
    protected boolean saveInternal() {
        // Fails at once in this stub when the core was opened from a buffer, since there is no
        // path to write back to. Otherwise saveTo writes a temporary file in the target's folder
        // and then replaces the target with it.
        return !real.wasOpenedFromBuffer() && saveTo(path, true);
    }

    /** Keeps a snapshot of the current state in memory; the document stays marked as changed. */
    @Implementation
    protected boolean nativeTemporarySave() {
        try {
            return doc != null && saveBytes().length > 0;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    @Implementation
    protected boolean saveBufferInternal(String filename) {
        return saveTo(filename, true);
    }

    /**
     * Encrypts on the next save (AES-256). Permission 0 means everything allowed; a null owner
     * password means the user password serves as owner password too.
     */
    @Implementation
    protected synchronized boolean nativeAddPasswordForDocument(String userPassword, String ownerPassword, int permission) {
        if (doc == null)
            return false;
        String owner = ownerPassword != null ? ownerPassword : userPassword;
        AccessPermission ap = permission == 0 ? new AccessPermission() : new AccessPermission(permission);
        StandardProtectionPolicy policy = new StandardProtectionPolicy(owner, userPassword != null ? userPassword : "", ap);
        // The key length is fixed at 256 bits in this stub. The policy takes effect only when
        // saveBytes next writes the document, which then reopens it with the owner password held
        // in pendingPassword.
        policy.setEncryptionKeyLength(256);
        try {
            doc.protect(policy);
        } catch (IOException e) {
            return false;
        }
        pendingPassword = owner;
        dirty = true;
        return true;
    }

    // ---------------------------------------------------------------- page edit, split, merge

    @Implementation
    protected boolean nativeBeginPageEdit() {
        // Page editing needs no setup in this stub: begin only reports whether a document is open.
        // nativeEndPageEdit drops the cached renderer and marks the document changed.
        return doc != null;
    }

    @Implementation
    protected synchronized boolean nativeEndPageEdit() {
        renderer = null;
        dirty = true;
        return doc != null;
    }

    /** Page indexes of a "0,2,5" list, without duplicates, in the given order. */
    private static List<Integer> pageList(String pages) {
        LinkedHashSet<Integer> set = new LinkedHashSet<Integer>();
        for (String s : pages.split(",")) {
            if (!s.trim().isEmpty())
                set.add(Integer.parseInt(s.trim()));
        }
        return new ArrayList<Integer>(set);
    }

    /** Copies inherited attributes onto the page itself, so it keeps them when moved in the tree. */
    private static void pin(PDPage p) {
        p.setResources(p.getResources());
        p.setMediaBox(p.getMediaBox());
        p.setCropBox(p.getCropBox());
        p.setRotation(p.getRotation());
    }

    @Implementation
    protected synchronized boolean rotatePageInternal(String pages, int mode) {
        try {
            for (int i : pageList(pages)) {
                PDPage p = page(i);
                if (p == null)
                    return false;
                p.setRotation(((p.getRotation() + mode) % 360 + 360) % 360);
            }
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Deletes the listed pages; refuses to delete every page. */
    @Implementation
    protected synchronized boolean nativeDeletePage(String indexs) {
        try {
            TreeSet<Integer> set = new TreeSet<Integer>(pageList(indexs));
            if (doc == null || set.isEmpty() || set.first() < 0 || set.last() >= doc.getNumberOfPages()
                    || set.size() >= doc.getNumberOfPages())
                return false;
            for (int i : set.descendingSet())
                doc.removePage(i);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Puts {@code p} at index {@code at} of the page tree. */
    private void insertAt(PDPage p, int at) {
        pin(p);
        if (at >= doc.getNumberOfPages())
            doc.getPages().add(p);
        else
            doc.getPages().insertBefore(p, doc.getPage(at));
    }

    @Implementation
    protected synchronized boolean nativeMovePage(int currentPage, int targetPage) {
        PDPage p = page(currentPage);
        if (p == null || page(targetPage) == null)
            return false;
        pin(p);
        doc.getPages().remove(currentPage);
        insertAt(p, targetPage);
        return true;
    }

    @Implementation
    protected synchronized boolean nativeExChangePage(int currentPage, int targetPage) {
        int a = Math.min(currentPage, targetPage), b = Math.max(currentPage, targetPage);
        PDPage pa = page(a), pb = page(b);
        if (pa == null || pb == null)
            return false;
        if (a == b)
            return true;
        pin(pa);
        pin(pb);
        doc.getPages().remove(b);
        doc.getPages().remove(a);
        insertAt(pb, a);
        insertAt(pa, b);
        return true;
    }

    /**
     * Inserts a pageW × pageH page before index pageIndex, with the image centred at bitmapW ×
     * bitmapH (fitted to the page when 0).
     */
    @Implementation
    protected synchronized boolean nativeInsertNewPage(int pageIndex, String bitmapPath, int bitmapH, int bitmapW, int pageW, int pageH) {
        if (doc == null || pageW <= 0 || pageH <= 0)
            return false;
        PDPage p = new PDPage(new PDRectangle(pageW, pageH));
        try {
            if (bitmapPath != null) {
                PDImageXObject image = PDImageXObject.createFromFile(bitmapPath, doc);
                float w = bitmapW > 0 ? bitmapW : image.getWidth(), h = bitmapH > 0 ? bitmapH : image.getHeight();
                if (bitmapH <= 0 || bitmapW <= 0) {
                    float fit = Math.min(pageW / w, pageH / h);
                    w *= fit;
                    h *= fit;
                }
                try (PDPageContentStream cs = new PDPageContentStream(doc, p)) {
                    cs.drawImage(image, (pageW - w) / 2, (pageH - h) / 2, w, h);
                }
            }
        } catch (IOException | RuntimeException e) {
            return false;
        }
        insertAt(p, Math.max(0, pageIndex));
        return true;
    }

    private boolean extract(String filename, String pages) {
        if (doc == null)
            return false;
        try (PDDocument out = new PDDocument()) {
            for (String s : pages.split(",")) {
                PDPage p = page(Integer.parseInt(s.trim()));
                if (p == null)
                    return false;
                PDPage copy = out.importPage(p);
                copy.setResources(p.getResources());
                copy.setMediaBox(p.getMediaBox());
                copy.setCropBox(p.getCropBox());
                copy.setRotation(p.getRotation());
            }
            out.save(filename);
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    @Implementation
    protected synchronized boolean nativeExtractPagesToPDFNew(String filename, String pages) {
        return extract(filename, pages);
    }

    @Implementation
    protected synchronized boolean nativeExtractPagesToPDF(String dstPath, String indexs) {
        return extract(dstPath, indexs);
    }

    /** Merges the files (password i for file i, may be null) into a new PDF at dstPath. */
    @Implementation
    protected boolean nativeMergePDF(String dstPath, String[] filesPathArr, String[] dstPws) {
        List<PDDocument> sources = new ArrayList<PDDocument>();
        try (PDDocument out = new PDDocument()) {
            PDFMergerUtility merger = new PDFMergerUtility();
            for (int i = 0; i < filesPathArr.length; i++) {
                String pw = dstPws != null && i < dstPws.length ? dstPws[i] : null;
                PDDocument src = Loader.loadPDF(new File(filesPathArr[i]), pw == null ? "" : pw);
                sources.add(src);
                merger.appendDocument(out, src);
            }
            out.save(dstPath);
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        } finally {
            for (PDDocument src : sources) {
                try {
                    src.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    // ---------------------------------------------------------------- forms and XFDF

    private PDAcroForm acroForm() {
        return doc == null ? null : doc.getDocumentCatalog().getAcroForm();
    }

    @Implementation
    protected synchronized boolean nativeExportWidgetToXFDF(String xfdfPath) {
        PDAcroForm form = acroForm();
        if (form == null)
            return false;
        try (FDFDocument fdf = form.exportFDF()) {
            fdf.saveXFDF(new File(xfdfPath));
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    @Implementation
    protected synchronized boolean nativeExportSpecifiedWidgetToXFDF(String[] widgetFieldNames, String xfdfPath) {
        PDAcroForm form = acroForm();
        if (form == null)
            return false;
        try (FDFDocument fdf = form.exportFDF()) {
            List<String> names = Arrays.asList(widgetFieldNames);
            List<FDFField> kept = new ArrayList<FDFField>();
            for (FDFField f : fdf.getCatalog().getFDF().getFields()) {
                if (names.contains(f.getPartialFieldName()))
                    kept.add(f);
            }
            fdf.getCatalog().getFDF().setFields(kept);
            fdf.saveXFDF(new File(xfdfPath));
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** Imports field values into the open document; a non-empty pdfPath also gets a copy. */
    @Implementation
    protected synchronized boolean nativeImportWidgetXFDFToPDF(String xfdfPath, String pdfPath) {
        PDAcroForm form = acroForm();
        if (form == null)
            return false;
        try (FDFDocument fdf = Loader.loadXFDF(new File(xfdfPath))) {
            form.importFDF(fdf);
            form.refreshAppearances();
            dirty = true;
            if (pdfPath != null && !pdfPath.isEmpty())
                Files.write(new File(pdfPath).toPath(), saveBytes());
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** Focus and check box / radio changes: EngineForms.click. */
    @Implementation
    protected synchronized int passClickEventInternal(int page, float x, float y) {
        try {
            boolean changed = EngineForms.click(doc, page(page), x, y);
            dirty |= changed;
            return changed ? 1 : 0;
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    @Implementation
    protected synchronized int getFocusedWidgetTypeInternal() {
        return EngineForms.type(doc).ordinal();
    }

    @Implementation
    protected synchronized String getFocusedWidgetTextInternal() {
        return EngineForms.text(doc);
    }

    @Implementation
    protected synchronized int setFocusedWidgetTextInternal(String text) {
        try {
            boolean done = EngineForms.setText(doc, text);
            dirty |= done;
            return done ? 1 : 0;
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    @Implementation
    protected synchronized String[] getFocusedWidgetChoiceOptions() {
        return EngineForms.choice(doc, false);
    }

    @Implementation
    protected synchronized String[] getFocusedWidgetChoiceSelected() {
        return EngineForms.choice(doc, true);
    }

    @Implementation
    protected synchronized void setFocusedWidgetChoiceSelectedInternal(String[] selected) {
        try {
            dirty |= EngineForms.setChoice(doc, selected);
        } catch (IOException | RuntimeException e) {
            // the selection stays
        }
    }

    @Implementation
    protected synchronized int getFocusedWidgetPushButtonFormatInternal() {
        try {
            return EngineForms.format(EngineForms.action(doc));
        } catch (IOException e) {
            return 0;
        }
    }

    @Implementation
    protected synchronized String getFocusedWidgetPushButtonUrlInternal() {
        try {
            PDAction a = EngineForms.action(doc);
            return a instanceof PDActionURI ? ((PDActionURI) a).getURI() : null;
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected synchronized String getFocusedWidgetPushButtonNameInternal() {
        try {
            PDAction a = EngineForms.action(doc);
            return a instanceof PDActionNamed ? ((PDActionNamed) a).getN() : null;
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected synchronized int getFocusedWidgetPushButtonGotoInternal() {
        try {
            PDAction a = EngineForms.action(doc);
            return a instanceof PDActionGoTo ? destinationPage(((PDActionGoTo) a).getDestination()) : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    /** The focused signature field: 1 unsigned, 2 signed; 0 when none is focused. */
    @Implementation
    protected synchronized int getFocusedWidgetSignatureState() {
        return EngineSign.state(EngineForms.focused(doc));
    }

    /** See EngineSign.check; null when no signature field is focused. */
    @Implementation
    protected synchronized String checkFocusedSignatureInternal() {
        PDTerminalField f = EngineForms.focused(doc);
        return f instanceof PDSignatureField ? EngineSign.check((PDSignatureField) f, source) : null;
    }

    /** Signs the focused unsigned signature field; the signed bytes become the document's content. */
    @Implementation
    protected synchronized boolean signFocusedSignatureInternal(String keyFile, String password) {
        PDTerminalField f = EngineForms.focused(doc);
        if (EngineSign.state(f) != 1)
            return false;
        try {
            EngineSign.sign(doc, (PDSignatureField) f, keyFile, password);
            saveBytes();
            // In this stub the signed bytes replace only the in-memory document and nothing is
            // written to disk, so the document stays marked as changed until a save.
            dirty = true;
            return true;
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    @Implementation
    protected synchronized boolean nativeSignFocusedImageSignature(String imgPath) {
        PDTerminalField f = EngineForms.focused(doc);
        if (!(f instanceof PDSignatureField))
            return false;
        try {
            EngineSign.image(doc, (PDSignatureField) f, imgPath);
            dirty = true;
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    @Implementation
    protected synchronized PDFTextFieldWidgetInfo getFormEditTextInfoInternal(int page, int annot_index) {
        try {
            List<PDAnnotation> list = page(page) == null ? new ArrayList<PDAnnotation>() : annots(page(page));
            return annot_index >= 0 && annot_index < list.size() ? EngineForms.textInfo(doc, list.get(annot_index)) : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** {Q} (0 left, 1 centred, 2 right) of FreeText annot_index on the page; null for other annotations. */
    @Implementation
    protected synchronized int[] getFreeTextJustified(int page, int annot_index) {
        try {
            PDAnnotation a = annots(page(page)).get(annot_index);
            return a instanceof PDAnnotationFreeText ? new int[]{((PDAnnotationFreeText) a).getQ()} : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Every field back to its /DV default (text "" and check boxes and radio groups off without one). */
    @Implementation
    protected synchronized boolean nativeResetForm() {
        PDAcroForm form = acroForm();
        if (form == null)
            return false;
        try {
            for (PDField f : form.getFieldTree()) {
                COSBase dv = f.getCOSObject().getDictionaryObject(COSName.DV);
                if (f instanceof PDTextField)
                    ((PDTextField) f).setValue(dv instanceof COSString ? ((COSString) dv).getString() : "");
                else if (f instanceof PDButton && !(f instanceof PDPushButton))
                    ((PDButton) f).setValue(dv instanceof COSName ? ((COSName) dv).getName() : COSName.Off.getName());
                else if (f instanceof PDChoice)
                    ((PDChoice) f).setValue(dv instanceof COSString ? ((COSString) dv).getString() : "");
            }
            dirty = true;
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** The document's AcroForm, made (with Helvetica as /Helv) when missing. */
    private PDAcroForm formForAdding() {
        PDAcroForm form = acroForm();
        if (form == null) {
            form = new PDAcroForm(doc);
            doc.getDocumentCatalog().setAcroForm(form);
        }
        if (form.getDefaultResources() == null) {
            PDResources dr = new PDResources();
            dr.put(COSName.HELV, new PDType1Font(Standard14Fonts.FontName.HELVETICA));
            form.setDefaultResources(dr);
        }
        if (form.getDefaultAppearance().isEmpty())
            form.setDefaultAppearance("/Helv 0 Tf 0 g");
        return form;
    }

    /** {R,G,B[,A]} 0–255 as a PDColor; null stays null. */
    private static PDColor color(float[] rgba) {
        return rgba == null ? null : new PDColor(new float[]{rgba[0] / 255, rgba[1] / 255, rgba[2] / 255}, PDDeviceRGB.INSTANCE);
    }

    /** Gives the field its name and its one widget in rectF on the current page, with border and fill colours. */
    private PDAnnotationWidget placeField(PDAcroForm form, PDTerminalField field, String id, RectF rectF, float[] lineColor, float[] bgColor)
            throws IOException {
        PDPage p = page(currentPage);
        field.setPartialName(id);
        PDAnnotationWidget w = field.getWidgets().get(0);
        w.setRectangle(pdfRect(p, rectF));
        w.setPage(p);
        w.setPrinted(true);
        PDAppearanceCharacteristicsDictionary mk = new PDAppearanceCharacteristicsDictionary(new COSDictionary());
        if (lineColor != null)
            mk.setBorderColour(color(lineColor));
        if (bgColor != null)
            mk.setBackground(color(bgColor));
        w.setAppearanceCharacteristics(mk);
        PDBorderStyleDictionary bs = new PDBorderStyleDictionary();
        bs.setWidth(1);
        w.setBorderStyle(bs);
        addAnnot(p, w);
        form.getFields().add(field);
        dirty = true;
        return w;
    }

    @Implementation
    protected synchronized boolean nativeAddTextFieldWidget(String id, RectF rectF, float[] lineColor, float[] bgColor) {
        try {
            PDAcroForm form = formForAdding();
            PDTextField field = new PDTextField(form);
            field.setDefaultAppearance("/Helv 0 Tf 0 g");
            placeField(form, field, id, rectF, lineColor, bgColor);
            form.refreshAppearances(Collections.singletonList(field));
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * modeType picks the ZapfDingbats mark: 0 check, 1 circle, 2 cross, 3 diamond, 4 square,
     * 5 star (the /MK caption holds its ZapfDingbats code). PDFBox builds no appearance for a new
     * check box, so "Yes" and "Off" are drawn here.
     */
    @Implementation
    protected synchronized boolean nativeAddCheckBoxWidget(String id, RectF rectF, int modeType, float[] lineColor, float[] bgColor) {
        String marks = "4l8unH", glyphs = "\u2714\u25cf\u2718\u25c6\u25a0\u2605";
        try {
            PDAcroForm form = formForAdding();
            PDCheckBox field = new PDCheckBox(form);
            PDAnnotationWidget w = placeField(form, field, id, rectF, lineColor, bgColor);
            int m = modeType >= 0 && modeType < marks.length() ? modeType : 0;
            String mark = glyphs.substring(m, m + 1);
            w.getAppearanceCharacteristics().setNormalCaption(marks.substring(m, m + 1));
            PDRectangle r = w.getRectangle();
            COSDictionary normal = new COSDictionary();
            for (String state : new String[]{"Yes", "Off"}) {
                PDAppearanceStream ap = new PDAppearanceStream(doc);
                ap.setBBox(new PDRectangle(r.getWidth(), r.getHeight()));
                ap.setResources(new PDResources());
                try (PDPageContentStream cs = new PDPageContentStream(doc, ap)) {
                    if (bgColor != null) {
                        cs.setNonStrokingColor(color(bgColor));
                        cs.addRect(0, 0, r.getWidth(), r.getHeight());
                        cs.fill();
                    }
                    if (lineColor != null) {
                        cs.setStrokingColor(color(lineColor));
                        cs.addRect(0.5f, 0.5f, r.getWidth() - 1, r.getHeight() - 1);
                        cs.stroke();
                    }
                    if (state.equals("Yes")) {
                        float size = Math.min(r.getWidth(), r.getHeight()) * 0.8f;
                        PDType1Font zapf = new PDType1Font(Standard14Fonts.FontName.ZAPF_DINGBATS);
                        cs.beginText();
                        cs.setFont(zapf, size);
                        cs.newLineAtOffset((r.getWidth() - zapf.getStringWidth(mark) / 1000 * size) / 2, (r.getHeight() - size * 0.7f) / 2);
                        cs.showText(mark);
                        cs.endText();
                    }
                }
                normal.setItem(state, ap);
            }
            PDAppearanceDictionary apd = new PDAppearanceDictionary();
            apd.setNormalAppearance(new PDAppearanceEntry(normal));
            w.setAppearance(apd);
            w.setAppearanceState("Off");
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    @Implementation
    protected synchronized boolean nativeAddSignatureWidget(String id, RectF rectF, float[] lineColor, float[] bgColor) {
        try {
            PDAcroForm form = formForAdding();
            placeField(form, new PDSignatureField(form), id, rectF, lineColor, bgColor);
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    @Implementation
    protected synchronized boolean nativeExportAnnotationToXFDF(String xfdfPath) {
        try {
            EngineForms.exportAnnots(doc, xfdfPath);
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** Adds the XFDF's annotations to the open document; a non-empty pdfPath also gets a copy. */
    @Implementation
    protected synchronized boolean nativeImportAnnotationXFDFToPDF(String xfdfPath, String pdfPath) {
        try {
            EngineForms.importAnnots(doc, xfdfPath);
            dirty = true;
            if (pdfPath != null && !pdfPath.isEmpty())
                Files.write(new File(pdfPath).toPath(), saveBytes());
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- annotations by index (current page)

    /** Annotation {@code index} of the current page, or null. */
    private PDAnnotation annot(int index) {
        try {
            PDPage p = page(currentPage);
            List<PDAnnotation> list = p == null ? null : annots(p);
            return list != null && index >= 0 && index < list.size() ? list.get(index) : null;
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected synchronized boolean deleteAnnotationInternal(int annot_index) {
        PDAnnotation a = annot(annot_index);
        if (a == null)
            return false;
        try {
            PDPage p = page(currentPage);
            List<PDAnnotation> all = p.getAnnotations();
            COSDictionary popup = a.getCOSObject().getCOSDictionary(COSName.POPUP);
            all.removeIf(x -> x.getCOSObject() == a.getCOSObject() || x.getCOSObject() == popup);
            p.setAnnotations(all);
            dirty = true;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Leaves annotation {@code index} of the current page out of renders; -1 clears. */
    @Implementation
    protected synchronized boolean setModifyingAnnotIndex(int index) {
        modifying = annot(index);
        // Always true in this stub, even for an index with no annotation. Such an index makes
        // annot give null, which only clears the annotation hidden from renders.
        return true;
    }

    @Implementation
    protected synchronized String nativeGetNoteAnnotContent(int index) {
        PDAnnotation a = annot(index);
        return a == null ? null : a.getContents();
    }

    @Implementation
    protected synchronized String nativeGetFoucedAnnotNote(int index) {
        return nativeGetNoteAnnotContent(index);
    }

    @Implementation
    protected synchronized boolean nativeSetFoucedAnnotNote(int index, String note) {
        PDAnnotation a = annot(index);
        if (a == null)
            return false;
        a.setContents(note);
        dirty = true;
        return true;
    }

    private static final COSName SELECTED_TEXT = COSName.getPDFName("SelectedText");

    @Implementation
    protected synchronized String nativeGetMarkupSelectText(int index) {
        PDAnnotation a = annot(index);
        return a == null ? null : a.getCOSObject().getString(SELECTED_TEXT);
    }

    @Implementation
    protected synchronized boolean nativeAddMarkupSelectText(int index, String text) {
        PDAnnotation a = annot(index);
        if (a == null)
            return false;
        a.getCOSObject().setString(SELECTED_TEXT, text);
        dirty = true;
        return true;
    }

    /** One display rect per quad of the markup, padded by 1pt so whole char boxes fit inside. */
    @Implementation
    protected synchronized RectF[] nativeGetMarkupSelectRect(int index) {
        PDAnnotation a = annot(index);
        COSArray quads = a == null ? null : a.getCOSObject().getCOSArray(COSName.QUADPOINTS);
        if (quads == null)
            return null;
        float[] q = quads.toFloatArray();
        AffineTransform t = toDisplay(page(currentPage));
        RectF[] rects = new RectF[q.length / 8];
        for (int i = 0; i < rects.length; i++) {
            RectF r = null;
            for (int k = 0; k < 4; k++) {
                Point2D pt = t.transform(new Point2D.Float(q[i * 8 + k * 2], q[i * 8 + k * 2 + 1]), null);
                if (r == null)
                    r = new RectF((float) pt.getX(), (float) pt.getY(), (float) pt.getX(), (float) pt.getY());
                else
                    r.union((float) pt.getX(), (float) pt.getY());
            }
            r.inset(-1, -1);
            rects[i] = r;
        }
        return rects;
    }

    @Implementation
    protected synchronized boolean modifyStampRect(int index, RectF rectF) {
        PDAnnotation a = annot(index);
        if (a == null)
            return false;
        a.setRectangle(pdfRect(page(currentPage), rectF));
        dirty = true;
        return true;
    }

    /** Removes link {@code index} of getPageLinksInternal(page); 1 on success, 0 otherwise. */
    @Implementation
    protected synchronized int deleteLinkInternal(int page, int index) {
        PDPage p = page(page);
        try {
            List<PDAnnotationLink> links = p == null ? null : EngineLinks.links(p);
            if (links == null || index < 0 || index >= links.size())
                return 0;
            List<PDAnnotation> all = p.getAnnotations();
            all.remove(links.get(index));
            p.setAnnotations(all);
            dirty = true;
            return 1;
        } catch (IOException e) {
            return 0;
        }
    }

    // Annotation creation and styling, done by the Engine* helpers beside this file. The natives that no
    // Java code reaches answer false/null.

    @Implementation
    protected void addLineAnnotationInternal(PointF[] quadPoints, int type) {
    }

    /**
     * Empty in this stub, as are addTextAnnotationInternal below and addLineAnnotationInternal
     * above: the points, content and type are ignored, no annotation is added and the document is
     * not marked as changed.
     */
    @Implementation
    protected void addRectAnnotationInternal(PointF[] rectPoints, int type) {
    }

    @Implementation
    protected void addTextAnnotationInternal(String content, PointF[] rectPoints, int type) {
    }

    @Implementation
    protected synchronized boolean addMarkupAnnotationInternal(String author, PointF[] quadPoints, int type, float alpha, float r, float g, float b) {
        PDPage p = page(currentPage);
        try {
            if (p == null)
                return false;
            EngineMarkup.add(doc, p, author, quadPoints, type, alpha, r, g, b);
            dirty = true;
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    @Implementation
    protected synchronized boolean modifyMarkupAnnotationInternal(int index, int type, float alpha, float r, float g, float b) {
        PDAnnotation a = annot(index);
        try {
            boolean done = a != null && EngineMarkup.modify(doc, a, type, alpha, r, g, b);
            dirty |= done;
            return done;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    @Implementation
    protected synchronized boolean addInkAnnotationInternal(String author, PointF[][] arcs, float alpha, float r, float g, float b, float thickness) {
        try {
            EngineInk.add(doc, page(currentPage), author, arcs, alpha, r, g, b, thickness);
            dirty = true;
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    @Implementation
    protected synchronized boolean modifyInkAnnotationInternal(int index, float alpha, float r, float g, float b, float thickness) {
        PDAnnotation a = annot(index);
        try {
            boolean done = a != null && EngineInk.modify(doc, a, alpha, r, g, b, thickness);
            dirty |= done;
            return done;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Always false in this stub, with every argument ignored. FreeText annotations are added only
     * through addFreeTextAnnotationInternal further down, which passes its arguments to
     * EngineFreeText.
     */
    @Implementation
    protected boolean addFreetextAnnotationInternal(PointF point, String text, String font_name, float font_size, float r, float g, float b) {
        return false;
    }

    @Implementation
    protected synchronized boolean addSquareAnnotationInternal(String author, PointF point, float width, float height, float paint_size, float[] color_rgba,
                                                  float alpha, float[] fillColor_rgba, float fillAlpha, String contents) {
        try {
            EngineShapes.squareOrCircle(doc, page(currentPage), null, false, author, point, width, height, paint_size, color_rgba, alpha,
                    fillColor_rgba, fillAlpha, contents);
            dirty = true;
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    @Implementation
    protected synchronized ShapeAnnotation getSquareOrCircleAnnotation(int page, int index) {
        try {
            List<PDAnnotation> list = annots(page(page));
            return index >= 0 && index < list.size() ? EngineShapes.get(page(page), list.get(index), false) : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Implementation
    protected synchronized ShapeAnnotation getLineOrArrowAnnotation(int page, int index) {
        try {
            List<PDAnnotation> list = annots(page(page));
            return index >= 0 && index < list.size() ? EngineShapes.get(page(page), list.get(index), true) : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Implementation
    protected synchronized boolean addCircleAnnotationInternal(String author, PointF point, float width, float height, float paint_size, float[] color_rgba,
                                                  float alpha, float[] fillColor_rgba, float fillAlpha, String contents) {
        try {
            EngineShapes.squareOrCircle(doc, page(currentPage), null, true, author, point, width, height, paint_size, color_rgba, alpha,
                    fillColor_rgba, fillAlpha, contents);
            dirty = true;
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    @Implementation
    protected synchronized boolean modifyCircleAnnotationInternal(int index, PointF point, float width, float height, float paint_size, float[] color_rgba,
                                                     float alpha, float[] fillColor_rgba, float fillAlpha, String contents) {
        PDAnnotation a = annot(index);
        try {
            boolean done = a != null && EngineShapes.squareOrCircle(doc, page(currentPage), a, true, null, point, width, height, paint_size,
                    color_rgba, alpha, fillColor_rgba, fillAlpha, contents);
            dirty |= done;
            return done;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    @Implementation
    protected synchronized boolean modifySquareAnnotationInternal(int index, PointF point, float width, float height, float paint_size, float[] color_rgba,
                                                     float alpha, float[] fillColor_rgba, float fillAlpha, String contents) {
        PDAnnotation a = annot(index);
        try {
            boolean done = a != null && EngineShapes.squareOrCircle(doc, page(currentPage), a, false, null, point, width, height, paint_size,
                    color_rgba, alpha, fillColor_rgba, fillAlpha, contents);
            dirty |= done;
            return done;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    @Implementation
    protected synchronized boolean addLineOrArrowAnnotationInternal(String author, int ann_type, PointF start_point, PointF end_point, RectF rectF,
                                                       int border, float[] line_color_rgba, float alpha, String contents) {
        try {
            // rectF is ignored in this stub; only the start and end points, border, colour, alpha
            // and contents go to EngineShapes.line.
            EngineShapes.line(doc, page(currentPage), null, author, ann_type, start_point, end_point, border, line_color_rgba, alpha, contents);
            dirty = true;
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    @Implementation
    protected synchronized boolean modifyLineOrArrowAnnotationInternal(int index, int lineType, PointF startPoint, PointF endPoint, RectF rectF,
                                                          int borderSize, float[] line_color_rgba, float alpha, String contents) {
        PDAnnotation a = annot(index);
        try {
            // As in the add method above, rectF is ignored in this stub and never reaches
            // EngineShapes.line.
            boolean done = a != null && EngineShapes.line(doc, page(currentPage), a, null, lineType, startPoint, endPoint, borderSize,
                    line_color_rgba, alpha, contents);
            dirty |= done;
            return done;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** Moves link {@code linkIndex} of getPageLinksInternal(page) to areaRect with a new target. */
    @Implementation
    protected synchronized boolean modifyLinkInternal(int page, int linkIndex, RectF areaRect, int type, String link_data) {
        try {
            EngineLinks.set(doc, page(page), EngineLinks.links(page(page)).get(linkIndex), areaRect, type, link_data);
            dirty = true;
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    @Implementation
    protected synchronized boolean addLinkAnnotInternal(String author, RectF rect, int type, String url) {
        try {
            // The author argument is ignored in this stub: EngineLinks.add receives only the page,
            // rect, type and url.
            EngineLinks.add(doc, page(currentPage), rect, type, url);
            dirty = true;
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    @Implementation
    protected synchronized boolean addFreeTextAnnotationInternal(String author, PointF point, String freeText, String font, float size,
                                                                 float[] color_rgba, float alpha) {
        try {
            EngineFreeText.add(doc, page(currentPage), author, point, freeText, font, size, color_rgba, alpha);
            dirty = true;
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    @Implementation
    protected synchronized boolean modifyFreeTextAnnotationInternal(int index, PointF point, String freeText, String font, float size,
                                                                    float[] color_rgba, float alpha) {
        PDAnnotation a = annot(index);
        if (!(a instanceof PDAnnotationFreeText))
            return false;
        try {
            EngineFreeText.set(doc, page(currentPage), (PDAnnotationFreeText) a, point, freeText, font, size, color_rgba, alpha);
            dirty = true;
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    @Implementation
    protected synchronized FreeTextAnnotation getFreeTextAnnotation(int page, int index) {
        try {
            PDPage p = page(page);
            return EngineFreeText.get(p, annots(p).get(index));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Implementation
    protected synchronized boolean addStandardStampInternal(String author, RectF rectF, String type) {
        try {
            EngineStamps.standard(doc, page(currentPage), author, rectF, type);
            dirty = true;
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    @Implementation
    protected synchronized boolean addTextStampInternal(String author, PointF point, String content, String dateLine, int styleColor, int styleShape) {
        try {
            EngineStamps.text(doc, page(currentPage), author, point, content, dateLine, styleColor, styleShape);
            dirty = true;
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    @Implementation
    protected synchronized boolean addImageStampInternal(String author, RectF rectF, String img_path) {
        try {
            EngineStamps.image(doc, page(currentPage), author, rectF, img_path);
            dirty = true;
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    @Implementation
    protected synchronized boolean getStampImage(int index, Bitmap stampBmp) {
        PDAnnotation a = annot(index);
        if (a == null)
            return false;
        try {
            EngineStamps.draw(page(currentPage), a, stampBmp);
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    @Implementation
    protected synchronized boolean addSignImageInternal(RectF rectF, String img_path) {
        try {
            EngineSign.add(doc, page(currentPage), rectF, img_path);
            dirty = true;
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** Removes the image signatures of every page. */
    @Implementation
    protected synchronized void deleteAllSignInternal() {
        try {
            dirty |= EngineSign.deleteAll(doc);
        } catch (IOException | RuntimeException e) {
            // nothing removed
        }
    }

    @Implementation
    protected synchronized boolean addNoteAnnotationInternal(String author, RectF rectF, String insert_text) {
        try {
            EngineNotes.add(doc, page(currentPage), author, rectF, insert_text);
            dirty = true;
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    @Implementation
    protected synchronized boolean modifyNoteAnnotationInternal(int index, RectF rectF, String insert_text) {
        PDAnnotation a = annot(index);
        if (a != null && EngineNotes.same(page(currentPage), a, rectF, insert_text))
            return true;
        boolean done = EngineNotes.modify(doc, page(currentPage), a, rectF, insert_text);
        dirty |= done;
        return done;
    }

    // ---------------------------------------------------------------- watermarks, flatten, conversions

    @Implementation
    protected synchronized boolean nativeAddWatermark(KMWatermark watermark) {
        try {
            EngineWatermarks.add(doc, watermark);
            dirty = true;
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    @Implementation
    protected synchronized KMWatermark[] nativeGetWatermarks() {
        try {
            return EngineWatermarks.list(doc);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Implementation
    protected synchronized boolean nativeDeleteWatermark(String id) {
        try {
            boolean removed = EngineWatermarks.delete(doc, id);
            dirty |= removed;
            return removed;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Writes a copy to {@code path} with form fields and every annotation that has a normal
     * appearance painted into the page content (each appearance fitted to its /Rect), those
     * annotations and all popups removed. The open document keeps its annotations.
     */
    @Implementation
    protected synchronized boolean nativeFlattenToNewPDF(String path) {
        if (doc == null)
            return false;
        try (PDDocument copy = Loader.loadPDF(saveBytes(), password)) {
            keepProtection(copy);
            PDAcroForm form = copy.getDocumentCatalog().getAcroForm();
            if (form != null)
                form.flatten();
            for (PDPage p : copy.getPages()) {
                List<PDAnnotation> kept = new ArrayList<PDAnnotation>();
                try (PDPageContentStream cs = new PDPageContentStream(copy, p, PDPageContentStream.AppendMode.APPEND, true, true)) {
                    for (PDAnnotation a : p.getAnnotations()) {
                        PDAppearanceStream ap = a.getNormalAppearanceStream();
                        if (a instanceof PDAnnotationPopup)
                            continue;
                        if (ap == null || ap.getBBox() == null) {
                            kept.add(a);
                            continue;
                        }
                        if (a.isHidden() || a.isNoView())
                            continue;
                        Rectangle2D box = ap.getBBox().transform(ap.getMatrix()).getBounds2D();
                        PDRectangle r = a.getRectangle();
                        if (box.getWidth() <= 0 || box.getHeight() <= 0)
                            continue;
                        AffineTransform fit = AffineTransform.getTranslateInstance(r.getLowerLeftX(), r.getLowerLeftY());
                        fit.scale(r.getWidth() / box.getWidth(), r.getHeight() / box.getHeight());
                        fit.translate(-box.getX(), -box.getY());
                        cs.saveGraphicsState();
                        cs.transform(new Matrix(fit));
                        cs.drawForm(ap);
                        cs.restoreGraphicsState();
                    }
                }
                p.setAnnotations(kept);
            }
            copy.save(path);
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * None of the conversion natives that follow write any output in this stub. Each returns false
     * at once, whatever its paths, page, dpi, zoom, format or passwords.
     */
    @Implementation
    protected boolean nativeTransformPageToImage(String dstPath, int page, int dpi, float zoom, int format) {
        return false;
    }

    @Implementation
    protected boolean nativeTransformDocToImage(String dstPath, int dpi, float zoom, int format) {
        return false;
    }

    @Implementation
    protected boolean nativeTransformDocToWord(String pdfPath, String wordPath, String userPassword, String ownerPassword) {
        return false;
    }

    @Implementation
    protected boolean nativeExtractImage(String dstPath, String filepath) {
        return false;
    }
}
