/*
 * Checks links on a three-page file whose first page carries four link annotations set up with
 * PDFBox: taps follow them, report bad ones through the error callback or hand them to a click
 * callback, and KMPDFLinkController creates, edits, moves and deletes them. Creation and editing
 * go through the app's create callback, which answers from the target field: setting target before
 * a drag or edit decides what kind of link is made and whether it is accepted. Saved links are
 * read back with PDFBox, the four setUp links first.
 */
package com.briribex.kmpdfkit.manager.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;

import com.briribex.kmpdfkit.PageTouch;
import com.briribex.kmpdfkit.ReaderFixture;
import com.briribex.kmpdfkit.TestPdfs;
import com.briribex.kmpdfkit.annotation.link.listener.OnLinkInfoChangeListener;
import com.briribex.kmpdfkit.annotation.link.listener.OnLinkInfoChangeListener.KMPDFLinkType;
import com.briribex.kmpdfkit.annotation.link.view.KMPDFLinkAnnotMoveableView;
import com.briribex.kmpdfkit.contextmenu.KMPDFMenuItem;
import com.briribex.kmpdfkit.globaldata.Config;
import com.briribex.kmpdfkit.globaldata.KMPDFAnnotEditMode;
import com.briribex.kmpdfkit.manager.KMPDFFactory;
import com.briribex.kmpdfkit.manager.listener.KMPDFErrorMessageCallback.ErrorId;
import com.briribex.kmpdfkit.manager.listener.KMPDFLinkCreateCallback;
import com.briribex.kmpdfkit.rsa.PermissionConfig;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Links: a tap follows them; created by a drag, edited, moved and deleted through KMPDFLinkController. */
@RunWith(RobolectricTestRunner.class)
public class LinkControllerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File pdf;
    private ReaderFixture f;
    private PageTouch touch;
    private KMPDFLinkController links;
    private KMPDFDocumentController doc;
    /**
     * Filled by the factory's error callback with each reported ErrorId, in order.
     */
    private final List<ErrorId> errors = new ArrayList<ErrorId>();
    /** What the app's create callback answers: a page index (Integer) or an address (String). */
    private Object target;
    /** What the app's last answer returned. */
    private boolean answered;

    /** Three pages; on page 1, one line each: links to page 3, to a web address, to nowhere, to a mail address. */
    @Before
    public void setUp() throws Exception {
        PermissionConfig.init(PermissionConfig.Enterprise);
        // A static switch; setUp turns it on for every test so that created links are outlined.
        Config.enableDrawLink = true;
        // Page one gets four lines with baselines at 700, 660, 620 and 580, one per link below.
        pdf = TestPdfs.make(tmp.getRoot(), "l.pdf", new String[]{"Three", "Web", "None", "Mail"}, new String[]{"Two"}, new String[]{"Three"});
        try (PDDocument d = Loader.loadPDF(pdf)) {
            PDPage p = d.getPage(0);
            PDPageFitDestination dest = new PDPageFitDestination();
            dest.setPage(d.getPage(2));
            PDActionGoTo goTo = new PDActionGoTo();
            goTo.setDestination(dest);
            // The third link has no action, which a tap reports as INVALID_LINK.
            PDAction[] actions = {goTo, uri("https://example.com/Page?Id=A"), null, uri("mailto:a@b.c")};
            for (int i = 0; i < actions.length; i++) {
                PDAnnotationLink link = new PDAnnotationLink();
                // Link i spans PDF y 694 - 40i to 720 - 40i; for i = 1 that is 654 to 680,
                // top-down 112 to 138, so a tap at (186, 125) hits the web link, and taps at 85,
                // 165 and 205 hit the others.
                link.setRectangle(new PDRectangle(72, 694 - 40 * i, 228, 26));
                link.setAction(actions[i]);
                p.getAnnotations().add(link);
            }
            d.save(pdf);
        }
        f = new ReaderFixture(pdf, null);
        touch = new PageTouch(f);
        f.factory.errorMessageCallback = errors::add;
        links = f.controller(KMPDFFactory.ControllerType.LINK);
        doc = f.controller(KMPDFFactory.ControllerType.DOCUMENT);
        // Both creating and editing answer through answer, so one target serves either path.
        links.setLinkCreateCallback(new KMPDFLinkCreateCallback() {
            public void onLinkInitAttr(OnLinkInfoChangeListener l) {
                answer(l);
            }

            public void onLinkEditAttr(OnLinkInfoChangeListener l, KMPDFLinkType type, String path) {
                answer(l);
            }
        });
    }

    private static PDActionURI uri(String address) {
        PDActionURI uri = new PDActionURI();
        uri.setURI(address);
        return uri;
    }

    /**
     * An Integer target makes a page link, a String with "@" an email link and any other String a
     * website link; answered keeps what the listener returned.
     */
    private void answer(OnLinkInfoChangeListener l) {
        if (target instanceof Integer) {
            answered = l.createPageLink((Integer) target);
        } else if (((String) target).contains("@")) {
            answered = l.createEmailLink((String) target);
        } else {
            answered = l.createWebsiteLink((String) target);
        }
    }

    private List<PDAnnotationLink> saved() throws Exception {
        return f.saved(PDAnnotationLink.class);
    }

    @Test
    public void tapFollowsInternalAndWebLinksWithoutTheGate() throws Exception {
        // Drawing is refused without the link licence, yet taps still follow links. Robolectric
        // resolves a view intent only when a ResolveInfo is registered, so a browser is added for
        // exactly this address.
        PermissionConfig.allowsAddLink = false;
        assertFalse(links.startDrawLink());
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(f.activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/Page?Id=A")), browser);
        touch.tap(186, 125);
        // The started intent carries the address unchanged, case and query included.
        Intent started = shadowOf(f.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/Page?Id=A", started.getDataString());
        // The tap at y 85 hits the GoTo link, and the reader moves to page index 2.
        touch.tap(186, 85);
        assertEquals(2, f.factory.getReaderView().getDisplayedViewIndex());
    }

    @Test
    public void clickCallbackTakesTheClick() throws Exception {
        final List<String> clicks = new ArrayList<String>();
        // With a click callback set, the tap is reported as PAGE 2 and the reader stays on page
        // index 0.
        links.setOnClickLinkCallback((type, path) -> clicks.add(type + " " + path));
        touch.tap(186, 85);
        assertEquals("[PAGE 2]", clicks.toString());
        assertEquals(0, f.factory.getReaderView().getDisplayedViewIndex());
    }

    @Test
    public void linkWithoutAddressOrWithoutAppIsReported() throws Exception {
        // The link with no action and the mailto link with no mail app registered are both
        // reported, and no activity starts.
        touch.tap(186, 165);
        touch.tap(186, 205);
        assertEquals("[INVALID_LINK, NO_EMAIL_APP]", errors.toString());
        assertNull(shadowOf(f.activity).getNextStartedActivity());
    }

    /** Counts the link boxes the page's overlay draws. */
    private int outlines() {
        // Draws the page's search overlay into a Canvas that only counts drawRect calls; the array
        // lets the anonymous class change the count.
        final int[] n = {0};
        f.pageView().mSearchView.draw(new Canvas() {
            @Override
            public void drawRect(float l, float t, float r, float b, Paint paint) {
                n[0]++;
            }
        });
        return n[0];
    }

    @Test
    public void enabledLinksAreOutlined() {
        assertEquals(0, outlines());
        assertTrue(doc.setLinksEnabled(true));
        // Once links are enabled, each of the four links on the page is drawn as one box;
        // setEnableDrawLink(false) hides them again.
        assertEquals(4, outlines());
        doc.setEnableDrawLink(false);
        assertEquals(0, outlines());
    }

    @Test
    public void dragDrawsLinkToThePageTheAppNames() throws Exception {
        target = 2;
        assertTrue(links.startDrawLink());
        // The drag from top-down (300, 400) to (400, 440) gives a link with lower-left x 300, top
        // 792 - 400 = 392, width 100 and height 40 points.
        touch.drag(300, 400, 350, 420, 400, 440);
        assertTrue(answered);
        assertTrue(links.stopDrawLink());
        // Index 4 because the four links from setUp come first on the page.
        PDAnnotationLink link = saved().get(4);
        PDRectangle r = link.getRectangle();
        assertEquals(300, r.getLowerLeftX(), 3);
        assertEquals(792 - 400, r.getUpperRightY(), 3);
        assertEquals(100, r.getWidth(), 3);
        assertEquals(40, r.getHeight(), 3);
        // Page 2 from the callback is a 0-based index, the third page.
        assertEquals(2, ((PDPageDestination) ((PDActionGoTo) link.getAction()).getDestination()).retrievePageNumber());
        // A tap inside the new link follows it to that page.
        touch.tap(350, 420);
        assertEquals(2, f.factory.getReaderView().getDisplayedViewIndex());
    }

    @Test
    public void pageOutsideTheFileOrEmptyAddressMakesNoLink() throws Exception {
        assertTrue(links.startDrawLink());
        // Index 3 lies outside the three-page file and "" is an empty address, so the listener
        // returns false both times and the page keeps its four links.
        target = 3;
        touch.drag(300, 400, 400, 440);
        assertFalse(answered);
        target = "";
        touch.drag(300, 500, 400, 540);
        assertFalse(answered);
        assertEquals(4, saved().size());
    }

    @Test
    public void singleUseLinkEndsItsMode() throws Exception {
        target = "a@b.c";
        // After one drag the edit mode is back to NULL, and the "@" target is saved with the
        // mailto: prefix added.
        assertTrue(links.createSingleUseLink());
        touch.drag(300, 400, 400, 440);
        assertEquals(KMPDFAnnotEditMode.Mode.NULL, f.factory.kmpdfAnnotEditMode.getPDFAnnotEditMode());
        assertEquals("mailto:a@b.c", ((PDActionURI) saved().get(4).getAction()).getURI());
    }

    @Test
    public void linkOverSelectedText() throws Exception {
        target = "https://a.b";
        // The long press selects text on the Mail line; the link made from the selection covers
        // the pressed point and stays inside the page.
        touch.longPress(90, 205);
        KMPDFSelectTextController select = f.controller(KMPDFFactory.ControllerType.SELECT_TEXT);
        assertTrue(select.createLinkForSelectedText());
        PDAnnotationLink link = saved().get(4);
        assertEquals("https://a.b", ((PDActionURI) link.getAction()).getURI());
        assertTrue(link.getRectangle().contains(90, 792 - 205));
        assertTrue(link.getRectangle().getLowerLeftX() > 0 && link.getRectangle().getUpperRightY() < 792);
    }

    @Test
    public void menuShowsOnTheOpenLinkAndIsDroppedWhenChanged() throws Exception {
        KMPDFMenuItem item = PageTouch.menuItem(new ArrayList<String>());
        // Once links are enabled, a tap on a link shows the menu; setting the item again drops the
        // built menu, leaving linkContextMenu null.
        assertTrue(links.setAnnotMenuItem(item));
        assertTrue(doc.setLinksEnabled(true));
        touch.tap(186, 125);
        assertTrue(f.pageView().linkContextMenu.isShowing());
        assertTrue(links.setAnnotMenuItem(item));
        assertNull(f.pageView().linkContextMenu);
    }

    @Test
    public void tapOpensEnabledLinkToEditMoveAndDelete() throws Exception {
        assertTrue(doc.setLinksEnabled(true));
        // With links enabled the tap opens the web link for editing, and editLinkAttr asks the
        // callback for the new address.
        touch.tap(186, 125);
        target = "https://new.example";
        assertTrue(links.editLinkAttr());
        assertEquals("https://new.example", ((PDActionURI) saved().get(1).getAction()).getURI());
        touch.tap(186, 125);
        // The drag moves the open link 100 points right and 40 down, so its lower-left x goes from
        // 72 to 172.
        touch.drag(100, 125, 150, 145, 200, 165);
        assertTrue(links.saveDrawLink());
        assertEquals(72 + 100, saved().get(1).getRectangle().getLowerLeftX(), 2);
        // The moved link now spans x 172 to 400 and top-down y 152 to 178, so this tap opens it in
        // a movable view.
        touch.tap(350, 165);
        assertNotNull(f.child(KMPDFLinkAnnotMoveableView.class));
        assertTrue(links.deleteLinkAnnotView());
        // Deleting the open link leaves three of the original four.
        assertEquals(3, saved().size());
    }
}
