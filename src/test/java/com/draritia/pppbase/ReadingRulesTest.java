/*
 * Checks, one at a time, the rules the reading flows depend on: how getPageRect maps a link
 * rectangle for each page rotation (reached by reflection into ProtocolFragment and its inner
 * PageState), how search matches case and hides restricted protocols, the chapter footer text for
 * several set fields, the fatal error for a protocol missing from the set, md5Hex output and
 * defaults for absent toc flags. It reuses ReadingJobsTest's static app and helpers, so each
 * activity stored in app is closed after its test.
 */
package com.draritia.pppbase;

import static com.draritia.pppbase.ReadingJobsTest.app;
import static com.draritia.pppbase.ReadingJobsTest.page;
import static com.draritia.pppbase.ReadingJobsTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.RectF;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.draritia.PPPLakesRegionEMSGuidelines.R;
import com.itextpdf.text.Rectangle;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The rules J7-J12 rest on: link rects, the search's rules, the footer, md5Hex, toc flags. */
@RunWith(RobolectricTestRunner.class)
public class ReadingRulesTest {
    @ClassRule public static ExternalResource standIns = AppDriver.standIns();

    @Before public void before() throws Exception { AppDriver.freshProcess(); }
    /**
     * Closes whatever this class's tests stored in ReadingJobsTest.app.
     */
    @After public void after() throws Exception { ReadingJobsTest.closeApp(); }

