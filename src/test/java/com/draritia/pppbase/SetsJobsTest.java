package com.draritia.pppbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.draritia.PPPLakesRegionEMSGuidelines.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;

import stubs.StubServers;

/** J1-J6: start, terms, add, update, open and delete a protocol set, from the launcher as a user does. */
@RunWith(RobolectricTestRunner.class)
public class SetsJobsTest {
    @ClassRule public static final ExternalResource STAND_INS = AppDriver.standIns();

    private static SettingsFragment settings() {
        // AppState holds the current SettingsFragment, so it is looked up afresh after each
        // restart.
        return AppState.getInstance().settingsFragment;
    }

    private static void tap(int buttonId) {
        // Clicks a button of the Settings fragment's own view.
        settings().getView().findViewById(buttonId).performClick();
        AppDriver.settle();
    }

    /** Taps a row of a list (the Settings list, a dialog's menu). */
    private static void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppDriver.settle();
    }

    /** Header, footer and row titles of the Protocols tab. */
    private static String protocolsTab(TabsFragmentActivity activity) {
        activity.tabHost.setCurrentTabByTag("Protocols");
        AppDriver.settle();
        ChapterFragment chapters = AppState.getInstance().chapterFragment;
        StringBuilder shown = new StringBuilder(activity.tabHost.getCurrentTabTag());
        for (int id : new int[] {R.id.chapterHeader, R.id.chapterFooter})
            shown.append(" | ").append(((TextView) chapters.getView().findViewById(id)).getText());
        ListAdapter rows = chapters.getListAdapter();
        for (int i = 0; i < rows.getCount(); i++)
            shown.append(" | ").append(chapters.protocolSet.fileIndex.entries.containsKey((Integer) rows.getItem(i))
                    ? chapters.protocolSet.fileIndex.entries.get((Integer) rows.getItem(i)).title
                    : chapters.protocolSet.fileIndex.groups.get((Integer) rows.getItem(i)).title);
        return shown.toString();
    }

    private static String[] settingsRows() {
        ListAdapter rows = settings().getListAdapter();
        String[] shown = new String[rows.getCount()];
        for (int i = 0; i < shown.length; i++)
            shown[i] = ((ProtocolSet) rows.getItem(i)).display;
        return shown;
    }

    /** Idles the main looper without moving its clock until a terms dialog shows; returns its accept button. */
    private static Button termsAcceptButton() throws InterruptedException {
        // Up to 600 rounds with 50 ms sleeps, about 30 seconds of real time. idle() runs only
        // tasks already due, so the looper clock stays put and the three-second delay on the
        // accept button does not pass.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Dialog d : AppDriver.showing())
                if (d instanceof AlertDialog && "Terms of Service".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
                    return ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE);
            Thread.sleep(50);
        }
        throw new AssertionError("no terms dialog");
    }

    @Test
    public void startReopensTheSavedSetAndResetsACorruptState() throws Exception {
        TabsFragmentActivity activity = AppDriver.startWithRegionSet();
        // The restart reopens the saved set, 101, on its main group.
        activity = AppDriver.restart();
        assertEquals(101, Util.getActiveProtocol().protocolId);
        assertTrue(protocolsTab(activity).startsWith("Protocols | Lakes Region EMS Guidelines | Version 3.1.0"));

        // A saved choice that is no longer in the list keeps the state: the fixed set opens.
        AppDriver.stop();
        File state = new File(activity.getFilesDir(), "state.plist");
        Files.write(state.toPath(), new String(Files.readAllBytes(state.toPath()), "UTF-8")
                .replaceFirst("<key>chosen</key>\\s*<integer>\\d+</integer>", "<key>chosen</key><integer>555</integer>").getBytes("UTF-8"));
        activity = AppDriver.start();
        assertFalse(AppDriver.dialogs().contains("State is corrupted"));
        assertEquals(101, Util.getActiveProtocol().protocolId);

        AppDriver.stop();
        // A truncated plist cannot be parsed; the app resets its data and writes a state file that
        // parses again.
        Files.write(new File(activity.getFilesDir(), "state.plist").toPath(), "<plist><dict><key>chosen".getBytes());
        activity = AppDriver.start();
        assertTrue(AppDriver.dialogs().contains("State is corrupted. Resetting app data."));
        assertNull(Util.getActiveProtocol());
        assertArrayEquals(new String[0], settingsRows());
        assertTrue(new PropertyListHandler(null).parse(new File(activity.getFilesDir(), "state.plist")));
    }

    @Test
    public void termsWaitThreeSecondsTheFirstTimeAndTheAcceptanceIsKept() throws Exception {
        AppDriver.freshProcess();
        // Built directly rather than through AppDriver.start, so the terms dialog can be checked
        // before anything is clicked.
        ActivityController<TabsFragmentActivity> first = Robolectric.buildActivity(TabsFragmentActivity.class).setup();
        Button accept = termsAcceptButton();
        assertTrue(AppDriver.message().startsWith("Effective 2024-01-01\n\nThese protocols are provided"));
        // The accept button stays disabled until three seconds of looper time pass.
        assertFalse(accept.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(accept.isEnabled());
        AppDriver.click("I Accept");
        assertEquals("2024-01-01", AppState.getInstance().acceptedTosVersion);
        first.pause().stop().destroy();
        // Dismisses what the destroyed activity left showing so that AppDriver.start begins clean.
        for (Dialog d : AppDriver.showing()) d.dismiss();

        AppDriver.start();
        assertEquals("2024-01-01", AppState.getInstance().acceptedTosVersion);
        // The kept acceptance skips the app's terms, and the add prompt shows first.
        assertTrue(AppDriver.dialogs().contains("Add Protocol: The protocols for this app have not been downloaded yet."));
        AppDriver.click("Yes");
        // The set's own terms show next, with the accept button enabled at once on this second
        // showing.
        assertTrue(termsAcceptButton().isEnabled());
        assertEquals("Cancel", ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        AppDriver.click("Cancel");
        // Cancelling the set's terms adds no set.
        assertArrayEquals(new String[0], settingsRows());
    }

    @Test
    public void addButtonDownloadsTheRegionSetAndAddProtocolActivityListsTheOthers() {
        TabsFragmentActivity activity = AppDriver.start();
        AppDriver.click("I Accept");
        // Declines the add prompt so that the add button is used instead.
        AppDriver.click("No");
        tap(R.id.addButton);
        AppDriver.click("I Accept");
        assertTrue(AppDriver.dialogs().contains("Large Download: This download is"));
        AppDriver.click("Download");
        AppDriver.answerAll();
        File set = new File(activity.getFilesDir(), "sets/1001");
        // The set directory holds nine files that are PDFs or toc.xml, and the temporary download
        // directory is removed.
        assertEquals(9, set.list((dir, name) -> name.endsWith(".pdf") || name.equals("toc.xml")).length);
        assertFalse(new File(activity.getFilesDir(), "tmp/1001").exists());
        assertArrayEquals(new String[] {"Lakes Region EMS Guidelines"}, settingsRows());
        assertEquals(101, Util.getActiveProtocol().protocolId);
        // With the set downloaded, the add button is hidden.
        assertEquals(View.GONE, settings().getView().findViewById(R.id.addButton).getVisibility());

        // The add screen as its own activity: the sets not yet downloaded, by category.
        settings().deleteItemAt(0);
        // The rotation observers are counted before the add screen opens, to show that closing the
        // screen removes its own observer.
        int observers = shadowOf(activity.getContentResolver()).getContentObservers(
                Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION)).size();
        ActivityController<AddProtocolActivity> addScreen = Robolectric.buildActivity(AddProtocolActivity.class).setup();
        AddProtocolActivity add = addScreen.get();
        IndexListAdapter offered = (IndexListAdapter) add.getListAdapter();
        // Two categories; the region set is first, and the other set starts section 1.
        assertEquals(2, offered.getSections().length);
        assertEquals("Lakes Region EMS Guidelines", offered.getItem(0).display);
        assertEquals("North Shore Fire Rescue", offered.getItem(offered.getPositionForSection(1)).display);
        tapRow(add.getListView(), 0);
        AppDriver.click("I Accept");
        AppDriver.click("Download");
        AppDriver.answerAll();
        assertTrue(new File(set, "toc.xml").isFile());
        assertTrue(Util.getProtocolSetById(101).downloaded);
        // After the download only one set is left to offer.
        assertEquals(1, add.getListAdapter().getCount());
        addScreen.pause().stop().destroy();
        assertEquals(observers, shadowOf(activity.getContentResolver()).getContentObservers(
                Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION)).size());   // its rotation observer goes too
    }

    @Test
    public void updateOffersTheNewerSetAndCopiesUnchangedFiles() throws Exception {
        TabsFragmentActivity activity = AppDriver.startWithRegionSet();
        StubServers.publishUpdates(true);
        // A mark on an unchanged file shows whether the update copies it or fetches it again.
        File airway = new File(activity.getFilesDir(), "sets/1001/airway.pdf");
        // One byte appended to airway.pdf marks it; the update keeps that length only if it copies
        // the old file.
        Files.write(airway.toPath(), new byte[] {'%'}, StandardOpenOption.APPEND);
        long marked = airway.length();
        try {
            tap(R.id.updateButton);
            assertTrue(AppDriver.dialogs().contains("An update is available for Lakes Region EMS Guidelines. Do you want to download it now?"));
            // "No to All" declines every offered update without another prompt.
            AppDriver.click("No to All");
            AppDriver.answerAll();
            assertFalse(AppDriver.dialogs().contains("Do you want"));
            // The set's row now offers the update directly, and the footer marks it.
            tapRow(settings().getListView(), 0);
            assertTrue(AppDriver.dialogs().contains("An update is available for Lakes Region EMS Guidelines. Do you want to download it now?"));
            assertTrue(protocolsTab(activity).startsWith("Protocols | Lakes Region EMS Guidelines | Version 3.1.0 [Update available]"));
            AppDriver.click("Yes");
            AppDriver.answerAll();
        } finally {
            // The stub is reset even if an assert fails, so later tests see no update.
            StubServers.publishUpdates(false);
        }
        assertEquals(1002, Util.getActiveProtocol().pk);
        assertFalse(new File(activity.getFilesDir(), "sets/1001").exists());
        // airway.pdf kept the marked length, so it was copied; chest_pain.pdf, which changed,
        // matches the stub's file.
        assertEquals(marked, new File(activity.getFilesDir(), "sets/1002/airway.pdf").length());
        assertEquals(new File("stubs/content/updates/region/files/chest_pain.pdf").length(),
                new File(activity.getFilesDir(), "sets/1002/chest_pain.pdf").length());
        assertTrue(protocolsTab(activity).startsWith("Protocols | Lakes Region EMS Guidelines | Version 3.2.0 [Updated 2024-09-01]"));
    }

    @Test
    public void tappingADownloadedSetOpensItOnItsMainGroup() {
        TabsFragmentActivity activity = AppDriver.startWithRegionSet();
        ProtocolSet before = Util.getActiveProtocol();
        FileIndex loaded = before.fileIndex;
        tapRow(settings().getListView(), 0);
        AppDriver.answerAll();
        // The same ProtocolSet stays active, but a new FileIndex was loaded for it.
        assertSame(before, Util.getActiveProtocol());
        assertNotSame(loaded, before.fileIndex);
        assertEquals("Protocols | Lakes Region EMS Guidelines | Version 3.1.0 [Updated 2024-05-01]"
                + " | General Patient Care | Airway Management | Cardiac | Controlled Substances", protocolsTab(activity));
    }

    @Test
    public void deleteFromTheContextMenuAndFromHelp() {
        TabsFragmentActivity activity = AppDriver.startWithRegionSet();
        File set = new File(activity.getFilesDir(), "sets/1001");
        ListView list = settings().getListView();
        // Opens the context menu of the first row; its first entry deletes the set.
        assertTrue(list.showContextMenuForChild(list.getChildAt(0)));
        AppDriver.settle();
        tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 0);
        assertFalse(set.exists());
        assertArrayEquals(new String[0], settingsRows());
        assertNull(Util.getActiveProtocol());
        // With no set left, the app stays on Settings, shows the add button and hides the update
        // button.
        assertEquals("Settings", activity.tabHost.getCurrentTabTag());
        assertEquals(View.VISIBLE, settings().getView().findViewById(R.id.addButton).getVisibility());
        assertEquals(View.GONE, settings().getView().findViewById(R.id.updateButton).getVisibility());

        tap(R.id.addButton);
        AppDriver.click("I Accept");
        AppDriver.click("Download");
        AppDriver.answerAll();
        assertTrue(set.exists());
        tap(R.id.helpButton);
        ListView help = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < help.getCount(); i++)
            if ("Delete Protocol".equals(help.getAdapter().getItem(i))) tapRow(help, i);
        AppDriver.click("Confirm");
        assertFalse(set.exists());
        assertArrayEquals(new String[0], settingsRows());
        assertNull(Util.getActiveProtocol());
        assertEquals(View.VISIBLE, settings().getView().findViewById(R.id.addButton).getVisibility());
    }
}
