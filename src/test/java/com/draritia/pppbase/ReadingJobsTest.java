/*
 * Drives the app end to end under Robolectric to check reading the downloaded region set: browsing
 * each tab's page stack, laying out, scrolling and zooming protocol pages, following links,
 * search, favorites, notes and the password-locked group. All tests share the static app field,
 * and closeApp tears down whatever activity a test left there, even after a failed assertion.
 * Helpers build on one another: openSet starts the app and picks the set in Settings, page finds a
 * tab's fragment by tag, row and titles read list rows, and touch builds the raw MotionEvents
 * behind tap, drag and the pinch. restart closes the activity through its lifecycle and starts a
 * new one, so the later assertions check what was persisted.
 */
package com.draritia.pppbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.draritia.PPPLakesRegionEMSGuidelines.R;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** J7-J12: browse, view, search, favorites, notes and restricted content of the region set. */
@RunWith(RobolectricTestRunner.class)
public class ReadingJobsTest {
    @ClassRule public static ExternalResource standIns = AppDriver.standIns();

    /**
     * Set by openSet and restart here, and directly by ReadingRulesTest, so that after() can close
     * whichever activity is open.
     */
    static TabsFragmentActivity app;

    @Before public void before() throws Exception { AppDriver.freshProcess(); }
    @After public void after() throws Exception { closeApp(); }

    /** Closes the app, so its page renderers stop, and leaves a fresh process to the next test. */
    static void closeApp() throws Exception {
        // Null when the test never started the app.
        if (app != null) close(app);
        app = null;
        AppDriver.freshProcess();
    }

    /**
     * Runs pause, stop and destroy in that order on the given activity through Instrumentation.
     */
    static void close(Activity a) {
        Instrumentation i = new Instrumentation();
        i.callActivityOnPause(a);
        i.callActivityOnStop(a);
        i.callActivityOnDestroy(a);
    }

    /** Answers the message dialogs with OK and puts the receipt off with Later. */
    static void closeDialogs() {
        // Capped at 10 rounds, so a dialog that keeps reopening ends the loop rather than hanging
        // the test; each round answers the dialog at index 0 of showing().
        for (int n = 0; n < 10 && !AppDriver.showing().isEmpty(); n++) {
            // Later is chosen only when a negative button exists and reads exactly "Later"; any
            // other dialog gets OK.
            Button later = ((AlertDialog) AppDriver.showing().get(0)).getButton(AlertDialog.BUTTON_NEGATIVE);
            AppDriver.click(later != null && later.getText().toString().equals("Later") ? "Later" : "OK");
        }
    }

    /** Starts with the region set downloaded, taps it in Settings, puts the receipt off, shows Protocols. */
    static TabsFragmentActivity openSet() {
        // Also stored in app, so after() closes this activity if a later step fails.
        TabsFragmentActivity a = app = AppDriver.startWithRegionSet();
        a.selectTab("Settings");
        AppDriver.settle();
        // Taps row 0 of the Settings list, which this helper takes to be the downloaded region
        // set.
        shadowOf(((SettingsFragment) a.getSupportFragmentManager().findFragmentByTag("Settings")).getListView()).performItemClick(0);
        AppDriver.settle();
        closeDialogs();
        return showTab(a, "Protocols");
    }

    static TabsFragmentActivity showTab(TabsFragmentActivity a, String tab) {
        a.selectTab(tab);
        AppDriver.settle();
        return a;
    }

    /** Closes the app as the system does and starts it again; the saved set opens by itself. */
    static TabsFragmentActivity restart(TabsFragmentActivity a) {
        close(a);
        app = AppDriver.start();
        closeDialogs();
        return showTab(app, "Protocols");
    }

