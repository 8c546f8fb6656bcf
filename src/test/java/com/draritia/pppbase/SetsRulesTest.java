/*
 * Tests rules the app enforces on the index, toc files, downloads, update flags, Settings lists
 * and property lists. Each test starts the app through AppDriver, answers its dialogs, then drives
 * the app's own classes directly. It checks the callbacks, AppState and dialog text after settling
 * queued work. Hand-built property lists reach the app in two ways: through the plist helper, or
 * written over a set's toc.xml. Index entries are built as ProtocolSet objects with the set
 * helper. The network helper switches the shadow connectivity on or off.
 */
package com.draritia.pppbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.draritia.PPPLakesRegionEMSGuidelines.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The rules J1-J6 rest on: index checks, toc checks, md5 retries, update reasons, the Settings sections, plists. */
@RunWith(RobolectricTestRunner.class)
public class SetsRulesTest {
    /**
     * As a class rule, AppDriver's resource runs its before and after steps once around the whole
     * class, not around each test.
     */
    @ClassRule public static final ExternalResource STAND_INS = AppDriver.standIns();

    /**
     * Prolog and opening tag shared by every hand-written plist here; callers append the body and
     * the closing tag themselves.
     */
    private static final String PLIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\">";

    /** Parses a property list given as the XML inside plist. */
    private static PropertyListHandler plist(String xml) throws Exception {
        // parse takes a File, so the XML goes to a temporary file first; the assertTrue stops the
        // test at once if parsing fails.
        File file = File.createTempFile("rules", ".plist");
        Files.write(file.toPath(), (PLIST + xml + "</plist>").getBytes(StandardCharsets.UTF_8));
        PropertyListHandler handler = new PropertyListHandler(null);
        assertTrue(handler.parse(file));
        return handler;
    }

    /** A set as the index lists it: ID, category and date, then further key/value pairs. */
    private static ProtocolSet set(int id, String category, String date, Object... more) {
        // The date is held as a list of one map keyed date, the same shape as a set's date array
        // in the index XML below.
        HashMap<String, Object> data = new HashMap<>();
        HashMap<String, Object> dates = new HashMap<>();
        dates.put("date", date);
        data.put("date", new ArrayList<>(List.of(dates)));
        data.put("ID", id);
        // Pairs in more are put after this, so they can replace the default county, as the
        // Settings test does.
        data.put("county", "County " + id);
        data.put("category", category);
        // more is read as alternating keys and values: ("downloaded", true, "pk", 7) puts two
        // entries, and an odd count throws on the missing last value.
        for (int i = 0; i < more.length; i += 2)
            data.put((String) more[i], more[i + 1]);
        return new ProtocolSet(data);
    }