    static HashMap<String, Object> map(Object... keysAndValues) {
        HashMap<String, Object> m = new HashMap<>();
        // Alternating key and value; keys must be Strings, a duplicate key keeps its last value,
        // and an odd count throws on the final key.
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    @Test
    public void linkRectsFollowThePageRotation() throws Exception {
        app = AppDriver.start();
        Class<?> stateClass = Class.forName(ProtocolFragment.class.getName() + "$PageState");
        // PageState is an inner class, so its constructor takes the enclosing ProtocolFragment.
        Constructor<?> newState = stateClass.getDeclaredConstructor(ProtocolFragment.class);
        newState.setAccessible(true);
        ProtocolFragment fragment = new ProtocolFragment();
        Object state = newState.newInstance(fragment);
        Field crop = stateClass.getDeclaredField("cropBox");
        crop.setAccessible(true);
        // The crop box runs from (10, 20) to (410, 620), 400 points wide and 600 tall.
        crop.set(state, new Rectangle(10, 20, 410, 620));
        Field rotation = stateClass.getDeclaredField("rotation");
        rotation.setAccessible(true);
        Method getPageRect = ProtocolFragment.class.getDeclaredMethod("getPageRect", String.class, stateClass);
        getPageRect.setAccessible(true);

        // The link {{40, 100}, {30, 10}} in the shown page's points, y up, from its lower-left corner.
        int[] rotations = {0, 90, 180, 270, -90};
        // At rotation 0 the rect is the link minus the crop corner (40 - 10 = 30, 100 - 20 = 80),
        // with right and bottom one less than the end (30 + 30 - 1 = 59, 80 + 10 - 1 = 89); -90 is
        // expected to map like 0.
        RectF[] expected = {new RectF(30, 80, 59, 89), new RectF(80, 340, 89, 369), new RectF(340, 510, 369, 519),
                new RectF(510, 30, 519, 59), new RectF(30, 80, 59, 89)};
        for (int i = 0; i < rotations.length; i++) {
            rotation.set(state, rotations[i]);
            assertEquals("rotation " + rotations[i], expected[i], getPageRect.invoke(fragment, "{{40, 100}, {30, 10}}", state));
        }
        rotation.set(state, 0);
        // The same rect written without spaces must parse the same way.
        assertEquals(expected[0], getPageRect.invoke(fragment, "{{40,100},{30,10}}", state));
    }

    @Test
    public void searchIgnoresCaseAndShowsRestrictedProtocolsOnlyWhenUnlocked() {
        TabsFragmentActivity a = ReadingJobsTest.openSet();
        ProtocolSet set = Util.getActiveProtocol();
        ReadingJobsTest.waitFor(set::hasExtractedText);
        ChapterFragment root = page(a, "Protocols", 0);

        root.searchView.setQuery("STEMI", true);
        AppDriver.settle();
        // Upper-case STEMI matches, and results can come from more than one group.
        assertEquals("Receiving Hospitals|Chest Pain", titles(page(a, "Protocols", 1)));
        a.getOnBackPressedDispatcher().onBackPressed();
        AppDriver.settle();

        root.searchView.setQuery("fentanyl", true);
        AppDriver.settle();
        // Fentanyl appears only in the restricted protocol, which stays hidden while locked.
        assertEquals("No results found.", ShadowToast.getTextOfLatestToast());
        assertNull(page(a, "Protocols", 1));
        // The kept hash unlocks in any case.
        set.userData.passwordHash = Util.md5Hex("lakes").toUpperCase();
        root.searchView.setQuery("fentanyl", true);
        AppDriver.settle();
        assertEquals("Controlled Substances", titles(page(a, "Protocols", 1)));
        a.getOnBackPressedDispatcher().onBackPressed();
        AppDriver.settle();

        // Before the text is saved, the search asks to wait.
        assertTrue(Util.resolveFile(set.getPath() + "extracted_text.dat", set.storageLocation).delete());
        root.searchView.setQuery("stemi", true);
        AppDriver.settle();
        assertEquals("Search is still indexing. Please try again.", ShadowToast.getTextOfLatestToast());
        assertNull(page(a, "Protocols", 1));
    }

    static String footer(ChapterFragment root, Object... keysAndValues) {
        // Base set fields; putAll then lets each case add keys or replace these ones.
        HashMap<String, Object> m = map("ID", 7, "county", "Lakes", "date", new ArrayList<>(List.of(map("date", "2024-05-01"))));
        m.putAll(map(keysAndValues));
        root.protocolSet = new ProtocolSet(m);
        // The footer is rebuilt from the set just assigned and read back from the chapterFooter
        // view.
        root.updateFooter();
        return ((TextView) root.getView().findViewById(R.id.chapterFooter)).getText().toString();
    }

    @Test
    public void footerShowsVersionQaDiscontinuedAndUpdate() {
        app = AppDriver.start();
        ChapterFragment root = page(app, "Protocols", 0);
        assertEquals("Version 3.1.0 [Updated 2024-05-01]", footer(root, "majorVersion", "3", "minorVersion", "1", "revisionVersion", "0", "pubLevel", 1));
        // pubLevel 2 adds "QA " before the version, where pubLevel 1 adds nothing.
        assertEquals("QA Version 3.1.0 [Updated 2024-05-01]", footer(root, "majorVersion", "3", "minorVersion", "1", "revisionVersion", "0", "pubLevel", 2));
        // updateAvailable puts "[Update available]" in the bracket instead of the date.
        assertEquals("Version 3.1.0 [Update available]", footer(root, "majorVersion", "3", "minorVersion", "1", "revisionVersion", "0", "updateAvailable", true));
        assertEquals("Discontinued [Updated 2024-05-01]", footer(root, "majorVersion", "3", "discontinued", true));
        // Without a major version a discontinued set drops the bracket, and a set with neither
        // shows the date bare.
        assertEquals("Discontinued", footer(root, "discontinued", true));
        assertEquals("Updated 2024-05-01", footer(root));
    }

    @Test
    public void aProtocolMissingFromTheSetStopsItsViewWithAFatalErrorThatOffersTheDebugBundle() {
        app = ReadingJobsTest.openSet();
        Bundle args = new Bundle();
        // Protocol 999 is not in the set, which is what makes the view stop.
        args.putInt("protocol", 999);
        ProtocolFragment view = (ProtocolFragment) Fragment.instantiate(app, ProtocolFragment.class.getName(), args);
        view.setTabKey("Protocols");
        app.pushTabFragment(view, "Protocols");
        AppDriver.settle();
        AlertDialog fatal = (AlertDialog) AppDriver.showing().get(0);
        assertEquals("Fatal Error", String.valueOf(shadowOf(fatal).getTitle()));
        // The fatal dialog holds a CheckBox, the option the test name ties to the debug bundle.
        assertNotNull(AppDriver.find(fatal.getWindow().getDecorView(), CheckBox.class));
    }

    @Test
    public void md5HexKeepsLeadingZeros() {
        // Each digest is 32 lower-case hex characters, and the first starts with 0, which a
        // conversion that dropped leading zeros would lose.
        assertEquals("0248294805144aa6fcb711c4e9908fe1", Util.md5Hex("lakes"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Util.md5Hex(""));
    }

    @Test
    public void absentTocFlagsAreFalseAndTheColourDefaults() {
        app = AppDriver.start();
        ProtocolEntry entry = new ProtocolEntry(map("UID", 12, "long", "Chest Pain", "fileName", "chest_pain.pdf"));
        // With no restricted, isStripped or textColor key the flags are false and the colour is
        // opaque black.
        assertFalse(entry.restricted || entry.dataStripped);
        assertEquals(0xFF000000, entry.textColor);
        entry = new ProtocolEntry(map("UID", 12, "restricted", true, "isStripped", true, "textColor", -4194304));
        assertTrue(entry.restricted && entry.dataStripped);
        // -4194304 is 0xFFC00000 as an int, kept as given.
        assertEquals(-4194304, entry.textColor);

        ChapterGroup group = new ChapterGroup(map("UID", 2, "long", "Cardiac", "list", new ArrayList<>(Arrays.asList(12, 13))));
        // A group reads isMain into main and isStripped into stripped; absent ones are false.
        assertFalse(group.main || group.restricted || group.stripped);
        assertEquals(0xFF000000, group.textColor);
        group = new ChapterGroup(map("UID", 1, "isMain", true, "restricted", true, "isStripped", true, "textColor", -1));
        assertTrue(group.main && group.restricted && group.stripped);
        // -1 is kept as is, not replaced by the default.
        assertEquals(-1, group.textColor);
    }
}
