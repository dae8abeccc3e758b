/*
 * Searches a three-page PDF whose pages read "Apple pie", "Nothing here" and "Fig and apple",
 * through the document controller. The current hit is held statically in SearchTaskResult, which
 * setUp clears, and the boxes drawn are read by reflection from the displayed page view's
 * mSearchBoxes. Tests cover case-insensitive forward and backward searching from the last hit, a
 * word with no hits, clearing results and the PermissionConfig switch that turns search off.
 */
package com.briribex.kmpdfkit.manager.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import com.briribex.kmpdfkit.ReaderFixture;
import com.briribex.kmpdfkit.TestPdfs;
import com.briribex.kmpdfkit.manager.KMPDFFactory;
import com.briribex.kmpdfkit.pdfcommon.SearchTaskResult;
import com.briribex.kmpdfkit.rsa.PermissionConfig;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ReaderFixture f;
    private KMPDFDocumentController c;

    @Before
    public void setUp() throws Exception {
        // Re-initialising resets allowsSearchText, which the last test turns off.
        PermissionConfig.init(PermissionConfig.Basic);
        SearchTaskResult.set(null);
        f = new ReaderFixture(TestPdfs.make(tmp.getRoot(), "s.pdf", new String[]{"Apple pie"},
                new String[]{"Nothing here"}, new String[]{"Fig and apple"}), null);
        c = f.controller(KMPDFFactory.ControllerType.DOCUMENT);
    }

    private RectF[] shownBoxes() {
        return ReflectionHelpers.getField(f.pageView(), "mSearchBoxes");
    }

    private void search(String word, int direction) throws InterruptedException {
        assertTrue(c.searchKeyWord(word, direction));
        // The search runs asynchronously; settling lets it finish and the reader move to the hit
        // page.
        ReaderFixture.settle();
    }

    @Test
    public void searchForwardsLandsOnTheHitPageWithItsBox() throws Exception {
        c.gotoPage(1);
        ReaderFixture.settle();
        // Upper-case "APPLE" still finds the lower-case word on page index 2, skipping page 1.
        search("APPLE", 1);
        assertEquals(2, c.getCurrentPageNum());
        RectF box = shownBoxes()[0];
        // "Fig and " is 86.7pt of Helvetica 24pt after the margin at 72; the baseline is at 92.
        assertEquals(72 + 86.7f, box.left, 1);
        // The box straddles the baseline, covering the glyphs above and below it.
        assertTrue(box.top < 92 && box.bottom > 92);
        // searchPage returns the same boxes directly that the asynchronous search put on the page
        // view.
        assertArrayEquals(c.searchPage(2, "apple"), shownBoxes());
    }

    @Test
    public void nextSearchGoesOnFromTheLastHitBothWays() throws Exception {
        search("apple", 1);
        // The first forward search from page 0 hits page 0 itself.
        assertEquals(0, c.getCurrentPageNum());
        search("apple", 1);
        assertEquals(2, c.getCurrentPageNum());
        search("apple", 1);
        // With no later hit, a forward search stays on page 2 rather than wrapping.
        assertEquals(2, c.getCurrentPageNum());
        search("apple", -1);
        assertEquals(0, c.getCurrentPageNum());
        // Going back lands on page 0, where "Apple" appears once.
        assertEquals(1, shownBoxes().length);
    }

    @Test
    public void aWordNowhereGivesNoResult() throws Exception {
        search("banana", 1);
        // With no hit the reader stays on its page and nothing is stored or drawn.
        assertEquals(0, c.getCurrentPageNum());
        assertNull(SearchTaskResult.get());
        assertNull(shownBoxes());
        // searchPage gives null when a page has no hit, not an empty array.
        assertNull(c.searchPage(0, "banana"));
    }

    @Test
    public void stoppingOrChangingTheWordClearsTheBoxes() throws Exception {
        assertTrue(c.setSearchResult("pie", 0, c.searchPage(0, "pie")));
        // Re-sets up the displayed page views so they take up the result set just above.
        c.resetupChildren();
        assertEquals(1, shownBoxes().length);
        assertTrue(c.cleanPreviousSearchResults("pie"));
        // Cleaning with the same word keeps its boxes; only a different word clears them.
        assertEquals(1, shownBoxes().length);
        assertTrue(c.cleanPreviousSearchResults("fig"));
        assertNull(SearchTaskResult.get());
        assertNull(shownBoxes());

        search("apple", 1);
        assertTrue(c.stopSearchKeyWord());
        assertNull(SearchTaskResult.get());
        assertNull(shownBoxes());
    }

    @Test
    public void leavingTheHitPageDropsTheResult() throws Exception {
        search("apple", 1);
        c.gotoPage(1);
        // Going to another page drops the result at once, without settling.
        assertNull(SearchTaskResult.get());
    }

    @Test
    public void searchIsBehindTheLicence() throws Exception {
        PermissionConfig.allowsSearchText = false;
        // With search turned off, every search call refuses: false or null.
        assertFalse(c.searchKeyWord("apple", 1));
        assertNull(c.searchPage(0, "apple"));
        assertFalse(c.setSearchResult("apple", 0, null));
        assertFalse(c.stopSearchKeyWord());
        assertFalse(c.cleanPreviousSearchResults("apple"));
    }
}
