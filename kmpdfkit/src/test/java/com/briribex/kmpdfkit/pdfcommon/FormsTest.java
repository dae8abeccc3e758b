/*
 * Tests AcroForm handling end to end. A form PDF is built with PDFBox and opened in a reader
 * fixture. Fields are driven with simulated taps on the page view, and the saved file is read back
 * with PDFBox to check the stored values. The fixture, the touch helper and both controllers are
 * rebuilt together by open, so a test that switches files calls open again. Other tests add fields
 * through the form controller, carry values and annotations to another copy through XFDF, and
 * flatten the form to a new file.
 */
package com.briribex.kmpdfkit.pdfcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.widget.EditText;

import com.briribex.kmpdfkit.PageTouch;
import com.briribex.kmpdfkit.ReaderFixture;
import com.briribex.kmpdfkit.TestPdfs;
import com.briribex.kmpdfkit.form.edittext.PDFTextFieldWidget;
import com.briribex.kmpdfkit.manager.KMPDFFactory;
import com.briribex.kmpdfkit.manager.controller.KMPDFDocumentController;
import com.briribex.kmpdfkit.manager.controller.KMPDFFormController;
import com.briribex.kmpdfkit.rsa.PermissionConfig;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.action.*;
import org.apache.pdfbox.pdmodel.interactive.annotation.*;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.form.*;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Forms: filling by taps on the reader, adding fields, XFDF, reset and flatten. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File pdf;
    private ReaderFixture reader;
    private PageTouch touch;
    private KMPDFDocumentController document;
    private KMPDFFormController forms;

    @Before
    public void setUp() throws Exception {
        PermissionConfig.init(PermissionConfig.Enterprise);
        // These ReaderView flags are static and shared by every reader created afterwards. They
        // are therefore set before the fixture is opened.
        ReaderView.HORIZONTAL_SCROLLING = ReaderView.VERTICAL_SCROLLING = false;
        pdf = formPdf("form.pdf", false);
        open(pdf);
    }

    /**
     * All four fields are replaced together, so the touch helper and the controllers always refer
     * to the same fixture.
     */
    private void open(File file) throws Exception {
        reader = new ReaderFixture(file, null);
        touch = new PageTouch(reader);
        document = reader.controller(KMPDFFactory.ControllerType.DOCUMENT);
        forms = reader.controller(KMPDFFactory.ControllerType.FORM);
    }

    /**
     * Two pages; page 1 holds fields in rows 30 pt high, x from 100, tops (from the page top):
     * 150 text "name" (max 10 chars, blue 12 pt), 200 check box "agree", 250 radios "size" S (x 100)
     * and L (x 200), 300 combo "color" (Red, Green, Blue), 350/400/450 push buttons going to page 2,
     * opening https://example.org/ and resetting the form. Filled: Bob, agreed, L, Blue.
     */
    private File formPdf(String name, boolean filled) throws Exception {
        // Page 0 ("Form") carries the fields, and page 1 ("Two") is the target of the go-to
        // button.
        File f = TestPdfs.make(tmp.getRoot(), name, new String[]{"Form"}, new String[]{"Two"});
        try (PDDocument doc = Loader.loadPDF(f)) {
            PDPage p = doc.getPage(0);
            PDAcroForm form = new PDAcroForm(doc);
            doc.getDocumentCatalog().setAcroForm(form);
            PDResources dr = new PDResources();
            // Helvetica is registered as /Helv so that the default appearance can resolve it. That
            // appearance means 12 pt text in RGB 0 0 1, which is the blue the edit box is expected
            // to show.
            dr.put(COSName.HELV, new PDType1Font(Standard14Fonts.FontName.HELVETICA));
            form.setDefaultResources(dr);
            form.setDefaultAppearance("/Helv 12 Tf 0 0 1 rg");
            PDTextField text = new PDTextField(form);
            // Ten characters at most, so the 11-letter "ABCDEFGHIJK" typed later is refused.
            text.setMaxLen(10);
            PDCheckBox check = new PDCheckBox(form);
            PDRadioButton radio = new PDRadioButton(form);
            PDAnnotationWidget small = new PDAnnotationWidget(), large = new PDAnnotationWidget();
            // The radio group gets two widgets. Their COS objects are compared in the loop below
            // to place L at x 200 and S at x 100.
            radio.setWidgets(Arrays.asList(small, large));
            PDComboBox combo = new PDComboBox(form);
            combo.setOptions(Arrays.asList("Red", "Green", "Blue"));
            PDPushButton go = new PDPushButton(form), web = new PDPushButton(form), reset = new PDPushButton(form);
            PDPageFitDestination dest = new PDPageFitDestination();
            dest.setPage(doc.getPage(1));
            PDActionGoTo goTo = new PDActionGoTo();
            goTo.setDestination(dest);
            go.getWidgets().get(0).setAction(goTo);
            PDActionURI uri = new PDActionURI();
            uri.setURI("https://example.org/");
            web.getWidgets().get(0).setAction(uri);
            reset.getWidgets().get(0).setAction(new PDActionResetForm());
            // The array order sets each field's row. Field i gets lower-left y = 792 - 180 - 50i
            // and height 30, so its top lies 150 + 50i points below the page top. For example, the
            // combo at i = 3 spans 462 to 492, which is 300 to 330 from the top.
            PDTerminalField[] fields = {text, check, radio, combo, go, web, reset};
            String[] names = {"name", "agree", "size", "color", "go", "web", "reset"};
            List<PDAnnotation> annots = p.getAnnotations();
            for (int i = 0; i < fields.length; i++) {
                fields[i].setPartialName(names[i]);
                form.getFields().add(fields[i]);
                for (PDAnnotationWidget w : fields[i].getWidgets()) {
                    float x = w.getCOSObject() == large.getCOSObject() ? 200 : 100;
                    // The check box and the radios (i = 1 and 2) are 30 pt wide; every other
                    // widget is 200 pt wide.
                    w.setRectangle(new PDRectangle(x, 792 - 180 - 50 * i, i == 1 || i == 2 ? 30 : 200, 30));
                    w.setPage(p);
                    annots.add(w);
                }
            }
            p.setAnnotations(annots);
            // These on-state names ("Yes", "S", "L") are the values the check box and radios can
            // take. They must exist before check() and setValue("L") run below.
            states(doc, check.getWidgets().get(0), "Yes");
            states(doc, small, "S");
            states(doc, large, "L");
            text.setValue(filled ? "Bob" : "");
            // When unfilled, the combo holds "Red", its first option. That is why the tap test
            // expects position 0 to be checked in the dialog.
            combo.setValue(filled ? "Blue" : "Red");
            if (filled) {
                check.check();
                radio.setValue("L");
            }
            doc.save(f);
        }
        return f;
    }

    /**
     * Builds a Normal appearance with two empty 30 x 30 streams: one for the given on-state and
     * one for "Off". The widget starts in the "Off" state.
     */
    private static void states(PDDocument doc, PDAnnotationWidget w, String on) {
        COSDictionary n = new COSDictionary();
        for (String s : new String[]{on, "Off"}) {
            PDAppearanceStream ap = new PDAppearanceStream(doc);
            ap.setBBox(new PDRectangle(30, 30));
            n.setItem(s, ap);
        }
        PDAppearanceDictionary ad = new PDAppearanceDictionary();
        ad.setNormalAppearance(new PDAppearanceEntry(n));
        w.setAppearance(ad);
        w.setAppearanceState("Off");
    }

    /** Taps the text field, types into its edit box and taps the page beside the fields. */
    private void type(String text) throws InterruptedException {
        // Taps are given in page points from the top left. The point (110, 165) falls inside the
        // name field's row, 150 to 180.
        touch.tap(110, 165);
        ((EditText) reader.pageView().mPDFTextFieldWidget.getChildAt(0)).setText(text);
        // Tapping the empty page area below the fields ends editing; the tap test shows the edit
        // widget is gone afterwards.
        touch.tap(500, 700);
    }

    private PDAcroForm saved(File file) throws Exception {
        return Loader.loadPDF(file).getDocumentCatalog().getAcroForm();
    }

    @Test
    public void tapsFillTheFormShownOnThePageAndSaved() throws Exception {
        touch.tap(110, 165);
        PDFTextFieldWidget box = reader.pageView().mPDFTextFieldWidget;
        // The edit box takes its text colour from the form's default appearance, which is blue.
        assertEquals(Color.BLUE, ((EditText) box.getChildAt(0)).getCurrentTextColor());
        ((EditText) box.getChildAt(0)).setText("Alice");
        assertTrue(document.save());
        touch.tap(500, 700);
        // With editing finished, the page view no longer holds a text field widget.
        assertNull(reader.pageView().mPDFTextFieldWidget);
        KMPDFPageView pv = reader.pageView();
        Bitmap shot = Bitmap.createBitmap(pv.getWidth(), pv.getHeight(), Bitmap.Config.ARGB_8888);
        pv.draw(new Canvas(shot));
        boolean blue = false;
        // The scan covers rows 150 to 180 points, scaled by view width over 612. A pixel counts as
        // blue when its blue channel exceeds its red channel by more than 60.
        for (int y = pv.getWidth() * 150 / 612; y < pv.getWidth() * 180 / 612; y++)
            for (int x = 0; x < pv.getWidth(); x++)
                blue |= Color.blue(shot.getPixel(x, y)) > Color.red(shot.getPixel(x, y)) + 60;
        assertTrue(blue);
        // These taps hit the check box (row 200), the L radio (x 210, row 250) and the combo (row
        // 300). The combo tap opens a dialog listing its three options.
        touch.tap(110, 215);
        touch.tap(210, 265);
        touch.tap(110, 315);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, dialog.getListView().getCount());
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        // Clicking item 2 picks "Blue".
        shadowOf(dialog).clickOnItem(2);
        assertTrue(document.save());
        PDAcroForm form = saved(pdf);
        assertEquals("Alice", form.getField("name").getValueAsString());
        assertTrue(((PDCheckBox) form.getField("agree")).isChecked());
        assertEquals("L", ((PDRadioButton) form.getField("size")).getValue());
        assertEquals(Arrays.asList("Blue"), ((PDComboBox) form.getField("color")).getValue());
    }

    @Test
    public void pushButtonsGoToPageOpenAddressAndReset() throws Exception {
        // Robolectric starts an activity for the view intent only when one is registered for it.
        // The fake browser gives the URI button a target that the test can read back.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(reader.activity.getPackageManager()).addResolveInfoForIntent(view, browser);
        // Row 400 is the button that opens the web address.
        touch.tap(110, 415);
        assertEquals(view.getData(), shadowOf(reader.activity).getNextStartedActivity().getData());
        type("Carol");
        touch.tap(110, 215);
        touch.tap(210, 265);
        // The reset button (row 450) is tapped while page 0 is still shown. The go-to button (row
        // 350) comes last, since after it the view shows page index 1.
        touch.tap(110, 465);
        touch.tap(110, 365);
        assertEquals(1, reader.pageView().getPage());
        assertTrue(document.save());
        // After the reset, the saved form has an empty name, an unchecked box and the radio group
        // in "Off".
        assertEquals("", saved(pdf).getField("name").getValueAsString());
        assertFalse(((PDCheckBox) saved(pdf).getField("agree")).isChecked());
        assertEquals("Off", ((PDRadioButton) saved(pdf).getField("size")).getValue());
    }

    @Test
    public void textOverMaxLenIsRefusedAndCheckBoxTogglesBackOff() throws Exception {
        // "Dave" is kept because the 11-character entry that follows is over the limit. Two taps
        // on the check box turn it back off. Tapping S and then L leaves L selected.
        type("Dave");
        type("ABCDEFGHIJK");
        touch.tap(110, 215);
        touch.tap(110, 215);
        touch.tap(110, 265);
        touch.tap(210, 265);
        assertTrue(document.save());
        PDAcroForm form = saved(pdf);
        assertEquals("Dave", form.getField("name").getValueAsString());
        assertFalse(((PDCheckBox) form.getField("agree")).isChecked());
        assertEquals("L", ((PDRadioButton) form.getField("size")).getValue());
    }

    @Test
    public void addedFieldsAreInTheSavedForm() throws Exception {
        float[] line = {255, 0, 0, 255}, fill = {255, 255, 0, 255};
        // Rectangles are given in points from the page top, and colours as four 0..255 components.
        // The text field's 100 to 130 from the top becomes 662 to 692 from the bottom in the saved
        // file.
        assertTrue(forms.addTextFeildWidget(0, new RectF(350, 100, 550, 130), line, fill));
        assertTrue(forms.addCheckBoxWidget(0, new RectF(350, 600, 370, 620), 0, line, fill));
        assertTrue(forms.addSignatureWidget(0, new RectF(350, 650, 550, 700), line, fill));
        assertTrue(document.save());
        List<PDTerminalField> added = new ArrayList<>();
        // Fields added this way are named with a "SignHere_" prefix. They come back from the field
        // tree in the order they were added.
        for (PDField f : saved(pdf).getFieldTree())
            if (f.getPartialName().startsWith("SignHere_")) added.add((PDTerminalField) f);
        assertEquals(3, added.size());
        assertTrue(added.get(0) instanceof PDTextField && added.get(1) instanceof PDCheckBox && added.get(2) instanceof PDSignatureField);
        PDRectangle r = added.get(0).getWidgets().get(0).getRectangle();
        assertEquals("350.0 662.0 550.0 692.0", r.getLowerLeftX() + " " + r.getLowerLeftY() + " " + r.getUpperRightX() + " " + r.getUpperRightY());
    }

    @Test
    public void formWidgetsNeedTheLicence() throws Exception {
        // With the form-widget licence off, both adding a field and exporting XFDF are refused.
        // The saved form still has only its seven original fields.
        PermissionConfig.allowsFormWidget = false;
        assertFalse(forms.addTextFeildWidget(0, new RectF(350, 100, 550, 130), null, null));
        assertFalse(forms.exportWidgetToXFDF(new File(tmp.getRoot(), "a.xfdf").getPath()));
        assertTrue(document.save());
        assertEquals(7, saved(pdf).getFields().size());
    }

    @Test
    public void xfdfCarriesFieldValuesAndAnnotationsToAFreshCopy() throws Exception {
        // The filled copy gains a red square and a highlight whose contents hold XML-special
        // characters, so the XFDF round trip must keep them intact.
        File filled = formPdf("filled.pdf", true);
        try (PDDocument doc = Loader.loadPDF(filled)) {
            PDAnnotationSquare square = new PDAnnotationSquare();
            // A lower-left x of 350 with width 100 gives the upper-right x of 450 that is checked
            // after import.
            square.setRectangle(new PDRectangle(350, 50, 100, 50));
            square.setColor(new PDColor(new float[]{1, 0, 0}, PDDeviceRGB.INSTANCE));
            PDAnnotationHighlight mark = new PDAnnotationHighlight();
            mark.setRectangle(new PDRectangle(72, 695, 60, 30));
            mark.setQuadPoints(new float[]{72, 725, 132, 725, 72, 695, 132, 695});
            mark.setContents("note <&>");
            doc.getPage(0).getAnnotations().add(square);
            doc.getPage(0).getAnnotations().add(mark);
            doc.save(filled);
        }
        open(filled);
        File values = tmp.newFile(), some = tmp.newFile(), annots = tmp.newFile();
        assertTrue(forms.exportWidgetToXFDF(values.getPath()));
        // The second export is limited to the "name" field, so it has "Bob" but not "Blue".
        assertTrue(forms.exportSpecifiedWidgetToXFDF(new String[]{"name"}, some.getPath()));
        assertTrue(document.exportAnnotationToXFDF(annots.getPath()));
        String xfdf = new String(Files.readAllBytes(values.toPath()), "UTF-8");
        assertTrue(xfdf.contains("Bob") && xfdf.contains("Blue"));
        xfdf = new String(Files.readAllBytes(some.toPath()), "UTF-8");
        assertTrue(xfdf.contains("Bob") && !xfdf.contains("Blue"));
        // Imports go into the unfilled file, so every value checked afterwards must come from the
        // XFDF.
        open(pdf);
        assertTrue(forms.importWidgetXFDFToPDF(values.getPath(), null));
        assertTrue(document.importAnnotationXFDFToPDF(annots.getPath(), null));
        assertTrue(document.save());
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            PDAcroForm form = doc.getDocumentCatalog().getAcroForm();
            assertEquals("Bob", form.getField("name").getValueAsString());
            assertTrue(((PDCheckBox) form.getField("agree")).isChecked());
            assertEquals(Arrays.asList("Blue"), ((PDComboBox) form.getField("color")).getValue());
            List<PDAnnotation> list = doc.getPage(0).getAnnotations();
            // The imported annotations are checked as the last two entries on page 0, square first
            // and then highlight.
            PDAnnotation a = list.get(list.size() - 2), b = list.get(list.size() - 1);
            assertEquals("Square", a.getSubtype());
            assertEquals(1f, a.getColor().getComponents()[0], 0.01);
            assertEquals(450f, a.getRectangle().getUpperRightX(), 1.01);
            assertEquals("Highlight", b.getSubtype());
            assertEquals("note <&>", b.getContents());
            assertEquals(8, ((PDAnnotationTextMarkup) b).getQuadPoints().length);
        }
    }

    @Test
    public void flattenedCopyKeepsTheLooksWithoutFields() throws Exception {
        File filled = formPdf("filled.pdf", true);
        open(filled);
        File flat = new File(tmp.getRoot(), "flat.pdf");
        // The flat copy has no fields and no widget annotations. The field values survive as page
        // text that PDFTextStripper can read.
        assertTrue(document.flattenToNewPDF(flat.getPath()));
        try (PDDocument doc = Loader.loadPDF(flat)) {
            PDAcroForm form = doc.getDocumentCatalog().getAcroForm();
            assertTrue(form == null || form.getFields().isEmpty());
            for (PDAnnotation a : doc.getPage(0).getAnnotations())
                assertFalse(a instanceof PDAnnotationWidget);
            String text = new PDFTextStripper().getText(doc);
            assertTrue(text.contains("Bob") && text.contains("Blue"));
        }
        assertTrue(document.save());
        // The open document still saves with all seven fields, so flattening leaves the original
        // untouched.
        assertEquals(7, saved(filled).getFields().size());
    }
}
