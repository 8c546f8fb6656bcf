/*
 * These tests drive the app end to end under Robolectric for app messages, the e-mail and help
 * menus, the Contacts tab and what a restart keeps. The @Before method gives each test a fresh
 * process, and the test then builds TabsFragmentActivity with launch or launchWithRegionSet. It
 * steps through dialogs by their button texts with AppDriver.click and answerAll. Helpers read the
 * showing alert dialogs (messages, showing, entries), tap menu or list rows (menu, tap) and unwrap
 * chooser intents (email). restart keeps the in-memory app state, while stopProcess also calls
 * AppDriver.freshProcess, so each test picks whichever matches what must survive. DebugBuild swaps
 * one integer resource so the help menu shows its debug entries.
 */
package com.draritia.pppbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.draritia.PPPLakesRegionEMSGuidelines.R;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** J16-J20: app messages, the e-mail and help menus, the Contacts tab, and what the app keeps across a restart. */
@RunWith(RobolectricTestRunner.class)
public class RestJobsTest {
    @ClassRule public static ExternalResource standIns = AppDriver.standIns();

    /**
     * Host setting: Robolectric keeps the app's static fields from test to test, a device starts each
     * process empty. Clears what a test's process leaves there (its dialogs, its queued messages, the account).
     */
    @Before
    public void newProcess() throws Exception {
        AppDriver.freshProcess();
    }

    /**
     * Writes a static field by reflection, private ones included; the null target works only for
     * static fields, and Field.set throws NullPointerException for an instance field.
     * RestRulesTest uses it to reset Util.packageSuffix.
     */
    static void set(Class<?> type, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** The messages of the showing alert dialogs, newest first. */
    static List<String> messages() {
        List<String> texts = new ArrayList<>();
        // Dialogs that are not AlertDialogs are skipped, and String.valueOf turns a dialog with no
        // message into the text "null".
        for (Dialog d : AppDriver.showing())
            if (d instanceof AlertDialog) texts.add(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
        return texts;
    }

    /**
     * Matches a substring of any showing message, so a short prefix such as "Welcome to the Lakes
     * Region" finds the full text; with no alert dialog showing it returns false.
     */
    static boolean showing(String text) {
        for (String m : messages()) if (m.contains(text)) return true;
        return false;
    }

    /** Taps a button of the activity's current screen, then an entry of the list dialog it opens. */
    static void menu(TabsFragmentActivity activity, int button, String entry) {
        activity.findViewById(button).performClick();
        AppDriver.settle();
        // Takes index 0 of AppDriver.showing() as the list dialog the button just opened; a newer
        // non-alert dialog there would throw ClassCastException.
        ListView list = ((AlertDialog) AppDriver.showing().get(0)).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (entry.equals(list.getAdapter().getItem(i))) {
                // The position doubles as the row id; entry.equals needs each adapter item to be
                // the exact entry string.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                AppDriver.settle();
                return;
            }
        // Fails loudly, so a renamed entry is not mistaken for a tap that did nothing.
        throw new AssertionError("no menu entry " + entry);
    }

    /** Answers each prompt as a first-time user does (puts off the password and the receipt) and reads each queued message. */
    static void answerAll() {
        // At most 20 dialogs are answered, so prompts that keep opening new ones cannot loop
        // forever.
        for (int n = 0; n < 20 && !AppDriver.showing().isEmpty(); n++) {
            AlertDialog newest = (AlertDialog) AppDriver.showing().get(0);
            String pick = null;
            // The preference order is Cancel, then OK, Later, No, and for each text the positive,
            // negative and neutral buttons are checked; pick stays at its first match. A Yes/No
            // prompt gets "No", and an OK/Cancel prompt gets "Cancel".
            for (String text : new String[] {"Cancel", "OK", "Later", "No"})
                for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL})
                    if (pick == null && newest.getButton(which) != null && newest.getButton(which).getText().toString().equals(text)) pick = text;
            // A dialog with none of these texts, such as the terms with "I Accept", ends the loop
            // and stays showing.
            if (pick == null) return;
            AppDriver.click(pick);
        }
    }

