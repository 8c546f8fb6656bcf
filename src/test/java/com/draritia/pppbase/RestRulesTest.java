/*
 * These tests check the rules behind the journey tests directly: which index messages show, how
 * ignored messages are kept, what the debug archive holds and how the package suffix is read. Each
 * test starts from a fresh process with a launched TabsFragmentActivity whose startup prompts are
 * answered. It then calls AppState, ProtocolSet and Util with hand-built messages and sets.
 * message and day build message maps whose dates are offsets from today, set builds a ProtocolSet
 * from a property map, and readMessages closes the queued dialogs and collects their texts.
 */
package com.draritia.pppbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;

import com.draritia.PPPLakesRegionEMSGuidelines.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The rules J16-J20 rest on: which index messages show, what is ignored, the debug archive's filter, the package suffix. */
@RunWith(RobolectricTestRunner.class)
public class RestRulesTest {
    /**
     * The activity launched by start; the beta test restores AppState.tabsActivity to it.
     */
    private TabsFragmentActivity activity;
    private AppState appState;

    /** Started with no servers: the index fails, and its message is read and closed like any other. */
    @Before
    public void start() throws Exception {
        AppDriver.freshProcess();
        activity = Robolectric.buildActivity(TabsFragmentActivity.class).setup().get();
        AppDriver.settle();
        // Closes whatever the failed start left showing, so each test begins with no dialogs.
        RestJobsTest.answerAll();
        appState = AppState.getInstance();
    }

    /** Reads the message dialogs, which may stand one over another, oldest first with OK and returns their texts. */
    static List<String> readMessages() {
        List<String> texts = new ArrayList<>();
        AppDriver.settle();
        // Closing one message can show the next queued one, so the list is read again after every
        // click.
        for (List<Dialog> showing; !(showing = AppDriver.showing()).isEmpty(); ) {
            // AppDriver.showing() lists the newest first, so its last entry is the oldest dialog.
            AlertDialog oldest = (AlertDialog) showing.get(showing.size() - 1);
            texts.add(String.valueOf(shadowOf(oldest).getMessage()));
            oldest.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppDriver.settle();
        }
        return texts;
    }