    /**
     * Connected gives a connected Wi-Fi NetworkInfo as the active network; false leaves no active
     * network at all.
     */
    private static void network(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void indexIsFetchedAndParsedOnlyWhenOnlineWithANetwork() throws Exception {
        // With no network, clicking Yes must bring the no-network dialog and leave tosVersion
        // unset, so no index was parsed.
        network(false);
        TabsFragmentActivity activity = AppDriver.start();
        AppDriver.click("Yes");
        assertTrue(AppDriver.answerAll().contains("No Network Connection: No network connection is available."));
        assertNull(AppState.getInstance().tosVersion);

        // The app's DownloadManager against the content stand-in.
        network(true);
        List<ProtocolSet> changed = new ArrayList<>();
        // The change callback records each set reported; the null completion callback leaves this
        // fetch's end unobserved. After settling, an I Accept button must be shown, and exactly
        // one set ends up reported.
        new DownloadManager(activity, (manager, set) -> changed.add(set), null).startIndexDownload();
        AppDriver.settle();
        AppDriver.click("I Accept");
        assertEquals(1, changed.size());
        // These values come from the fetched index: two categories, with long names in the same
        // order, set 101's display name and set 102's pk.
        AppState state = AppState.getInstance();
        assertEquals("2024-01-01", state.tosVersion);
        assertEquals(Arrays.asList("Region", "Agency"), state.categories);
        assertEquals(Arrays.asList("Regional Protocols", "Agency Protocols"), state.categoriesLong);
        assertEquals("Lakes Region EMS Guidelines", Util.getProtocolSetById(101).display);
        assertEquals(1003, Util.getProtocolSetById(102).pk);
        AppDriver.answerAll();

        // Indexes the server may send: offline, a set offline on Android, a newer app needed.
        Method received = DownloadManager.class.getDeclaredMethod("onIndexReceived", PropertyListHandler.class);
        received.setAccessible(true);
        // A single set, ID 101, marked offline only for Android, with a reason the second case
        // expects after its message.
        String set = "<dict><key>ID</key><integer>101</integer><key>county</key><string>Lakes</string>"
                + "<key>date</key><array><dict><key>date</key><string>2025-01-01</string></dict></array>"
                + "<key>offline</key><false/><key>offlineAndroid</key><true/><key>offlineReason</key><string>Under review</string></dict>";
        // Each row gives the online flag, minGlobalAndroidVersionCode, the text a dialog must
        // contain, and the ID being added. Row one has the server offline. Row two adds 101, which
        // is offlineAndroid, so its reason follows after a blank line. Row three adds 102, which
        // is absent from this index. Row four asks for version code 2.
        String[][] cases = {
            {"<false/>", "0", "Server Unavailable: The server is currently unavailable.", "101"},
            {"<true/>", "0", "Protocol Unavailable: This protocol set cannot be downloaded right now.\n\nUnder review", "101"},
            {"<true/>", "0", "Protocol Unavailable: This protocol set is currently unavailable.", "102"},    // not in the index
            {"<true/>", "2", "App Update Required: A newer version of", "101"}};
        for (String[] c : cases) {
            List<DownloadManager> completed = new ArrayList<>();
            // A fresh manager for each row; its completion callback must fire exactly once, with
            // this manager.
            DownloadManager manager = new DownloadManager(activity, (m, s) -> changed.add(s), completed::add);
            // The ID being added decides which message a set check gives, so 101 and 102 reach
            // different texts in rows two and three.
            manager.setAddingProtocolId(Integer.parseInt(c[3]));
            received.invoke(manager, plist("<dict><key>online</key>" + c[0] + "<key>TermsOfService</key><string>New terms</string>"
                    + "<key>TOSVersion</key><string>2099-01-01</string><key>categories</key><array><string>Region:Regional</string></array>"
                    + "<key>minGlobalAndroidVersionCode</key><integer>" + c[1] + "</integer><key>protocolList</key><array>" + set + "</array></dict>"));
            AppDriver.settle();
            assertEquals(Arrays.asList(manager), completed);
            assertTrue(c[2], AppDriver.answerAll().contains(c[2]));
        }
        // After all four rows, no dialog is left and no set beyond the first fetch's one was
        // reported. The folder sets/1001 was never created.
        assertTrue(AppDriver.dialogs().isEmpty());
        assertEquals(1, changed.size());
        assertFalse(new File(activity.getFilesDir(), "sets/1001").exists());
    }

    @Test
    public void tocErrorsOldDataAndANewerAppAreRefused() throws Exception {
        TabsFragmentActivity activity = AppDriver.start();
        AppDriver.answerAll();
        // Set 102 is made to look downloaded to internal storage, so isValid reads the toc under
        // sets/1003; 1003 is its pk, as checked in the index test.
        ProtocolSet set = Util.getProtocolSetById(102);
        set.downloadedToc = true;
        set.storageLocation = Util.StorageLocation.Internal;
        File toc = new File(activity.getFilesDir(), "sets/1003/toc.xml");
        toc.getParentFile().mkdirs();
        // Keys every case shares, with one main group titled Main, so only the version and error
        // keys differ between rows.
        String parts = "<key>protocols</key><dict/><key>chapters</key><dict/><key>files</key><dict/><key>extras</key><dict/>"
                + "<key>groups</key><dict><key>1</key><dict><key>UID</key><integer>1</integer><key>long</key><string>Main</string>"
                + "<key>isMain</key><true/><key>list</key><array/></dict></dict>";
        // Rows are a listed error, shown with the set's name; dataVersion 0; no dataVersion,
        // refused as too old; and minAppVersion 2, which needs a newer app.
        String[][] cases = {
            {"<key>dataVersion</key><integer>1</integer><key>errors</key><array><string>Set withdrawn</string></array>",
                "Protocol Error: Set withdrawn\nProtocol: North Shore Fire Rescue"},
            {"<key>dataVersion</key><integer>0</integer>", "Protocol Too Old: This protocol set was made for an older version"},
            {"", "Protocol Too Old: "},
            {"<key>dataVersion</key><integer>1</integer><key>minAppVersion</key><integer>2</integer>",
                "App Update Required: A newer version of"}};
        for (String[] c : cases) {
            Files.write(toc.toPath(), (PLIST + "<dict>" + c[0] + parts + "</dict></plist>").getBytes(StandardCharsets.UTF_8));
            // Each refusal must leave the set unloaded with no file index, and the message appears
            // once queued work has run.
            assertFalse(set.isValid());
            AppDriver.settle();
            assertFalse(set.loaded);
            assertNull(set.fileIndex);
            assertTrue(c[1], AppDriver.answerAll().contains(c[1]));
        }
        // dataVersion 1 with minAppVersion 1 passes where 0 and 2 failed above, and the parsed
        // groups give Main as the chapters title.
        Files.write(toc.toPath(), (PLIST + "<dict><key>dataVersion</key><integer>1</integer><key>minAppVersion</key><integer>1</integer>"
                + parts + "</dict></plist>").getBytes(StandardCharsets.UTF_8));
        assertTrue(set.isValid());
        assertEquals("Main", set.fileIndex.chapters.title);
    }

    @Test
    public void aBadMd5FailsAfterTheSecondTry() throws Exception {
        TabsFragmentActivity activity = AppDriver.start();
        AppDriver.answerAll();
        List<DownloadManager> completed = new ArrayList<>();
        List<ProtocolSet> changed = new ArrayList<>();
        DownloadManager manager = new DownloadManager(activity, (m, s) -> changed.add(s), completed::add);
        // One file task with an expected md5 the fetched file does not have. It must call
        // completion once with this manager, report no set changed, and show the Bad md5 network
        // error with the filename.
        new DownloadFilesTask(manager, Util.StorageLocation.Internal, null).execute(manager.new DownloadTask(
                "https://www.vendor.example/content/sets/region/files/airway.pdf", "md5/", "airway.pdf",
                "00112233445566778899aabbccddeeff", null, 0));
        AppDriver.settle();
        assertEquals(Arrays.asList(manager), completed);
        assertTrue(AppDriver.answerAll().contains("Network Error: A temporary network error occurred. Please try again.\n\n"
                + "Details: Bad md5 for filename airway.pdf"));
        assertTrue(changed.isEmpty());
        // The refused file still stays in md5/airway.pdf at the source file's full length.
        assertEquals(new File("stubs/content/sets/region/files/airway.pdf").length(),
                new File(activity.getFilesDir(), "md5/airway.pdf").length());
    }

    @Test
    public void checkUpdateFlagsANewerDateADifferentPackageOrAPatchedSet() throws Exception {
        AppDriver.start();
        AppDriver.answerAll();
        ArrayList<ProtocolSet> sets = AppState.getInstance().getProtocolSets();
        // Three downloaded sets: 201 tests dates, 202 tests pk, and 101 is replaced by a copy
        // flagged isDataStripped. Removing the first 101 keeps the list from holding two sets with
        // one ID.
        ProtocolSet dated = set(201, "Region", "2024-01-01", "downloaded", true);
        ProtocolSet packaged = set(202, "Region", "2024-01-01", "downloaded", true, "pk", 7);
        ProtocolSet stripped = set(101, "Region", "2024-01-01", "downloaded", true, "pk", 7, "isDataStripped", true);
        sets.remove(Util.getProtocolSetById(101));
        sets.addAll(List.of(dated, packaged, stripped));

        // Against an index entry: the same date gives no update and a later date gives one, but an
        // offline entry clears the flag again.
        dated.checkUpdate(set(201, "Region", "2024-01-01"));
        assertFalse(dated.updateAvailable);
        dated.checkUpdate(set(201, "Region", "2024-02-01"));
        assertTrue(dated.updateAvailable);
        dated.checkUpdate(set(201, "Region", "2024-02-01", "offline", true));
        assertFalse(dated.updateAvailable);

        // With equal dates, a different pk alone flags an update, and discontinued clears it.
        packaged.checkUpdate(set(202, "Region", "2024-01-01", "pk", 7));
        assertFalse(packaged.updateAvailable);
        packaged.checkUpdate(set(202, "Region", "2024-01-01", "pk", 8));
        assertTrue(packaged.updateAvailable);
        packaged.checkUpdate(set(202, "Region", "2024-01-01", "pk", 8, "discontinued", true));
        assertFalse(packaged.updateAvailable);

        // The stripped set with the same date and pk gets no update until a user is signed in, and
        // then the same entry flags one. The logout in finally stops the signed-in state from
        // reaching later tests.
        stripped.checkUpdate(set(101, "Region", "2024-01-01", "pk", 7));
        assertFalse(stripped.updateAvailable);
        List<Boolean> signedIn = new ArrayList<>();
        UserAccount.login("medic", "lakes2024", (ok, message) -> signedIn.add(ok));
        AppDriver.settle();
        try {
            assertEquals(List.of(true), signedIn);
            stripped.checkUpdate(set(101, "Region", "2024-01-01", "pk", 7));
            assertTrue(stripped.updateAvailable);
        } finally {
            UserAccount.logout();
            AppDriver.settle();
        }
        // The dialog checked is for set 201, named by its default county and its category.
        assertTrue(AppDriver.answerAll().contains("Update Available: An update is available for County 201, Region."));
    }

    @Test
    public void settingsSectionsFollowTheCategoriesAndTheShowFlags() {
        AppDriver.start();
        AppDriver.answerAll();
        // Six sets in two listed categories and one unlisted; county names replace the defaults to
        // fix the order, and the flags vary between downloaded, offline and discontinued.
        ArrayList<ProtocolSet> sets = new ArrayList<>(List.of(
                set(1, "Region", "2024-01-01", "downloaded", true, "county", "Beta"),
                set(2, "Elsewhere", "2024-01-01", "county", "Zeta"),
                set(3, "Agency", "2024-01-01", "county", "Alpha", "offline", true),
                set(4, "Agency", "2024-01-01", "county", "Gamma", "discontinued", true),
                set(5, "Agency", "2024-01-01", "county", "Delta"),
                set(6, "Region", "2024-01-01", "county", "Alpha")));
        ArrayList<String> categories = new ArrayList<>(List.of("Region", "Agency", "Unused"));
        ArrayList<String> names = new ArrayList<>(List.of("Regional", "Agency sets", "None"));
        // Rows follow the order of values(). The first lists all six in two sections, starting at
        // 0 and 3. The second lists only the downloaded set 1, in one section. The third leaves
        // out sets 1, 3 and 4 (downloaded, offline, discontinued) and splits at 2. Unused never
        // gets a section.
        int[][] expected = {{2, 6, 1, 3, 5, 4}, {1}, {2, 6, 5}};
        int[][] starts = {{0, 3}, {0}, {0, 2}};
        IndexListAdapter.IndexListFlags[] flags = IndexListAdapter.IndexListFlags.values();
        for (int f = 0; f < flags.length; f++) {
            IndexListAdapter adapter = new IndexListAdapter(RuntimeEnvironment.getApplication(), R.layout.list_item, sets, categories, names, flags[f]);
            int[] ids = new int[adapter.getCount()];
            for (int i = 0; i < ids.length; i++)
                ids[i] = adapter.getItem(i).protocolId;
            assertArrayEquals(flags[f].name(), expected[f], ids);
            assertEquals(starts[f].length, adapter.getSections().length);
            for (int s = 0; s < starts[f].length; s++)
                assertEquals(starts[f][s], adapter.getPositionForSection(s));
            // getPosition must map the last item back to its index.
            assertEquals(ids.length - 1, adapter.getPosition(adapter.getItem(ids.length - 1)));
        }
        // The adapter must leave the categories list it was given unchanged.
        assertEquals(List.of("Region", "Agency", "Unused"), categories);
    }

    @Test
    public void propertyListsKeepEveryValueType() throws Exception {
        TabsFragmentActivity activity = AppDriver.start();
        AppDriver.answerAll();
        HashMap<String, Object> inner = new HashMap<>();
        inner.put("empty", new HashMap<String, Object>());
        inner.put("none", new ArrayList<>());
        HashMap<String, Object> map = new HashMap<>();
        // XML special characters, CR LF, a tab and non-ASCII letters must survive escaping and
        // UTF-8; the numbers include both int limits.
        map.put("text", "a < b & c > d\r\n\ttabbed \u00e9\u4e2d");
        map.put("empty text", "");
        map.put("numbers", new ArrayList<>(List.of(0, -17, Integer.MAX_VALUE, Integer.MIN_VALUE)));
        map.put("flags", new ArrayList<>(List.of(true, false)));
        map.put("nested", new ArrayList<>(List.of(inner, new ArrayList<>(List.of("x")))));
        ProtocolSet set = Util.getProtocolSetById(101);
        map.put("set", set);
        File file = new File(activity.getFilesDir(), "round.plist");
        try (FileOutputStream out = new FileOutputStream(file)) {
            PropertyListWriter.write(map, out);
        }
        PropertyListHandler handler = new PropertyListHandler(null);
        assertTrue(handler.parse(file));
        // The set is read back as its property-list form, so that form takes its place in the
        // expected map.
        map.put("set", set.toPropertyList());
        assertEquals(map, handler.root);

        // parse must refuse each of these and leave root null: real, date and data elements, an
        // integer of 2^32 (above the int range), a dict key with no value, and a dict value with
        // no key.
        for (String bad : new String[] {"<real>1.5</real>", "<date>2024-01-01T00:00:00Z</date>", "<data>AA==</data>",
                "<integer>4294967296</integer>", "<dict><key>a</key></dict>", "<dict><string>a</string></dict>"}) {
            Files.write(file.toPath(), (PLIST + bad + "</plist>").getBytes(StandardCharsets.UTF_8));
            handler = new PropertyListHandler(null);
            assertFalse(bad, handler.parse(file));
            assertNull(handler.root);
        }
    }
}
