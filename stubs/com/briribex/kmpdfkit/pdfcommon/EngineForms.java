// Stand-in engine part: the focused form widget, what a tap on a widget does, and annotations as XFDF.
package com.briribex.kmpdfkit.pdfcommon;

import com.briribex.kmpdfkit.form.WidgetType;
import com.briribex.kmpdfkit.form.edittext.PDFTextFieldWidgetInfo;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.fdf.FDFAnnotation;
import org.apache.pdfbox.pdmodel.fdf.FDFDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionLaunch;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionNamed;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionResetForm;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionSubmitForm;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDListBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDPushButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Forms for the engine stand-in (ShadowKMPDFCore). A tap focuses the topmost widget of an
 * AcroForm field under it (or none); the focus belongs to the open document and lasts until the
 * next tap. Choice options and selections cross the boundary as display values, stored as export
 * values. Annotation XFDF holds every annotation but widgets, popups and watermarks, in PDF
 * coordinates with 0-based pages.
 */
final class EngineForms {
    private static final Map<PDDocument, PDAnnotationWidget> FOCUS = Collections.synchronizedMap(new WeakHashMap<PDDocument, PDAnnotationWidget>());

    private EngineForms() {
    }

    /** The terminal field that owns widget w, or null. */
    private static PDTerminalField field(PDDocument doc, PDAnnotationWidget w) {
        PDAcroForm form = doc.getDocumentCatalog().getAcroForm();
        if (form == null || w == null)
            return null;
        for (PDField f : form.getFieldTree()) {
            if (f instanceof PDTerminalField) {
                for (PDAnnotationWidget fw : ((PDTerminalField) f).getWidgets()) {
                    if (fw.getCOSObject() == w.getCOSObject())
                        return (PDTerminalField) f;
                }
            }
        }
        return null;
    }

    /** The field of the focused widget, or null. */
    static PDTerminalField focused(PDDocument doc) {
        return doc == null ? null : field(doc, FOCUS.get(doc));
    }

    /** Moves the focus of {@code from} to the same widget (page and annotation index) of {@code to}, its reloaded copy. */
    static void refocus(PDDocument from, PDDocument to) throws IOException {
        PDAnnotationWidget w = FOCUS.get(from);
        for (int i = 0; w != null && i < from.getNumberOfPages(); i++) {
            int at = from.getPage(i).getAnnotations().indexOf(w);
            if (at >= 0)
                FOCUS.put(to, (PDAnnotationWidget) to.getPage(i).getAnnotations().get(at));
        }
    }

    /**
     * Focuses the topmost field widget of p under display point (x, y), or nothing; a check box
     * there toggles and a radio button is selected, unless the field is read-only. True when a
     * value changed.
     */
    static boolean click(PDDocument doc, PDPage p, float x, float y) throws IOException {
        FOCUS.remove(doc);
        List<PDAnnotation> annots = p == null ? new ArrayList<PDAnnotation>() : p.getAnnotations();
        for (int i = annots.size() - 1; i >= 0; i--) {
            PDAnnotation a = annots.get(i);
            PDTerminalField f = a instanceof PDAnnotationWidget ? field(doc, (PDAnnotationWidget) a) : null;
            if (f == null || !ShadowKMPDFCore.displayRect(p, a.getRectangle()).contains(x, y))
                continue;
            FOCUS.put(doc, (PDAnnotationWidget) a);
            if (!(f instanceof PDCheckBox || f instanceof PDRadioButton) || f.isReadOnly())
                return false;
            PDButton b = (PDButton) f;
            String on = onState((PDAnnotationWidget) a), old = b.getValue();
            String value = f instanceof PDCheckBox && on.equals(old) ? COSName.Off.getName() : on;
            if (value.equals(old))
                return false;
            b.setValue(value);
            return true;
        }
        return false;
    }

    /** The name of the widget's "on" appearance state ("Yes" when it has none). */
    private static String onState(PDAnnotationWidget w) {
        PDAppearanceEntry n = w.getAppearance() == null ? null : w.getAppearance().getNormalAppearance();
        if (n != null && n.isSubDictionary()) {
            for (COSName state : n.getSubDictionary().keySet()) {
                if (!COSName.Off.equals(state))
                    return state.getName();
            }
        }
        return "Yes";
    }

    static WidgetType type(PDDocument doc) {
        PDTerminalField f = focused(doc);
        return f instanceof PDPushButton ? WidgetType.PUSHBUTTON : f instanceof PDCheckBox ? WidgetType.CHECKBOX
                : f instanceof PDRadioButton ? WidgetType.RADIOBUTTON : f instanceof PDTextField ? WidgetType.TEXT
                : f instanceof PDListBox ? WidgetType.LISTBOX : f instanceof PDComboBox ? WidgetType.COMBOBOX
                : f instanceof PDSignatureField ? WidgetType.SIGNATURE : WidgetType.NONE;
    }

    static String text(PDDocument doc) {
        PDTerminalField f = focused(doc);
        return f instanceof PDTextField ? ((PDTextField) f).getValue() : null;
    }

