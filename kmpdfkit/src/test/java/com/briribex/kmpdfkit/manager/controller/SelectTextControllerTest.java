/*
 * Opens a one-page PDF with the lines "Hello brave new world" and "Line two" on a 600 by 800dp
 * screen and drives real touch sequences through PageTouch to select text. line holds the word
 * boxes of the first text line, so indexes 0 to 3 are "Hello", "brave", "new" and "world". Tests
 * check the selected text, the magnifier that follows a handle drag, copying to the clipboard, the
 * built-in markup and blank-area menus, and how an app's context menu or long-press callback takes
 * their place; hits records every callback in the order it runs.
 */
package com.briribex.kmpdfkit.manager.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.briribex.kmpdfkit.PageTouch;
import com.briribex.kmpdfkit.ReaderFixture;
import com.briribex.kmpdfkit.TestPdfs;
import com.briribex.kmpdfkit.manager.KMPDFFactory;
import com.briribex.kmpdfkit.manager.listener.KMPDFContextMenuCallback;
import com.briribex.kmpdfkit.manager.listener.KMPDFLongPressDocCallback;
import com.briribex.kmpdfkit.pdfcommon.KMPDFPageView;
import com.briribex.kmpdfkit.pdfcommon.KMPDFReaderView;
import com.briribex.kmpdfkit.pdfcommon.TextWord;
import com.briribex.kmpdfkit.rsa.PermissionConfig;
import com.briribex.kmpdfkit.textselector.view.MagnifierView;
import com.briribex.kmpdfkit.textselector.view.TextSelectView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h800dp")
public class SelectTextControllerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ReaderFixture f;
    private PageTouch touch;
    private TextWord[] line;
    private final List<String> hits = new ArrayList<String>();

    @Before
    public void open() throws Exception {
        PermissionConfig.init(PermissionConfig.Enterprise);
        // Both modes are static fields and would carry over from an earlier test, so each run
        // starts from Normal and TextViewing.
        TextSelectView.mCurrentMode = TextSelectView.SelectMode.Normal;
        KMPDFReaderView.mTextMode = KMPDFReaderView.TextMode.TextViewing;
        f = new ReaderFixture(TestPdfs.make(tmp.getRoot(), "a.pdf", new String[]{"Hello brave new world", "Line two"}), null);
        touch = new PageTouch(f);
        line = f.factory.core.textLines(0)[0];
        // Long-press text selection and the blank-area menu both start on; one test turns them
        // off.
        this.<KMPDFLongPressCreateAnnotController>controller(KMPDFFactory.ControllerType.LONGCLICK).setLongPressFuncEnable(true, true);
    }

    /**
     * The type parameter is inferred from the assignment, or given explicitly where the result is
     * used directly.
     */
    private <T> T controller(KMPDFFactory.ControllerType type) {
        return f.controller(type);
    }

    private String clipboard() {
        ClipboardManager cm = (ClipboardManager) f.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the text of the first item in the current primary clip.
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void longPressSelectsWordAndHandleDragWidensIt() throws Exception {
        KMPDFPageView pv = f.pageView();
        // A long press at the middle of "brave" selects that one word, with a trailing newline.
        touch.longPress(line[1].centerX(), line[1].centerY());
        assertEquals("brave\n", pv.getSelectedText());

        // The end handle hangs 8dp below the last char; dragging it right over "new" takes that word in.
        float x = line[1].right, y = line[1].bottom + 8 * f.activity.getResources().getDisplayMetrics().density / touch.scale();
        touch.send(MotionEvent.ACTION_DOWN, x, y);
        // The drag goes to the right edge of "new" in two moves, at half and at the full step.
        float step = line[2].right - x;
        List<Integer> lefts = new ArrayList<Integer>();
        for (int i = 1; i <= 2; i++) {
            touch.send(MotionEvent.ACTION_MOVE, x + step * i / 2, y);
            // While dragging, the magnifier is attached to the page view itself.
            assertSame(pv, f.child(MagnifierView.class).getParent());
            lefts.add(f.child(MagnifierView.class).getLeft());
        }
        assertTrue("magnifier follows the finger " + lefts, lefts.get(1) > lefts.get(0));
        touch.send(MotionEvent.ACTION_UP, x + step, y);
        // Lifting the finger removes the magnifier; the selection now also holds the space after
        // "new".
        assertNull(f.child(MagnifierView.class));
        assertEquals("brave new \n", pv.getSelectedText());
    }

    @Test
    public void tapAwayEndsSelectionAndTheNextLongPressSelectsAgain() throws Exception {
        touch.longPress(line[0].centerX(), line[0].centerY());
        // A tap on an empty spot ends the selection and returns the mode to Normal.
        touch.tap(300, 500);
        assertEquals(TextSelectView.SelectMode.Normal, TextSelectView.mCurrentMode);
        touch.longPress(line[3].centerX(), line[3].centerY());
        assertEquals("world\n", f.pageView().getSelectedText());
    }

    @Test
    public void copyPutsTheSelectedWordsOnTheClipboard() throws Exception {
        KMPDFSelectTextController select = controller(KMPDFFactory.ControllerType.SELECT_TEXT);
        touch.longPress(line[0].centerX(), line[0].centerY());
        // Long-press selection ends with a newline, and copying keeps it.
        assertEquals("Hello\n", select.getSelectedText());
        assertTrue(select.copySelectedText());
        assertEquals("Hello\n", clipboard());

        // Copy-text mode: a drag selects, copySelection copies, deselectText drops the selection.
        KMPDFDocumentController doc = controller(KMPDFFactory.ControllerType.DOCUMENT);
        assertTrue(doc.startCopyText());
        touch.drag(line[1].left + 1, line[1].centerY(), line[2].right - 1, line[2].centerY());
        assertTrue(doc.copySelection());
        // A drag in copy-text mode gives the words without a trailing newline.
        assertEquals("brave new", clipboard());
        touch.drag(line[1].left + 1, line[1].centerY(), line[2].right - 1, line[2].centerY());
        assertTrue(doc.deselectText());
        // After deselectText nothing is selected, so copying fails.
        assertFalse(doc.copySelection());
        assertTrue(doc.stopCopyText());
        // Stopping copy-text mode returns the reader to plain Viewing.
        assertEquals(KMPDFReaderView.Mode.Viewing, ((KMPDFReaderView) f.factory.getReaderView()).mMode);
    }

    @Test
    public void menuItemShowsBySelectionAndRunsItsCallback() throws Exception {
        KMPDFSelectTextController select = controller(KMPDFFactory.ControllerType.SELECT_TEXT);
        assertTrue(select.setAnnotMenuItem(PageTouch.menuItem(hits)));
        touch.longPress(line[0].centerX(), line[0].centerY());
        KMPDFPageView pv = f.pageView();
        // The item set for selected text makes the markup menu show on a long press over a word.
        assertTrue(pv.markupContextMenu.isShowing());
        PageTouch.tapFirst(pv.markupContextMenu);
        assertEquals("[NULL]", hits.toString());
        // Tapping its first entry runs the item's callback once and dismisses the menu.
        assertFalse(pv.markupContextMenu.isShowing());
    }

    @Test
    public void appContextMenuCallbackIsAskedInsteadOfBuiltInMenu() throws Exception {
        this.<KMPDFSelectTextController>controller(KMPDFFactory.ControllerType.SELECT_TEXT).setAnnotMenuItem(PageTouch.menuItem(hits));
        this.<KMPDFContextMenuController>controller(KMPDFFactory.ControllerType.CONTEXT_MENU).setContextMenuCallback(new KMPDFContextMenuCallback() {
            public void onShowContextMenu(ContextMenuType menuType, View v) {
                hits.add("show " + menuType);
            }

            public void onDismissContextMenu(ContextMenuType menuType, View v) {
            }
        });
        touch.longPress(line[2].centerX(), line[2].centerY());
        // With an app callback set, the callback is told about the SelectText menu and the
        // built-in markup menu is never created.
        assertEquals("[show SelectText]", hits.toString());
        assertNull(f.pageView().markupContextMenu);
    }

    @Test
    public void longPressOnBlankAreaCallsListenerAndShowsBlankMenu() throws Exception {
        KMPDFLongPressCreateAnnotController longPress = controller(KMPDFFactory.ControllerType.LONGCLICK);
        longPress.setOnLongPressDocListener(new KMPDFLongPressDocCallback() {
            public void onKMLongPressDocContentArea() {
                hits.add("content");
            }

            public void onKMLongPressDocBlankArea() {
                hits.add("blank");
            }
        });
        assertTrue(longPress.setAnnotMenuItem(PageTouch.menuItem(hits)));
        // With both long-press functions off a long press neither selects nor opens a menu.
        longPress.setLongPressFuncEnable(false, false);
        // With both functions off, neither a press on a word nor one on blank space calls the
        // listener or builds a menu.
        touch.longPress(line[1].centerX(), line[1].centerY());
        touch.longPress(300, 500);
        KMPDFPageView pv = f.pageView();
        assertEquals(TextSelectView.SelectMode.Normal, TextSelectView.mCurrentMode);
        assertNull(pv.longClickBlankContextMenu);

        longPress.setLongPressFuncEnable(true, true);
        touch.longPress(300, 500);
        // Turned back on, a press on blank space shows the blank-area menu, after the listener has
        // recorded the blank press.
        assertTrue(pv.longClickBlankContextMenu.isShowing());
        PageTouch.tapFirst(pv.longClickBlankContextMenu);
        touch.longPress(line[0].centerX(), line[0].centerY());
        // The list shows the blank press, the menu entry's callback, then the press on text.
        assertEquals("[blank, NULL, content]", hits.toString());
    }
}