    /** The fragment at this depth of a tab's stack: 0 is its root. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T page(TabsFragmentActivity a, String tab, int depth) {
        // Tag scheme: a tab's root is tagged with the tab name alone, deeper pages with name plus
        // depth, e.g. "Protocols2" at depth 2; a missing page gives null, and a wrong type fails
        // only where the caller uses it.
        return (T) a.getSupportFragmentManager().findFragmentByTag(depth == 0 ? tab : tab + depth);
    }

    static TextView row(ChapterFragment list, int i) {
        // getChildAt indexes only the laid-out child views, so i is the i-th row on screen, not an
        // adapter position.
        return (TextView) list.getListView().getChildAt(i);
    }

    /**
     * Joining with "|" lets one assertEquals check order and count together; an empty list gives
     * "".
     */
    static String titles(ChapterFragment list) {
        List<String> t = new ArrayList<>();
        for (int i = 0; i < list.getListView().getChildCount(); i++) t.add(row(list, i).getText().toString());
        return String.join("|", t);
    }

    static void tapRow(ChapterFragment list, int i) {
        shadowOf(list.getListView()).performItemClick(i);
        AppDriver.settle();
    }

    /** Long-presses a row and picks the context menu item with this title. */
    static void longPress(ChapterFragment list, int i, String item) {
        ListView lv = list.getListView();
        // Opens the row's context menu, which the next lines read as the AlertDialog at index 0 of
        // showing().
        lv.showContextMenuForChild(lv.getChildAt(i));
        AppDriver.settle();
        ListView menu = ((AlertDialog) AppDriver.showing().get(0)).getListView();
        // Compares each adapter item's toString with the title; the first match is clicked and the
        // helper returns, and if nothing matches it throws an AssertionError naming the item.
        for (int m = 0; m < menu.getAdapter().getCount(); m++)
            if (menu.getAdapter().getItem(m).toString().equals(item)) {
                shadowOf(menu).performItemClick(m);
                AppDriver.settle();
                return;
            }
        throw new AssertionError("no menu item " + item);
    }

    /** Types into the text field of the newest dialog. */
    static void type(String text) {
        // Works on the dialog at index 0 of showing() and takes the EditText that AppDriver.find
        // returns from its decor view.
        EditText field = AppDriver.find(AppDriver.showing().get(0).getWindow().getDecorView(), EditText.class);
        field.setText(text);
    }