    /** Sets the focused text field; refused for other fields, read-only ones and text over /MaxLen. */
    static boolean setText(PDDocument doc, String text) throws IOException {
        PDTerminalField f = focused(doc);
        if (!(f instanceof PDTextField) || f.isReadOnly() || text == null)
            return false;
        int max = ((PDTextField) f).getMaxLen();
        if (max >= 0 && text.length() > max)
            return false;
        ((PDTextField) f).setValue(text);
        return true;
    }

    /** Options (selected = false) or the selection (true) of the focused choice field as display values. */
    static String[] choice(PDDocument doc, boolean selected) {
        PDTerminalField f = focused(doc);
        if (!(f instanceof PDChoice))
            return null;
        PDChoice c = (PDChoice) f;
        List<String> display = c.getOptionsDisplayValues();
        if (!selected)
            return display.toArray(new String[0]);
        return map(c.getValue(), c.getOptionsExportValues(), display);
    }

    /** Selects display values of the focused choice field (one, or several in a multi-select list). */
    static boolean setChoice(PDDocument doc, String[] selected) throws IOException {
        PDTerminalField f = focused(doc);
        if (!(f instanceof PDChoice) || f.isReadOnly() || selected == null)
            return false;
        PDChoice c = (PDChoice) f;
        String[] values = map(Arrays.asList(selected), c.getOptionsDisplayValues(), c.getOptionsExportValues());
        if (values.length == 1)
            c.setValue(values[0]);
        else
            c.setValue(Arrays.asList(values));
        return true;
    }

    /** Each value in from replaced by the entry of to at its index (unknown values kept). */
    private static String[] map(List<String> values, List<String> from, List<String> to) {
        String[] out = new String[values.size()];
        for (int i = 0; i < out.length; i++) {
            int at = from.indexOf(values.get(i));
            out[i] = at >= 0 && at < to.size() ? to.get(at) : values.get(i);
        }
        return out;
    }

    /** The action of the focused push button: its /A, else its mouse-up action; null when none. */
    static PDAction action(PDDocument doc) throws IOException {
        PDAnnotationWidget w = FOCUS.get(doc);
        if (!(focused(doc) instanceof PDPushButton))
            return null;
        if (w.getAction() != null)
            return w.getAction();
        return w.getActions() == null ? null : w.getActions().getU();
    }

    /** PushButtonActionInfo.ButtonType ordinal of an action: 2 none, 0 an unknown kind. */
    static int format(PDAction a) {
        Class<?>[] kinds = {null, PDActionURI.class, null, PDActionGoTo.class, PDActionNamed.class, PDActionJavaScript.class,
                PDActionSubmitForm.class, PDActionResetForm.class, PDActionLaunch.class};
        if (a == null)
            return 2;
        for (int i = 0; i < kinds.length; i++) {
            if (kinds[i] != null && kinds[i].isInstance(a))
                return i;
        }
        return 0;
    }

    /** Font (base name), size (0 = auto) and colour {R,G,B,A} 0–255 from a text field's /DA. */
    static PDFTextFieldWidgetInfo textInfo(PDDocument doc, PDAnnotation a) throws IOException {
        PDTerminalField f = a instanceof PDAnnotationWidget ? field(doc, (PDAnnotationWidget) a) : null;
        if (!(f instanceof PDTextField))
            return null;
        String[] t = ((PDTextField) f).getDefaultAppearance().trim().split("\\s+");
        String font = "Helvetica";
        float size = 0;
        float[] rgba = {0, 0, 0, 255};
        for (int i = 0; i < t.length; i++) {
            if (t[i].equals("Tf") && i >= 2) {
                PDResources dr = doc.getDocumentCatalog().getAcroForm().getDefaultResources();
                PDFont pf = dr == null ? null : dr.getFont(COSName.getPDFName(t[i - 2].substring(1)));
                font = pf != null ? pf.getName() : t[i - 2].substring(1);
                size = Float.parseFloat(t[i - 1]);
            } else if (t[i].equals("g") && i >= 1) {
                rgba[0] = rgba[1] = rgba[2] = Float.parseFloat(t[i - 1]) * 255;
            } else if (t[i].equals("rg") && i >= 3) {
                for (int c = 0; c < 3; c++)
                    rgba[c] = Float.parseFloat(t[i - 3 + c]) * 255;
            }
        }
        return new PDFTextFieldWidgetInfo(font, size, rgba);
    }

    // ---------------------------------------------------------------- annotation XFDF

    /** Writes the annotations of every page as XFDF &lt;annots&gt;. */
    static void exportAnnots(PDDocument doc, String path) throws IOException {
        try {
            Document x = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = x.createElement("xfdf");
            root.setAttribute("xmlns", "http://ns.adobe.com/xfdf/");
            root.setAttribute("xml:space", "preserve");
            Element annots = x.createElement("annots");
            x.appendChild(root).appendChild(annots);
            for (int i = 0; i < doc.getNumberOfPages(); i++) {
                for (PDAnnotation a : ShadowKMPDFCore.annots(doc.getPage(i))) {
                    if (!(a instanceof PDAnnotationWidget))
                        annots.appendChild(element(x, a, i));
                }
            }
            Transformer out = TransformerFactory.newInstance().newTransformer();
            out.setOutputProperty(OutputKeys.INDENT, "yes");
            out.transform(new DOMSource(x), new StreamResult(new File(path)));
        } catch (ParserConfigurationException | TransformerException e) {
            throw new IOException(e);
        }
    }