    /** The first start, adding the region set (AppDriver.startWithRegionSet's answers), then opening it in Settings. */
    static ActivityController<TabsFragmentActivity> launchWithRegionSet() {
        ActivityController<TabsFragmentActivity> app = launch();
        // These answers assume the dialogs arrive in this order: the app's terms, the prompt to
        // add the missing protocols, the set's own terms, then the large-download prompt.
        AppDriver.click("I Accept");
        AppDriver.click("Yes");
        AppDriver.click("I Accept");
        AppDriver.click("Download");
        answerAll();
        app.get().tabHost.setCurrentTabByTag("Settings");
        AppDriver.settle();
        ListView sets = AppState.getInstance().settingsFragment.getListView();
        // Position 0 is the one set just downloaded; tapping it opens that set, and answerAll
        // below closes what the opening queues.
        sets.performItemClick(sets.getAdapter().getView(0, null, sets), 0, 0);
        AppDriver.settle();
        answerAll();
        return app;
    }

    static ActivityController<TabsFragmentActivity> launch() {
        // setup() runs the activity through create, start and resume and makes it visible, and
        // settle then lets the startup dialogs appear.
        ActivityController<TabsFragmentActivity> app = Robolectric.buildActivity(TabsFragmentActivity.class).setup();
        AppDriver.settle();
        return app;
    }

    /** Closes the activity as the system does and starts it again. */
    static ActivityController<TabsFragmentActivity> restart(ActivityController<TabsFragmentActivity> app) {
        // AppDriver.freshProcess is not called here, unlike stopProcess, so static app state
        // survives into the new activity.
        app.pause().stop().destroy();
        AppDriver.settle();
        return launch();
    }

