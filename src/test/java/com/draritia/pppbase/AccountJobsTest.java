/*
 * Robolectric tests that walk the account jobs through the app's own screens: sign-in, My Account
 * and sign-out, a revoked sign-in, receipt acknowledgment, and the download log. The helpers are
 * static so that AccountRulesTest can import them. fresh resets StubServers and the app's statics
 * before each test. waitFor settles the app until a condition holds. The other helpers open the
 * account menu, pick Help options, fill in the sign-in dialog and look up dialogs. Each test then
 * checks dialog texts, button states, the stored token, the requests StubServers received and the
 * files the app wrote.
 */
package com.draritia.pppbase;

import static com.draritia.pppbase.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.draritia.PPPLakesRegionEMSGuidelines.R;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.StubServers;

/** J13-J15: sign in, my account and sign out; receipt acknowledgment; download log. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Installs the keystore provider and starts StubServers once for the class. After the last
     * test it stops them.
     */
    @ClassRule public static final ExternalResource STAND_INS = standIns();

    @Before public void freshAccount() throws Exception {
        fresh();
    }

    /** A fresh API (keys, acks) and a fresh process: the account and message queue statics outlive Robolectric's per-test app. */
    static void fresh() throws Exception {
        // Stopping and then starting StubServers drops the keys and acks issued in an earlier
        // test. A token left over from that test is therefore no longer accepted.
        StubServers.stop();
        StubServers.start();
        AppDriver.freshProcess();
    }

    /** Settles until the condition holds (background requests included), at most 30 s. */
    static void waitFor(BooleanSupplier condition) {
        // The condition is checked before each settle, so the wait ends at once if it already
        // holds. The deadline is only checked between settles, and one settle can take up to 60 s,
        // so a wait can run well past 30 s before it fails.
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); settle())
            if (System.currentTimeMillis() > end) fail("timed out");
    }

    /** Starts with the region set and the account options on; the receipt form that opening the set asks for is put off. */
    static TabsFragmentActivity startWithAccountMenu() {
        TabsFragmentActivity activity = startWithRegionSet();
        // The flag is set on the shared AppState instance. It is not reset between tests by
        // freshProcess.
        AppState.getInstance().showUserAccount = true;
        AppState.getInstance().settingsFragment.getListView().performItemClick(null, 0, 0);
        settle();
        // click fails the test when no showing dialog has a Later button, so this line also checks
        // that the receipt form appeared.
        click("Later");
        return activity;
    }

    /** Settings tab, Help, then the option with this label. */
    static void help(TabsFragmentActivity activity, String option) {
        activity.tabHost.setCurrentTabByTag("Settings");
        AppState.getInstance().settingsFragment.getView().findViewById(R.id.helpButton).performClick();
        settle();
        // showing() lists the newest dialog first, so index 0 is the help menu the button just
        // opened.
        AlertDialog menu = (AlertDialog) showing().get(0);
        // Each list item is compared with the label using equals, so the item must be a String
        // with exactly this text. The test fails when no item matches.
        for (int i = 0; i < menu.getListView().getCount(); i++)
            if (option.equals(menu.getListView().getItemAtPosition(i))) {
                shadowOf(menu).clickOnItem(i);
                settle();
                return;
            }
        fail("no help option " + option);
    }

    /** Fills the newest dialog's username and password and taps its positive button; waits for the answer. */
    static AlertDialog signIn(String user, String password) {
        AlertDialog dialog = (AlertDialog) showing().get(0);
        ((EditText) dialog.findViewById(R.id.usernameText)).setText(user);
        ((EditText) dialog.findViewById(R.id.passwordText)).setText(password);
        Button submit = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        submit.performClick();
        // The wait covers two outcomes: a successful sign-in closes the dialog, and a failed one
        // leaves it showing with the button enabled again. If the button is still enabled right
        // after the click, the wait ends immediately.
        waitFor(() -> !dialog.isShowing() || submit.isEnabled());
        return dialog;
    }

    /** Waits for a showing dialog with this view and returns it. */
    static android.app.Dialog find(int viewId) {
        waitFor(() -> showing().stream().anyMatch(d -> d.findViewById(viewId) != null));
        // The search is run again after the wait and takes the first match, which is the newest
        // dialog holding the view.
        return showing().stream().filter(d -> d.findViewById(viewId) != null).findFirst().get();
    }

    /** The receipt form (ReceiptDialog) now showing. */
    static AlertDialog receiptForm() {
        for (android.app.Dialog d : showing())
            if ("Acknowledgement of Receipt".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) return (AlertDialog) d;
        throw new AssertionError("no receipt form");
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void j13SignInMyAccountAndSignOut() {
        TabsFragmentActivity activity = startWithAccountMenu();
        help(activity, "Sign in...");
        AlertDialog login = (AlertDialog) showing().get(0);
        ((EditText) login.findViewById(R.id.usernameText)).setText("medic");
        // A username alone keeps the button disabled; SubmitButtonEnabler enables it only once
        // both fields hold text.
        assertFalse(login.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((EditText) login.findViewById(R.id.passwordText)).setText("x");
        assertTrue(login.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        signIn("medic", "wrong");
        // A wrong password leaves the dialog open with the error shown and stores no token.
        assertTrue(login.isShowing());
        assertEquals("Invalid username/password.", text(login.getWindow().getDecorView(), R.id.errorText));
        assertNull(UserAccount.getDjangoToken());
        signIn("medic", "lakes2024");
        assertFalse(login.isShowing());
        // The stored token is the username, a colon, and 40 lowercase hex digits.
        assertTrue(UserAccount.getDjangoToken().matches("medic:[0-9a-f]{40}"));

        help(activity, "My Account...");
        NavigationManager view = (NavigationManager) activity.getSupportFragmentManager().findFragmentByTag("userAccountView");
        assertEquals("Pat Rivers", text(view.accountView, R.id.nameLabel));
        assertEquals("Verified", text(view.accountView, R.id.accessStatusText));
        assertEquals("Receipt acknowledgment required", text(view.accountView, R.id.protocolStatusText));
        view.accountView.findViewById(R.id.protocolStatusButton).performClick();   // the signed-in acknowledgment, put off
        settle();
        find(R.id.ackText);
        click("Later");
        // Putting off the signed-in acknowledgment leaves it still due.
        assertTrue(UserAccount.needsAcknowledgment(Util.getActiveProtocol()));

        help(activity, "My Account...");
        // The fragment is looked up again after Help reopens it, rather than reusing the earlier
        // reference.
        view = (NavigationManager) activity.getSupportFragmentManager().findFragmentByTag("userAccountView");
        view.accountView.findViewById(R.id.signoutButton).performClick();
        settle();
        assertEquals("Are you sure you want to sign out?", message());
        click("Yes");
        assertNull(UserAccount.getDjangoToken());
        // Confirming the sign-out clears the token and removes the account fragment.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("userAccountView"));
    }

    @Test
    public void j13RevokedSignInAtStartSignsOutInTwoSteps() throws Exception {
        TabsFragmentActivity activity = startWithRegionSet();
        AppState.getInstance().showUserAccount = true;
        help(activity, "Sign in...");
        signIn("medic", "lakes2024");
        assertNotNull(UserAccount.getDjangoToken());
        StubServers.stop();   // the API forgets its keys: the stored one is no longer accepted
        StubServers.start();

        // A new activity is started without freshProcess, so the stored token survives and is
        // checked against servers that no longer know it.
        Robolectric.buildActivity(TabsFragmentActivity.class).setup();
        AlertDialog revoked = (AlertDialog) find(R.id.errorText);
        View root = revoked.getWindow().getDecorView();
        assertEquals("Your sign-in is no longer valid. Please sign in again.", text(root, R.id.errorText));
        Button signOut = revoked.getButton(AlertDialog.BUTTON_NEGATIVE);
        // The first press does not sign out. It hides the username field, relabels the button Sign
        // Out and disables it, and the token stays stored.
        signOut.performClick();
        assertEquals(View.GONE, root.findViewById(R.id.usernameText).getVisibility());
        assertEquals("Sign Out", signOut.getText().toString());
        assertFalse(signOut.isEnabled());
        assertNotNull(UserAccount.getDjangoToken());
        // Three seconds of main-looper time pass before the second press. That second press
        // removes the token and leaves the user a Guest for set 101.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        signOut.performClick();
        settle();
        assertFalse(revoked.isShowing());
        assertNull(UserAccount.getDjangoToken());
        assertEquals(UserAccount.AccessStatus.Guest, UserAccount.getAccessStatus(101));
    }

    @Test
    public void j14ReceiptAfterDownloadSubmitsAndStoresTheVersion() throws Exception {
        TabsFragmentActivity activity = start();
        // These are the steps of startWithRegionSet without its final answerAll, so the receipt
        // form stays open to be filled in.
        click("I Accept");
        click("Yes");
        click("I Accept");
        click("Download");
        AlertDialog receipt = receiptForm();
        View form = receipt.getWindow().getDecorView();
        Button submit = receipt.getButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(submit.isEnabled());
        ((EditText) form.findViewWithTag("name")).setText("Pat Rivers");
        ((EditText) form.findViewWithTag("license")).setText("pa123456");
        ((EditText) form.findViewWithTag("email")).setText("pat@lakes.example");
        assertFalse(submit.isEnabled());
        ((Spinner) form.findViewWithTag("level")).setSelection(4);
        settle();
        assertTrue(submit.isEnabled());
        submit.performClick();
        waitFor(() -> Util.getProtocolSetById(101).isAcknowledged());
        // The license typed as pa123456 is sent as PA123456. Level index 4 is sent as Paramedic,
        // and the protocol ID is the set's 101.
        assertTrue(StubServers.requests().contains("www.protocols.example/sig/capture {\"name\":\"Pat Rivers\",\"license\":\"PA123456\","
                + "\"email\":\"pat@lakes.example\",\"level\":\"Paramedic\",\"dateVersion\":\"2024-05-01\",\"protocolID\":101}"));
        assertTrue(new String(Files.readAllBytes(new File(activity.getFilesDir(), "state.plist").toPath()))
                .matches("(?s).*<key>receiptAcknowledgedDate</key>\\s*<string>2024-05-01</string>.*"));
        // Every dialog is closed before set 101 is opened again from the settings list.
        for (android.app.Dialog d : showing()) d.dismiss();
        AppState.getInstance().settingsFragment.getListView().performItemClick(null, 0, 0);
        settle();
        help(activity, "Reacknowledge Receipt");
        // In a reacknowledgment the negative button reads Cancel.
        assertEquals("Cancel", receiptForm().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void j15DownloadWhileSignedInPostsTheLogAndAcknowledgesSignedIn() {
        TabsFragmentActivity activity = start();
        click("I Accept");
        // Declining the add offer at first start leaves time to sign in before the set is
        // downloaded.
        click("No");
        AppState.getInstance().showUserAccount = true;
        help(activity, "Sign in...");
        signIn("medic", "lakes2024");
        AppState.getInstance().settingsFragment.getView().findViewById(R.id.addButton).performClick();
        settle();
        click("I Accept");
        click("Download");
        AlertDialog ack = (AlertDialog) find(R.id.ackText);
        ProtocolSet set = Util.getProtocolSetById(101);
        waitFor(() -> !UserAccount.needsDownloadLog(set));   // posted and answered 201
        // The log names the set by its pk, 1001, and filters it by the set ID, 101.
        assertTrue(StubServers.requests().contains("api.vendor.example/api/v1/set_download_log/ {\"set\":\"1001\",\"delayed_log\":\"false\",\"set_meta_filter\":101}"));

        // J14 signed in: the acknowledgment asks for the password again, signs in and posts the log
        View root = ack.getWindow().getDecorView();
        assertEquals(set.fileIndex.acknowledgmentText, text(root, R.id.ackText));
        // The acknowledgment dialog comes prefilled with the signed-in username.
        assertEquals("medic", text(root, R.id.usernameText));
        assertTrue(UserAccount.needsAcknowledgment(set));
        signIn("medic", "lakes2024");
        waitFor(() -> !UserAccount.needsAcknowledgment(set));
        // The acknowledgment log names the set by its acknowledgment set ID, 5001.
        assertTrue(StubServers.requests().contains("api.vendor.example/api/v1/set_acknowledgment_log/ {\"set\":\"5001\"}"));
        settle();
        receiptForm();   // then the add flow ends on the main thread as a signed-out one does
    }
}