    /** One annotation as the XFDF element named after its subtype, with the data that subtype needs. */
    private static Element element(Document x, PDAnnotation a, int page) {
        COSDictionary d = a.getCOSObject();
        Element e = x.createElement(a.getSubtype().toLowerCase());
        e.setAttribute("page", String.valueOf(page));
        PDRectangle r = a.getRectangle();
        put(e, "rect", join(new float[]{r.getLowerLeftX(), r.getLowerLeftY(), r.getUpperRightX(), r.getUpperRightY()}, 1));
        put(e, "color", hex(a.getColor() == null ? null : a.getColor().getComponents()));
        put(e, "interior-color", hex(floats(d.getCOSArray(COSName.IC))));
        put(e, "name", a.getAnnotationName());
        put(e, "date", d.getString(COSName.M));
        put(e, "flags", a.isPrinted() ? "print" : null);
        put(e, "icon", d.getNameAsString(COSName.NAME));
        put(e, "coords", join(floats(d.getCOSArray(COSName.QUADPOINTS)), 1));
        float[] l = floats(d.getCOSArray(COSName.L));
        if (l != null && l.length == 4) {
            put(e, "start", l[0] + "," + l[1]);
            put(e, "end", l[2] + "," + l[3]);
        }
        COSArray le = d.getCOSArray(COSName.LE);
        if (le != null && le.size() == 2) {
            put(e, "head", le.getName(0));
            put(e, "tail", le.getName(1));
        }
        COSDictionary bs = d.getCOSDictionary(COSName.BS);
        put(e, "width", bs == null ? null : String.valueOf(bs.getFloat(COSName.W, 1)));
        if (a instanceof PDAnnotationMarkup) {
            PDAnnotationMarkup m = (PDAnnotationMarkup) a;
            put(e, "title", m.getTitlePopup());
            put(e, "subject", m.getSubject());
            put(e, "opacity", String.valueOf(m.getConstantOpacity()));
        }
        child(x, e, "contents", a.getContents());
        child(x, e, "defaultappearance", d.getString(COSName.DA));
        child(x, e, "vertices", join(floats(d.getCOSArray(COSName.VERTICES)), 2));
        COSArray ink = d.getCOSArray(COSName.INKLIST);
        if (ink != null) {
            Element list = x.createElement("inklist");
            for (int i = 0; i < ink.size(); i++)
                child(x, list, "gesture", join(floats((COSArray) ink.getObject(i)), 2));
            e.appendChild(list);
        }
        return e;
    }

    private static void put(Element e, String name, String value) {
        if (value != null && !value.isEmpty())
            e.setAttribute(name, value);
    }

    private static void child(Document x, Element e, String name, String text) {
        if (text != null && !text.isEmpty())
            e.appendChild(x.createElement(name)).setTextContent(text);
    }

    private static float[] floats(COSArray a) {
        return a == null ? null : a.toFloatArray();
    }

    /** Numbers joined by ","; with pairs = 2, each x,y pair ends with ";" instead (XFDF point lists). */
    private static String join(float[] f, int pairs) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; f != null && i < f.length; i++)
            s.append(i == 0 ? "" : pairs == 2 && i % 2 == 0 ? ";" : ",").append(f[i]);
        return s.toString();
    }

    /** "#RRGGBB" of a gray or RGB colour (components 0–1), else null. */
    private static String hex(float[] c) {
        if (c == null || (c.length != 1 && c.length != 3))
            return null;
        int[] v = new int[3];
        for (int i = 0; i < 3; i++)
            v[i] = Math.round(c[c.length == 1 ? 0 : i] * 255);
        return String.format("#%02X%02X%02X", v[0], v[1], v[2]);
    }

    /** Adds the annotations of an XFDF file to their pages, with appearances built for them. */
    static void importAnnots(PDDocument doc, String xfdfPath) throws IOException {
        try (FDFDocument fdf = Loader.loadXFDF(new File(xfdfPath))) {
            List<FDFAnnotation> list = fdf.getCatalog().getFDF().getAnnotations();
            for (FDFAnnotation fa : list == null ? new ArrayList<FDFAnnotation>() : list) {
                Integer page = fa.getPage();
                if (page == null || page < 0 || page >= doc.getNumberOfPages())
                    continue;
                COSDictionary cos = fa.getCOSObject();
                cos.removeItem(COSName.PAGE);
                PDAnnotation a = PDAnnotation.createAnnotation(cos);
                PDPage p = doc.getPage(page);
                a.setPage(p);
                ShadowKMPDFCore.addAnnot(p, a);
                a.constructAppearances(doc);
            }
        }
    }
}