    /** The chooser the app started last, unwrapped to the e-mail it carries. */
    static Intent email(TabsFragmentActivity activity) {
        // getNextStartedActivity removes the intent it returns, so successive calls walk through
        // the started activities; with none left it returns null and getAction throws.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual e-mail intent in EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void j16AppMessagesQueueOneAtATimeWithOkIgnoreAndEmail() throws Exception {
        File state = new File(RuntimeEnvironment.getApplication().getFilesDir(), "state.plist");
        // The file parses as a plist but its root is a lone real number, which the app reports at
        // startup as "State is corrupted".
        Files.write(state.toPath(), "<plist><real>1</real></plist>".getBytes());
        ActivityController<TabsFragmentActivity> app = launch();
        TabsFragmentActivity activity = app.get();
        AppDriver.click("I Accept");
        // The index's message waits behind the error about the corrupt state.
        assertTrue(showing("State is corrupted"));
        assertFalse(showing("Welcome to the Lakes Region"));

        Dialog error = AppDriver.showing().get(0);
        // The error dialog's only checkbox is ticked before E-Mail; the mail that follows is
        // checked for the error text and a zip attachment.
        AppDriver.find(error.getWindow().getDecorView(), CheckBox.class).setChecked(true);
        AppDriver.click("E-Mail");
        Intent mail = email(activity);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("State is corrupted"));
        Uri archive = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is served through the app's FileProvider authority, not as a file path.
        assertEquals("com.draritia.PPPLakesRegionEMSGuidelines.fileprovider", archive.getAuthority());
        List<String> entries = new ArrayList<>();
        // The provider's cache-path: content://<authority>/cache/<name> is <cache dir>/<name>.
        assertEquals("cache", archive.getPathSegments().get(0));
        // Maps the content URI back to the zip in the cache directory, relying on the provider's
        // cache-path mapping noted above.
        File shared = new File(activity.getCacheDir(), archive.getLastPathSegment());
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(shared.toPath()))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) entries.add(e.getName());
        }
        // The entry list is the failure message, so a missing file shows what the archive held.
        assertTrue(entries.toString(), entries.contains("state.plist") && entries.contains("exclusionsList.txt"));

        // Closing the error through E-Mail lets the queued index message show next.
        assertTrue(showing("Welcome to the Lakes Region"));
        AppDriver.click("Ignore");
        assertFalse(showing("Welcome to the Lakes Region"));

        // Ignored for good: not shown after a restart, until Help, "Read App Messages".
        activity = restart(app).get();
        assertFalse(showing("Welcome to the Lakes Region"));
        activity.tabHost.setCurrentTabByTag("Settings");
        // The help button is looked up on the Settings tab, so that tab is selected first.
        menu(activity, R.id.helpButton, "Read App Messages");
        assertTrue(showing("Welcome to the Lakes Region"));
        AppDriver.click("OK");
        assertFalse(showing("Welcome to the Lakes Region"));
    }

    @Test
    public void j16AStartWithSavedStateShowsTheSetsAlertAndEachAppMessageOnce() {
        ActivityController<TabsFragmentActivity> app = launchWithRegionSet();
        // Dialogs shown before the restart are counted so that only the ones the restart brings up
        // are inspected below.
        int before = ShadowDialog.getShownDialogs().size();
        restart(app);
        answerAll();
        List<String> shown = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs().subList(before, ShadowDialog.getShownDialogs().size()))
            if (d instanceof AlertDialog) shown.add(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
        // Exactly one of each, so a message queued twice at start (from the saved sets and again
        // from the index) fails the test.
        assertEquals(shown.toString(), 1, shown.stream().filter(m -> m.startsWith("Welcome to the Lakes Region")).count());
        assertEquals(shown.toString(), 1, shown.stream().filter(m -> m.startsWith("Welcome: tap a protocol")).count());
    }

    @Test
    public void j17EmailMenuReportsOutdatedProtocolAndSendsItsEmails() {
        TabsFragmentActivity activity = launchWithRegionSet().get();
        menu(activity, R.id.emailButton, "Report Outdated Protocol");
        // The report asks for confirmation before the mail is started.
        AppDriver.click("Yes");
        Intent mail = email(activity);
        assertEquals("Update Request: Lakes Region EMS Guidelines", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("support@medref.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        menu(activity, R.id.emailButton, "Share This App");
        mail = email(activity);
        assertEquals("EMS Guidelines app", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Only the bug report carries debug information; the share mail must not.
        assertFalse(mail.getStringExtra(Intent.EXTRA_TEXT).contains("debug information"));
        menu(activity, R.id.emailButton, "Ask a Question");
        assertEquals("A question regarding EMS Guidelines", email(activity).getStringExtra(Intent.EXTRA_SUBJECT));
        menu(activity, R.id.emailButton, "Report a Bug");
        mail = email(activity);
        assertEquals("EMS Guidelines bug report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The bug report body names the active set with its id, 101.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Active Protocol: Lakes Region EMS Guidelines (101)"));

        // An update the user declined comes before everything else: its note was shown, so nothing more.
        stubs.StubServers.publishUpdates(true);
        activity.findViewById(R.id.updateButton).performClick();
        AppDriver.settle();
        // Declining the update shows a note about it; the note is read and closed here.
        AppDriver.click("No");
        answerAll();
        // Moving the last check six minutes back makes the index stale, yet the declined update
        // still wins and no message at all shows.
        AppState.getInstance().lastCheck.add(Calendar.MINUTE, -6);
        menu(activity, R.id.emailButton, "Report Outdated Protocol");
        assertTrue(messages().toString(), messages().isEmpty());

        // Once it is downloaded: a stale index asks for a refresh first, then the update information shows.
        activity.findViewById(R.id.updateButton).performClick();
        AppDriver.settle();
        AppDriver.click("Yes");
        answerAll();
        // After the update is downloaded, the same six-minute-old check makes the report ask for a
        // refresh first.
        AppState.getInstance().lastCheck.add(Calendar.MINUTE, -6);
        menu(activity, R.id.emailButton, "Report Outdated Protocol");
        assertEquals("[Please check for updates first. An update may already be available.]", messages().toString());
        AppDriver.click("OK");
        // With the last check set to now, the index counts as fresh, and the update's information
        // is shown instead.
        AppState.getInstance().lastCheck = Calendar.getInstance();
        menu(activity, R.id.emailButton, "Report Outdated Protocol");
        assertTrue(messages().toString(), showing("Update information for Lakes Region EMS Guidelines:\n\nChest Pain: nitroglycerin"));
    }

    /** A debug build: its originalDebugMode resource is debugModeDebug (the app's build has debugModeNone). */
    @Implements(Resources.class)
    public static class DebugBuild extends ShadowResources {
        /**
         * The Resources instance this shadow stands in for, used to reach the real framework
         * methods.
         */
        @RealObject private Resources real;

        @Implementation
        protected int getInteger(int id) {
            // Only originalDebugMode is redirected to debugModeDebug; every other id passes
            // through unchanged. The reflector call runs the real getInteger directly, so the
            // shadow does not call itself.
            return reflector(Direct.class, real).getInteger(id == R.integer.originalDebugMode ? R.integer.debugModeDebug : id);
        }

        @ForType(Resources.class)
        interface Direct {
            @org.robolectric.util.reflector.Direct int getInteger(int id);
        }
    }

    static List<String> entries() {
        // Reads the newest dialog's list as strings, in adapter order.
        ListView list = ((AlertDialog) AppDriver.showing().get(0)).getListView();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) entries.add(String.valueOf(list.getAdapter().getItem(i)));
        return entries;
    }

    @Test
    @Config(shadows = DebugBuild.class)
    public void j18HelpMenuOpensPagesAndChangesDebugSettings() {
        ActivityController<TabsFragmentActivity> app = launch();
        TabsFragmentActivity activity = app.get();
        // The live server URL is captured before any switch, to check later that "Use Live Server"
        // restores it.
        String live = AppState.getInstance().serverUrl;
        AppDriver.click("I Accept");
        answerAll();
        activity.tabHost.setCurrentTabByTag("Settings");
        answerAll();
        activity.findViewById(R.id.helpButton).performClick();
        AppDriver.settle();
        // In debug mode the menu holds "Sign in...", the five user entries and ten debug and beta
        // entries; the check at the end shows that the user entries alone remain.
        assertEquals("[Sign in..., Read App Messages, Visit Website, Terms of Service (Website), Copyright Notices (Website), "
                + "Downloading Updates, DEBUG: Force update, DEBUG: Toggle Gridlines, DEBUG: SetDPI, DEBUG: Set DebugMode to Debug, "
                + "BETA: Set DebugMode to Beta, BETA: Set DebugMode to None, DEBUG: Use Live Server, DEBUG: Use Dev Server, "
                + "DEBUG: Use Blue/Green Server, DEBUG: Use Localhost Server]", entries().toString());
        // Closes the menu without choosing, so the loop below opens it afresh for each page.
        AppDriver.showing().get(0).dismiss();
        // Each pair is a menu entry and the address its VIEW intent must carry.
        String[][] pages = {{"Visit Website", "https://www.medref.example"}, {"Terms of Service (Website)", "https://www.medref.example/terms"},
                {"Copyright Notices (Website)", "https://www.medref.example/copyright"}};
        for (String[] page : pages) {
            menu(activity, R.id.helpButton, page[0]);
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(page[1], view.getDataString());
        }
        menu(activity, R.id.helpButton, "Downloading Updates");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Tap the Update button"));

        menu(activity, R.id.helpButton, "DEBUG: SetDPI");
        // The SetDPI dialog's text field takes the new density, and "Set" stores 300 in
        // AppState.densityDpi.
        AppDriver.find(AppDriver.showing().get(0).getWindow().getDecorView(), EditText.class).setText("300");
        AppDriver.click("Set");
        assertEquals(300, AppState.getInstance().densityDpi);
        menu(activity, R.id.helpButton, "DEBUG: Toggle Gridlines");
        // One toggle from a fresh process turns gridlines on.
        assertTrue(AppState.getInstance().showGridlines);

        // The server choice is saved; after a restart the lists are yellow, the dev server's colour.
        menu(activity, R.id.helpButton, "DEBUG: Use Dev Server");
        activity = restart(app).get();
        answerAll();
        // After the restart the chapter list takes the saved server's colour; the cast throws if
        // the background is not a plain colour.
        Drawable background = AppState.getInstance().chapterFragment.getListView().getBackground();
        assertEquals(activity.getColor(R.color.yellow), ((ColorDrawable) background).getColor());

        activity.tabHost.setCurrentTabByTag("Settings");
        answerAll();
        menu(activity, R.id.helpButton, "DEBUG: Use Live Server");
        assertEquals(live, AppState.getInstance().serverUrl);
        menu(activity, R.id.helpButton, "BETA: Set DebugMode to None");
        // After setting DebugMode to None, the help menu below loses "Sign in..." and all debug
        // and beta entries.
        assertEquals("DebugMode set to None.", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.helpButton).performClick();
        AppDriver.settle();
        assertEquals("[Read App Messages, Visit Website, Terms of Service (Website), Copyright Notices (Website), Downloading Updates]",
                entries().toString());
    }

    /** The row texts of a chapter list, top first. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.listItemTextView)).getText().toString());
        return rows;
    }

    static void tap(ListView list, int position) {
        // The position doubles as the row id, and settle lets the tap's work finish.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppDriver.settle();
    }

    @Test
    public void j19ContactsTabListsTheSetsContactsAndOpensThem() {
        TabsFragmentActivity activity = launchWithRegionSet().get();
        activity.tabHost.setCurrentTabByTag("Contacts");
        AppDriver.settle();
        ListView contacts = AppState.getInstance().contactsFragment.getListView();
        // The set lists two contacts, and position 1 is "Receiving Hospitals".
        assertEquals("[Medical Control, Receiving Hospitals]", rows(contacts).toString());
        tap(contacts, 1);
        // The contact opens as a ProtocolFragment tagged "Contacts1", carrying protocol id 21 in
        // its arguments.
        Fragment opened = activity.getSupportFragmentManager().findFragmentByTag("Contacts1");
        assertTrue(opened instanceof ProtocolFragment && opened.isVisible());
        assertEquals(21, opened.getArguments().getInt("protocol"));
    }

    /** Ends the whole app process: nothing the app held in memory (the account, queued messages) is kept. */
    static void stopProcess(ActivityController<TabsFragmentActivity> app) throws Exception {
        app.pause().stop().destroy();
        AppDriver.settle();
        // Files on disk stay, so the next launch must rebuild everything from them.
        AppDriver.freshProcess();
    }

    @SuppressWarnings("unchecked")
    static java.util.Set<Integer> pendingDownloadLogs() throws Exception {
        // Reads the private _pendingDownloadLogPosts set of the UserAccount singleton by
        // reflection; the cast is unchecked.
        Field pending = UserAccount.class.getDeclaredField("_pendingDownloadLogPosts");
        pending.setAccessible(true);
        return (java.util.Set<Integer>) pending.get(UserAccount.getInstance());
    }

    @Test
    public void j20KeptFilesSurviveARestartAndAnOldStateIsMigrated() throws Exception {
        ActivityController<TabsFragmentActivity> app = launchWithRegionSet();
        File files = app.get().getFilesDir();
        File extracted = new File(files, "sets/1001/extracted_text.dat");
        // Waits up to 30 seconds of real time, settling each round, for the set's text extraction
        // to write its file.
        for (long end = System.currentTimeMillis() + 30000; !extracted.isFile() && System.currentTimeMillis() < end; ) AppDriver.settle();
        // Its modification time shows later whether the restart reuses the file or writes it
        // again.
        long extractedAt = extracted.lastModified();
        // Unlock the restricted protocol (kept in custom.dat); the download left a pending log (account.dat).
        app.get().tabHost.setCurrentTabByTag("Protocols");
        AppDriver.settle();
        // Position 3 is "Controlled Substances", the fourth row of the set's main group, and it
        // asks for a password.
        tap(AppState.getInstance().chapterFragment.getListView(), 3);
        AppDriver.find(AppDriver.showing().get(0).getWindow().getDecorView(), EditText.class).setText("lakes");
        AppDriver.click("OK");

        stopProcess(app);
        app = launch();
        answerAll();
        TextView header = AppState.getInstance().chapterFragment.getView().findViewById(R.id.chapterHeader);
        assertEquals("Lakes Region EMS Guidelines", header.getText().toString());
        // The download log of set 1001 is still pending after the process ends, so it was read
        // back from disk.
        assertTrue(pendingDownloadLogs().contains(1001));
        // Entry 12 has its extracted text loaded again from the kept file, which the unchanged
        // time below shows was not rewritten.
        assertTrue(Util.getActiveProtocol().fileIndex.entries.get(12).extractedText.contains("nitroglycerin"));
        assertEquals(extractedAt, extracted.lastModified());
        // The unlock was kept, so the protocol opens without the password.
        openRestricted(app.get());

        // An old-format state: "appVersion" instead of "appVersionCode", the password hash in the state, no custom.dat.
        stopProcess(app);
        File state = new File(files, "state.plist");
        // The regex allows whitespace between the key and its integer, and the replacement writes
        // the old key together with a restrictedMD5 entry.
        String old = new String(Files.readAllBytes(state.toPath()), "UTF-8").replaceFirst("<key>appVersionCode</key>\\s*<integer>\\d+</integer>",
                "<key>appVersion</key><integer>10600</integer><key>restrictedMD5</key><string>0248294805144aa6fcb711c4e9908fe1</string>");
        Files.write(state.toPath(), old.getBytes("UTF-8"));
        // The assert also proves the first run wrote this file.
        assertTrue(new File(files, "custom/000101/custom.dat").delete());
        app = launch();
        // Migrated from code 20: the terms are asked again, the account data is dropped, the hash moves to custom.dat.
        assertTrue(showing("Effective 2024-01-01"));
        assertTrue(pendingDownloadLogs().isEmpty());
        // Whitespace is stripped so the check does not depend on how the plist is indented.
        String migrated = new String(Files.readAllBytes(state.toPath()), "UTF-8").replaceAll("\\s", "");
        // The state is saved again with appVersionCode 1, and the old key is gone.
        assertTrue(migrated.contains("<key>appVersionCode</key><integer>1</integer>") && !migrated.contains("<key>appVersion</key>"));
        AppDriver.click("I Accept");
        answerAll();
        // The password hash moved from the state into custom.dat, so the protocol still opens
        // without a prompt.
        openRestricted(app.get());
    }

    /** Taps Controlled Substances on the Protocols tab: it opens with no password asked. */
    static void openRestricted(TabsFragmentActivity activity) {
        activity.tabHost.setCurrentTabByTag("Protocols");
        AppDriver.settle();
        tap(AppState.getInstance().chapterFragment.getListView(), 3);
        // An empty dialog list means no password prompt was shown.
        assertTrue(AppDriver.showing().isEmpty());
        // The protocol opens as a ProtocolFragment tagged "Protocols1".
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Protocols1") instanceof ProtocolFragment);
    }
}