    static String day(int offset) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, offset);
        // Formats in the default time zone; day(-1) is yesterday and day(0) today.
        return new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
    }

    /**
     * The extra arguments are key/value pairs, and each key must be a String. For example,
     * message("x", -1, 1, "platform", "ios") yields message, date (yesterday), expiredate
     * (tomorrow) and platform.
     */
    static HashMap<String, Object> message(String text, int from, int until, Object... more) {
        HashMap<String, Object> message = new HashMap<>();
        message.put("message", text);
        message.put("date", day(from));
        message.put("expiredate", day(until));
        for (int i = 0; i < more.length; i += 2) message.put((String) more[i], more[i + 1]);
        return message;
    }

    static ProtocolSet set(int id, boolean downloaded) {
        HashMap<String, Object> date = new HashMap<>();
        date.put("date", "2024-05-01");
        HashMap<String, Object> data = new HashMap<>();
        data.put("ID", id);
        data.put("date", new ArrayList<>(Arrays.asList(date)));
        data.put("county", "County " + id);
        data.put("downloaded", downloaded);
        // One release date and a county named after the id, with the downloaded flag deciding
        // whether the set's targeted messages can show.
        return new ProtocolSet(data);
    }

    @Test
    public void checkMessagesShowsMessagesInTheirDateWindowVersionRangeAndPlatformForDownloadedTargets() {
        int code = appState.appVersionCode;
        appState.getProtocolSets().add(set(101, true));
        appState.getProtocolSets().add(set(102, false));
        appState.messages = new ArrayList<>(Arrays.asList(
                message("from today", 0, 1), message("from tomorrow", 1, 9), message("expires today", -9, 0),
                message("min is this version", -1, 1, "minVersionCodeForAndroid", code),
                message("min above", -1, 1, "minVersionCodeForAndroid", code + 1),
                message("max is this version", -1, 1, "maxVersionCodeForAndroid", code),
                message("max below", -1, 1, "maxVersionCodeForAndroid", code - 1),
                message("for android", -1, 1, "platform", "android"), message("for ios", -1, 1, "platform", "ios"),
                message("downloaded target", -1, 1, "targetSet", 101), message("target not downloaded", -1, 1, "targetSet", 102),
                message("target not on this device", -1, 1, "targetSet", 103)));
        appState.checkMessages();
        // Five of twelve show: a start of today is inside the window, and an expiry of today is
        // outside it. Minimum and maximum version codes equal to this version both pass, only the
        // Android platform passes, and only a target set that is downloaded passes.
        assertEquals("[from today, min is this version, max is this version, for android, downloaded target]", readMessages().toString());
        // Shown messages are ignored for the session; "Read App Messages" clears that and shows them again.
        appState.checkMessages();
        // Everything shown above is now ignored for the session, so a second check shows nothing.
        assertTrue(readMessages().isEmpty());
        appState.clearSession();
        appState.checkMessages();
        // clearSession lifts those entries, and the same five show again.
        assertEquals(5, readMessages().size());
    }

    @Test
    public void ignoredMessagesOfTheAppAndOfASetAreKeyedByTextAndIdAndOnlyTheLastingOnesAreSaved() throws Exception {
        // Per the assertions, a third argument of true adds an entry and false removes one copy,
        // and a fourth of true marks it for this session only. Two copies of "update" go in here.
        appState.recordMessage(7, "update", true, false);
        appState.recordMessage(7, "update", true, false);
        appState.recordMessage(7, "later", true, true);
        assertTrue(appState.isMessageIgnored(7, "update") && appState.isMessageIgnored(7, "later"));
        assertFalse(appState.isMessageIgnored(8, "update"));
        appState.recordMessage(7, "update", false, false);
        assertTrue("a second copy stays", appState.isMessageIgnored(7, "update"));
        appState.save();
        String state = new String(Files.readAllBytes(new File(activity.getFilesDir(), "state.plist").toPath()), "UTF-8");
        // Entries are saved as text followed by id, such as "update7"; the session entry "later"
        // is not saved.
        assertTrue(state.contains("<string>update7</string>") && !state.contains("later7"));
        appState.clearSession();
        // For the app, clearSession drops both the saved and the session entries.
        assertFalse(appState.isMessageIgnored(7, "update") || appState.isMessageIgnored(7, "later"));

        ProtocolSet set = set(101, true);
        set.recordMessage(3, "alert", true, false);
        set.recordMessage(3, "notice", true, true);
        assertTrue(set.isMessageIgnored(3, "alert") && set.isMessageIgnored(3, "notice"));
        // The set's property list keeps only the lasting entry.
        assertEquals(Arrays.asList("alert3"), ((HashMap<?, ?>) set.toPropertyList()).get("ignoredMessages"));
        set.clearSessionIgnored();
        // For a set, clearSessionIgnored drops only session entries, and clearIgnored below drops
        // the rest.
        assertTrue(set.isMessageIgnored(3, "alert") && !set.isMessageIgnored(3, "notice"));
        set.clearIgnored();
        assertFalse(set.isMessageIgnored(3, "alert"));
    }

    @Test
    public void queueMessageSkipsIgnoredMessagesUnlessAskedToShowThemAsNew() {
        appState.getProtocolSets().add(set(101, true));
        appState.recordMessage(R.string.alertSubject, "ignored", true, false);
        // A null set id means an app message, and false means it was not queued because it is
        // ignored.
        assertFalse(Util.queueMessage(R.string.alertSubject, "ignored", null, false, false, false, false));
        // The set keeps its own list: the app's entry does not hide the set's message.
        assertTrue(Util.queueMessage(R.string.alertSubject, "ignored", 101, false, false, false, false));
        // As new (showAsNew), the lasting entry is dropped first; a session entry still hides it.
        assertTrue(Util.queueMessage(R.string.alertSubject, "ignored", null, false, false, false, true));
        appState.recordMessage(R.string.alertSubject, "this session", true, true);
        // The last flag asks to show as new, but this session-only entry still hides the message.
        assertFalse(Util.queueMessage(R.string.alertSubject, "this session", null, false, false, false, true));
        // Two copies of "ignored" were queued (for set 101 and as new), and "this session" was
        // not.
        assertEquals("[ignored, ignored]", readMessages().toString());
    }

    @Test
    public void zipFilesTakesTheFilteredFilesDirectlyInEachDirectory() throws Exception {
        File dir = new File(activity.getFilesDir(), "logs");
        assertTrue(new File(dir, "sub").mkdirs());
        // c.xml matches a suffix but sits in a subdirectory, which is not taken.
        for (String name : new String[] {"a.plist", "b.pdf", "sub/c.xml"}) Files.write(new File(dir, name).toPath(), name.getBytes());
        File zipFile = new File(activity.getCacheDir(), "out.zip");
        Util.zipFiles(zipFile, new File[] {dir}, new String[] {".plist", ".xml"});
        HashMap<String, String> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) entries.put(e.getName(), new String(zip.readAllBytes(), "UTF-8"));
        }
        // Entries are named by the directory name plus the file name; c.xml is neither zipped nor
        // listed.
        assertEquals(new java.util.HashSet<>(Arrays.asList("logs/a.plist", "exclusionsList.txt")), entries.keySet());
        // A file directly in the directory that fails the suffix filter is listed in
        // exclusionsList.txt by absolute path, one per line.
        assertEquals(new File(dir, "b.pdf").getAbsolutePath() + "\n", entries.get("exclusionsList.txt"));
        try {
            // A directory that does not exist makes zipFiles throw IOException.
            Util.zipFiles(zipFile, new File[] {new File(dir, "missing")}, new String[] {".plist"});
            fail("a missing directory");
        } catch (IOException expected) {
        }
    }

    /** The app built as its beta: the package name ends in ".beta". */
    public static class BetaBuild extends TabsFragmentActivity {
        @Override
        public Context getApplicationContext() {
            // Wraps the real application context so that only getPackageName changes, gaining
            // ".beta".
            return new ContextWrapper(super.getApplicationContext()) {
                @Override public String getPackageName() { return super.getPackageName() + ".beta"; }
            };
        }
    }

    @Test
    public void packageSuffixIsTheLastNameOfThePackageOrTheOneBeforeBeta() throws Exception {
        // Clearing the cached value makes the next call compute the suffix again.
        RestJobsTest.set(Util.class, "packageSuffix", null);
        assertEquals("PPPLakesRegionEMSGuidelines", Util.getPackageSuffix());
        RestJobsTest.set(Util.class, "packageSuffix", null);
        // The activity is built but not set up; it only supplies the beta application context.
        appState.tabsActivity = Robolectric.buildActivity(BetaBuild.class).get();
        try {
            // The ".beta" ending is skipped, so the name before it is returned.
            assertEquals("PPPLakesRegionEMSGuidelines", Util.getPackageSuffix());
        } finally {
            // The cache and the activity are restored so that later tests do not see the beta
            // package.
            RestJobsTest.set(Util.class, "packageSuffix", null);
            appState.tabsActivity = activity;
        }
    }
}