    static void touch(View v, long t, int action, float... xy) {
        // xy holds one x, y pair per finger, so n = xy.length / 2, and a lone trailing value is
        // dropped; each pointer's id is its pair index.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // eventTime is down + t, so t spaces the events of one gesture in time; the metaState,
        // precision, device, edge, source and flag arguments are fixed at 0 or 1.
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(down, down + t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    static void tap(View v, float x, float y) {
        // Down and up at the same point, 50 ms apart.
        touch(v, 0, MotionEvent.ACTION_DOWN, x, y);
        touch(v, 50, MotionEvent.ACTION_UP, x, y);
        AppDriver.settle();
    }

    static void drag(View v, float x, float y0, float y1) {
        touch(v, 0, MotionEvent.ACTION_DOWN, x, y0);
        // Five evenly spaced moves at 20 ms steps, e.g. from y0 400 to y1 100 they go to 340, 280,
        // 220, 160 and 100, then the up comes at 120 ms.
        for (int i = 1; i <= 5; i++) touch(v, 20 * i, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 5);
        touch(v, 120, MotionEvent.ACTION_UP, x, y1);
        AppDriver.settle();
    }

    static void waitFor(BooleanSupplier condition) {
        // Tries up to 300 settles and stops once the condition holds; the final assert fails the
        // test if it never did.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) AppDriver.settle();
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void browseOpensGroupsAndProtocolsAndTheTabPopsToTheRoot() {
        TabsFragmentActivity a = openSet();
        ChapterFragment root = page(a, "Protocols", 0);
        assertEquals("General Patient Care|Airway Management|Cardiac|Controlled Substances", titles(root));
        // Compound drawable index 0 is the left one: General Patient Care is black with no icon,
        // while Cardiac at row 2 is red 0xFFC00000 with an icon.
        assertEquals(0xFF000000, row(root, 0).getCurrentTextColor());
        assertNull(row(root, 0).getCompoundDrawables()[0]);
        assertEquals(0xFFC00000, row(root, 2).getCurrentTextColor());
        assertNotNull(row(root, 2).getCompoundDrawables()[0]);

        tapRow(root, 2);
        ChapterFragment cardiac = page(a, "Protocols", 1);
        assertEquals("Chest Pain|Cardiac Arrest|Pediatric", titles(cardiac));
        // The pushed page replaces the root on screen and sits at depth 1.
        assertTrue(cardiac.isVisible() && !root.isVisible());
        tapRow(cardiac, 0);
        ProtocolFragment chestPain = page(a, "Protocols", 2);
        assertEquals("Chest Pain", chestPain.entry.title);

        // Each tab keeps its pages: a page opened on Contacts does not drop those of Protocols.
        tapRow(page(showTab(a, "Contacts"), "Contacts", 0), 0);
        // Same instance check with ==, so the Protocols page was kept, not rebuilt.
        assertTrue(page(showTab(a, "Protocols"), "Protocols", 2) == chestPain && chestPain.isVisible());

        // Only an ACTION_DOWN on the current tab's indicator is sent; that alone pops the stack
        // back to the root.
        touch(a.tabHost.getTabWidget().getChildAt(0), 0, MotionEvent.ACTION_DOWN, 1, 1);
        AppDriver.settle();
        assertTrue(root.isVisible());
        // The popped pages are removed from the fragment manager, not just hidden.
        assertNull(page(a, "Protocols", 1));
        assertNull(page(a, "Protocols", 2));
    }

    @Test
    public void viewLaysOutPagesScrollsZoomsAndFollowsLinks() {
        TabsFragmentActivity a = openSet();
        tapRow(page(a, "Protocols", 0), 0);
        ProtocolFragment general = page(a, "Protocols", 1);
        ZoomableLinearLayout pages = general.getView().findViewById(R.id.pdfViewZoomView);
        assertEquals(2, pages.getChildCount());
        ProtocolPageView first = (ProtocolPageView) pages.getChildAt(0);
        // Page size in points; the view keeps this aspect at the container's width.
        assertEquals(396, first.pageWidth);
        assertEquals(612, first.pageHeight);
        assertEquals(pages.getWidth(), first.getWidth());
        // Integer math as in the view, e.g. a width of 396 px gives 396 * 612 / 396 = 612 px.
        assertEquals(first.getWidth() * 612 / 396, first.getHeight());
        assertTrue(first.getDrawable() instanceof LayerDrawable);
        // Pixels per point, used to turn link points into screen pixels.
        float scale = first.getWidth() / 396f;

        // A link's rect is in points from the page's bottom-left corner.
        tap(pages, 100 * scale, (612 - 420) * scale);
        assertEquals("Chest Pain", ((ProtocolFragment) page(a, "Protocols", 2)).entry.title);
        a.getOnBackPressedDispatcher().onBackPressed();
        AppDriver.settle();
        tap(pages, 60 * scale, (612 - 400) * scale);
        // This link opens a group, so depth 2 holds a ChapterFragment, not a ProtocolFragment.
        assertEquals("Cardiac", ((ChapterFragment) page(a, "Protocols", 2)).group.title);
        a.getOnBackPressedDispatcher().onBackPressed();
        AppDriver.settle();
        tap(pages, 60 * scale, (612 - 380) * scale);
        // A web link opens no fragment; it starts an ACTION_VIEW activity, read here from the
        // shadow's started list.
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://ems.lakes-region.example/", web.getDataString());

        // Scrolled by one page: only the second is on screen and gets the focused render.
        int second = pages.getChildAt(1).getTop();
        drag(pages, 100, 400, 400 - second);
        // The layout's transform matrix holds the scroll as a negative y translation.
        assertEquals(-second, pages.getMatrixValues()[Matrix.MTRANS_Y], 0.01);
        assertFalse(((ProtocolPageView) pages.getChildAt(0)).getDrawable() instanceof LayerDrawable);
        assertTrue(((ProtocolPageView) pages.getChildAt(1)).getDrawable() instanceof LayerDrawable);

        // The second page's link opens Airway Management at its page 2.
        tap(pages, 60 * scale, (612 - 493) * scale);
        ProtocolFragment airway = page(a, "Protocols", 2);
        assertEquals("Airway Management", airway.entry.title);
        ZoomableLinearLayout airwayPages = airway.getView().findViewById(R.id.pdfViewZoomView);
        // Opening the link scrolls the new view so its second page's top is at the top.
        assertEquals(-airwayPages.getChildAt(1).getTop(), airwayPages.getMatrixValues()[Matrix.MTRANS_Y], 0.01);

        // Pinch: two fingers move apart; the zoom starts at a span of 240 and ends at 480.
        touch(airwayPages, 0, MotionEvent.ACTION_DOWN, 60, 150);
        // POINTER_DOWN with index 1 shifted into the action adds the second finger, at 260, 200 px
        // from the first.
        touch(airwayPages, 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 150, 260, 150);
        // At i = 0 the fingers are at 40 and 280, a span of 240; at i = 4 they are at -80 and 400,
        // a span of 480.
        for (int i = 0; i <= 4; i++) touch(airwayPages, 30 + 20 * i, MotionEvent.ACTION_MOVE, 40 - 30 * i, 150, 280 + 30 * i, 150);
        // Lifts the second finger, index 1, before the first finger's final ACTION_UP.
        touch(airwayPages, 130, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), -80, 150, 400, 150);
        touch(airwayPages, 140, MotionEvent.ACTION_UP, -80, 150);
        AppDriver.settle();
        // 480 / 240 = 2, so the scale factor ends at 2.
        assertEquals(2f, airwayPages.getScaleFactor(), 0.01);
    }

    @Test
    public void searchListsMatchingProtocolsAfterIndexing() {
        TabsFragmentActivity a = openSet();
        ProtocolSet set = Util.getActiveProtocol();
        // Search needs the extracted page text; waiting avoids the "still indexing" toast that
        // ReadingRulesTest checks for.
        waitFor(set::hasExtractedText);
        ChapterFragment root = page(a, "Protocols", 0);
        // submit = true, so the query runs now rather than on typing.
        root.searchView.setQuery("Epinephrine", true);
        AppDriver.settle();
        ChapterFragment results = page(a, "Protocols", 1);
        // The results page title holds the query in lower case, so "Epinephrine" shows as
        // "epinephrine".
        assertEquals("Search: epinephrine", results.group.title);
        assertEquals("Cardiac Arrest|Pediatric Cardiac Arrest", titles(results));
        tapRow(results, 1);
        assertEquals("Pediatric Cardiac Arrest", ((ProtocolFragment) page(a, "Protocols", 2)).entry.title);
        a.getOnBackPressedDispatcher().onBackPressed();
        // Two backs: one closes the protocol, one closes the results list.
        a.getOnBackPressedDispatcher().onBackPressed();
        AppDriver.settle();
        root.searchView.setQuery("tourniquet", true);
        AppDriver.settle();
        assertEquals("No results found.", ShadowToast.getTextOfLatestToast());
        // With no hits only a toast shows; no results page is pushed.
        assertNull(page(a, "Protocols", 1));

        // The saved text is read back at the next start, before any search.
        a = restart(a);
        // Entry 13 of the reopened set already holds its text, so it was loaded from storage
        // rather than extracted again.
        assertTrue(Util.getActiveProtocol().fileIndex.entries.get(13).extractedText.contains("epinephrine"));
        ((ChapterFragment) page(a, "Protocols", 0)).searchView.setQuery("amiodarone", true);
        AppDriver.settle();
        assertEquals("Cardiac Arrest", titles(page(a, "Protocols", 1)));
    }

    @Test
    public void favoritesAreAddedListedKeptAndRemoved() {
        TabsFragmentActivity a = openSet();
        // Row 1 of the root is Airway Management.
        longPress(page(a, "Protocols", 0), 1, "Add to Favorites");
        showTab(a, "Favorites");
        assertEquals("Airway Management", titles(page(a, "Favorites", 0)));

        a = showTab(restart(a), "Favorites");
        FavoritesFragment favorites = page(a, "Favorites", 0);
        assertEquals("Airway Management", titles(favorites));
        longPress(favorites, 0, "Remove from Favorites");
        // The Favorites list updates as soon as the item is removed.
        assertEquals("", titles(favorites));
        // The removal is persisted too: after another restart the list stays empty.
        assertEquals("", titles(page(showTab(restart(a), "Favorites"), "Favorites", 0)));
    }

    /** Opens Notes from the row's menu, types the text, presses back and answers Yes. */
    static void editNote(TabsFragmentActivity a, int i, String oldText, String newText) {
        longPress(page(a, "Protocols", 0), i, "Notes");
        // Robolectric only records the Notes request, so the test builds NotesActivity from that
        // intent itself.
        Intent request = shadowOf(a).getNextStartedActivity();
        ActivityController<NotesActivity> screen = Robolectric.buildActivity(NotesActivity.class, request).setup();
        Activity notes = screen.get();
        EditText field = notes.findViewById(R.id.editView);
        assertEquals(oldText, field.getText().toString());
        field.setText(newText);
        // Pause then resume must not lose the typed text before back is pressed.
        screen.pause().resume();                  // another app in between keeps the edit
        notes.onBackPressed();
        AppDriver.settle();
        assertEquals("Do you wish to save your changes?", AppDriver.message());
        AppDriver.click("Yes");
        // The result is passed back to the tab activity by hand, the way the system would deliver
        // it.
        shadowOf(a).receiveResult(request, shadowOf(notes).getResultCode(), shadowOf(notes).getResultIntent());
        AppDriver.settle();
    }

    @Test
    public void notesAreSavedMarkedKeptAndDeletedWhenEmpty() {
        TabsFragmentActivity a = openSet();
        // Index 2 is the right-hand compound drawable, the row's note mark.
        assertNull(row(page(a, "Protocols", 0), 1).getCompoundDrawables()[2]);
        editNote(a, 1, "", "Bring the bougie.");
        assertNotNull(row(page(a, "Protocols", 0), 1).getCompoundDrawables()[2]);

        a = restart(a);
        assertNotNull(row(page(a, "Protocols", 0), 1).getCompoundDrawables()[2]);
        editNote(a, 1, "Bring the bougie.", "");
        assertNull(row(page(a, "Protocols", 0), 1).getCompoundDrawables()[2]);
        // Saving empty text removes key 11 from the notes map rather than keeping an empty note.
        assertFalse(Util.getActiveProtocol().userData.notes.containsKey(11));
    }

    @Test
    public void restrictedProtocolAsksUntilTheRightPasswordAndStaysUnlocked() {
        TabsFragmentActivity a = openSet();
        // Row 3 is the restricted Controlled Substances group.
        tapRow(page(a, "Protocols", 0), 3);
        assertEquals("This content is restricted. Please enter the password.", AppDriver.message());
        // Nothing is pushed while the password prompt is open.
        assertNull(page(a, "Protocols", 1));
        type("lake");
        AppDriver.click("OK");
        // A wrong password asks again instead of closing the prompt.
        assertEquals("Incorrect password. Please try again.", AppDriver.message());
        type("lakes");
        AppDriver.click("OK");
        assertEquals("Restricted content unlocked.", ShadowToast.getTextOfLatestToast());
        tapRow(page(a, "Protocols", 0), 3);
        assertEquals("Controlled Substances", ((ProtocolFragment) page(a, "Protocols", 1)).entry.title);

        a = restart(a);
        tapRow(page(a, "Protocols", 0), 3);
        // After a restart no dialog appears, so the unlock was persisted.
        assertTrue(AppDriver.showing().isEmpty());
        assertEquals("Controlled Substances", ((ProtocolFragment) page(a, "Protocols", 1)).entry.title);
    }
}
