package com.draritia.pppbase;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import stubs.AndroidKeyStoreProvider;
import stubs.StubServers;

/** Drives the app as a user does: starts it with the stand-ins running, waits for its work, answers dialogs. */
class AppDriver {
    /** Class rule: the device keystore and the stand-in servers for one test class. */
    static ExternalResource standIns() {
        // before() installs the keystore provider before the servers start. after() also sets
        // publishUpdates back to false for the next class.
        return new ExternalResource() {
            @Override protected void before() throws Exception {
                AndroidKeyStoreProvider.install();
                StubServers.start();
            }
            @Override protected void after() {
                StubServers.stop();
                StubServers.publishUpdates(false);
            }
        };
    }

    /** Runs the main looper until it has stayed idle for a while (background tasks included), at most 60 s. */
    static void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // quiet counts idle rounds in a row, and 10 are needed. Each round advances 100 ms of
        // looper time and sleeps 50 ms of real time.
        int quiet = 0;
        long end = System.currentTimeMillis() + 60000;
        try {
            // When 60 s pass this returns without failing. waitFor is what fails on a timeout.
            while (quiet < 10 && System.currentTimeMillis() < end) {
                // Quiet only while no AsyncTask (downloads, parsing) is running either.
                ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
                // Idleness is sampled before the looper runs, so work posted during a round makes
                // the next round non-idle and resets the count.
                boolean idle = main.isIdle() && tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty();
                main.idleFor(Duration.ofMillis(100));
                // The real sleep gives background threads time to post their results.
                Thread.sleep(50);
                quiet = idle ? quiet + 1 : 0;
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The dialogs now showing, the newest first. */
    static List<Dialog> showing() {
        List<Dialog> dialogs = new ArrayList<>();
        // This lists every dialog shown so far in show order. Keeping the ones still showing and
        // reversing the list puts the newest first.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing()) dialogs.add(d);
        Collections.reverse(dialogs);
        return dialogs;
    }

    /** Clicks the button with this text on the newest showing alert dialog that has one. */
    static void click(String buttonText) {
        for (Dialog d : showing()) {
            if (!(d instanceof AlertDialog)) continue;
            // Only the newest dialog with a matching button is used. Text matches ignore case.
            for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                Button b = ((AlertDialog) d).getButton(which);
                if (b != null && b.getText().toString().equalsIgnoreCase(buttonText)) {
                    b.performClick();
                    // Settling after the click lets any follow-up dialog appear before the next
                    // step.
                    settle();
                    return;
                }
            }
        }
        fail("no dialog button " + buttonText);
    }

    /** The first view of this type in the tree under view (depth first), or null. */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** The message of the newest showing alert dialog, or null. */
    static String message() {
        for (Dialog d : showing())
            if (d instanceof AlertDialog) return String.valueOf(shadowOf((AlertDialog) d).getMessage());
        return null;
    }

    /** Title and message of every alert dialog showing, newest first, one a line. */
    static String dialogs() {
        StringBuilder shown = new StringBuilder();
        for (Dialog d : showing())
            if (d instanceof AlertDialog)
                shown.append(shadowOf((AlertDialog) d).getTitle()).append(": ").append(shadowOf((AlertDialog) d).getMessage()).append("\n");
        return shown.toString();
    }

    /**
     * Answers every dialog left, newest first, with Later, I Accept, Cancel or OK (so queued messages come and go);
     * returns what they showed, as dialogs() does.
     */
    static String answerAll() {
        StringBuilder answered = new StringBuilder();
        // At most 20 rounds, so a dialog that keeps coming back cannot loop forever.
        for (int i = 0; i < 20 && !showing().isEmpty(); i++) {
            Dialog d = showing().get(0);
            if (d instanceof AlertDialog)
                answered.append(shadowOf((AlertDialog) d).getTitle()).append(": ").append(shadowOf((AlertDialog) d).getMessage()).append("\n");
            Button button = null;
            // Later is tried before I Accept, Cancel and OK, and negative before positive. Matches
            // are exact and case-sensitive, unlike click(). A dialog with none of these is
            // dismissed.
            for (String text : new String[] {"Later", "I Accept", "Cancel", "OK"})
                for (int which : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE})
                    if (button == null && d instanceof AlertDialog && ((AlertDialog) d).getButton(which) != null
                            && ((AlertDialog) d).getButton(which).getText().toString().equals(text))
                        button = ((AlertDialog) d).getButton(which);
            if (button != null) button.performClick(); else d.dismiss();
            settle();
        }
        return answered.toString();
    }

    /**
     * Host setting: Robolectric keeps the app's static fields from test to test, a device starts each process empty.
     * Clears what a test's process leaves there: its dialogs, its queued messages, the terms listeners, the account.
     */
    static void freshProcess() {
        // Fields are set by name through reflection, so renaming one in Util or UserAccount makes
        // this throw.
        for (String name : new String[] {"pendingMessage", "currentDialog", "fatalErrorHandler", "acceptListeners", "declineListeners"})
            ReflectionHelpers.setStaticField(Util.class, name, null);
        // The queue gets an empty list, not null.
        ReflectionHelpers.setStaticField(Util.class, "messageQueue", new ArrayList<>());
        // This drops the UserAccount singleton so no account state stays in memory from the
        // previous test.
        ReflectionHelpers.setStaticField(UserAccount.class, "instance", null);
    }

    /** Starts the app as a new process does and waits for its start-up work. */
    static TabsFragmentActivity start() {
        freshProcess();
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(TabsFragmentActivity.class).setup();
        settle();
        return controller.get();
    }

    /**
     * Only the last started controller is kept, and stop() and recreate() act on it.
     */
    private static ActivityController<TabsFragmentActivity> controller;

    /** Closes the app started last (pause, stop, destroy); its dialogs go with it. */
    static void stop() {
        controller.pause().stop().destroy();
        // Dialogs are dismissed explicitly so the next start's showing() sees none of them.
        for (Dialog d : showing()) d.dismiss();
    }

    /** Recreates the app's screen with its saved state, as a rotation does. */
    static TabsFragmentActivity recreate() {
        controller.recreate();
        settle();
        return controller.get();
    }

    static TabsFragmentActivity restart() {
        // Because start() clears the process statics, a restart also loses the in-memory account.
        stop();
        return start();
    }

    /** Starts the app and adds the region set as a first-time user does: terms, the add offer, size warning. */
    static TabsFragmentActivity startWithRegionSet() {
        TabsFragmentActivity activity = start();
        click("I Accept");
        click("Yes");
        click("I Accept");
        click("Download");
        // This puts off whatever the download leaves open, such as the receipt form, with Later.
        answerAll();
        return activity;
    }
}
