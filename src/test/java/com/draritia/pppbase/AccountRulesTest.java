/*
 * Tests the rules behind the account jobs by calling UserAccount directly. login changes serverUrl
 * to get each kind of answer: a 400, a 405, and a 200 without a key. Other tests load permissions
 * and acks straight into the account to check the order of access statuses and each condition for
 * a due acknowledgment or download log. The rest cover the receipt form's validation and how the
 * stored token splits into username and key. The helpers come from AccountJobsTest and AppDriver,
 * and each test starts from a fresh process and fresh StubServers.
 */
package com.draritia.pppbase;

import static com.draritia.pppbase.AccountJobsTest.*;
import static com.draritia.pppbase.AppDriver.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.draritia.PPPLakesRegionEMSGuidelines.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import stubs.StubServers;

/** The rules J13-J15 rest on: login's answers, access status, when a receipt or download log is due, the receipt form. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
    @ClassRule public static final ExternalResource STAND_INS = standIns();

    @Before public void freshAccount() throws Exception {
        fresh();
    }

    /** UserAccount.login's answer: "true" or its error message. */
    static String login(String user, String password) {
        AtomicReference<String> answer = new AtomicReference<>();
        // The callback writes either "true" or String.valueOf(error). A null error becomes "null",
        // which is still non-null, so the wait below ends in every case.
        UserAccount.login(user, password, (ok, error) -> answer.set(ok ? "true" : String.valueOf(error)));
        waitFor(() -> answer.get() != null);
        return answer.get();
    }

    /** Loads a my_info with these permissions and acks, as a sign-in does. */
    static void account(String permissions, String acks) {
        // Gson.fromJson reads leniently, so keys and values can be left unquoted. For example,
        // account(verified, "[5001]") yields my_acks [5001].
        UserAccount.loadAccountInfo(new Gson().fromJson("{user: {first_name: Pat, last_name: Rivers}, my_permissions: "
                + permissions + ", my_acks: " + acks + "}", JsonObject.class));
    }

    @Test
    public void loginMapsTheApiAnswers() {
        start();
        assertEquals("Invalid username/password.", login("medic", "wrong"));          // 400
        AppState.getInstance().serverUrl = "https://api.vendor.example/api/v1/my_info/?";
        // With serverUrl aimed at this endpoint, login reports the answer's status code as its
        // error.
        assertEquals("Unexpected http status code: 405", login("medic", "lakes2024"));
        AppState.getInstance().serverUrl = "https://www.protocols.example/sig/capture?";  // 200, no key or my_info
        // A 200 answer without a key must not count as a sign-in and must leave no token.
        assertNotEquals("true", login("medic", "lakes2024"));
        assertNull(UserAccount.getDjangoToken());
        AppState.getInstance().serverUrl = "https://api.vendor.example/";
        assertEquals("true", login("trainee", "trainee2024"));
        assertEquals("trainee", UserAccount.getUsername());
        // A successful login stores the username and loads the account, in which the trainee is
        // Pending for set 101.
        assertEquals(UserAccount.AccessStatus.Pending, UserAccount.getAccessStatus(101));
    }

    @Test
    public void accessStatusIsQaThenVerifiedThenPendingElseGuest() {
        start();
        account("{canQA: [{id: 101}], isVerified: [{id: 101}], isPending: [{id: 101}]}", "[]");
        assertEquals(UserAccount.AccessStatus.QA, UserAccount.getAccessStatus(101));
        // canQA lists only set 7, so Verified is the first status that names 101.
        account("{canQA: [{id: 7}], isVerified: [{id: 101}], isPending: [{id: 101}]}", "[]");
        assertEquals(UserAccount.AccessStatus.Verified, UserAccount.getAccessStatus(101));
        account("{canQA: [], isVerified: [], isPending: [{id: 101}]}", "[]");
        assertEquals(UserAccount.AccessStatus.Pending, UserAccount.getAccessStatus(101));
        // Set 102 appears in no list, so it is Guest.
        assertEquals(UserAccount.AccessStatus.Guest, UserAccount.getAccessStatus(102));
        account("{isVerified: [{id: 101}], isPending: []}", "[]");                       // no canQA
        // Without a canQA list the account is Guest even though isVerified names 101.
        assertEquals(UserAccount.AccessStatus.Guest, UserAccount.getAccessStatus(101));
        account("{canQA: [{name: x}], isVerified: [{id: 101}], isPending: []}", "[]");  // an entry without id
        assertEquals(UserAccount.AccessStatus.Guest, UserAccount.getAccessStatus(101));
    }

    @Test
    public void myAccountFollowsAStatusChangeAndItsWebPageOutlivesARecreatedScreen() {
        TabsFragmentActivity activity = startWithAccountMenu();
        help(activity, "Sign in...");
        signIn("medic", "lakes2024");
        help(activity, "My Account...");
        NavigationManager view = (NavigationManager) activity.getSupportFragmentManager().findFragmentByTag("userAccountView");
        View faq = view.accountView.findViewById(R.id.accessStatusButton);
        // The FAQ button is hidden while the status is Verified.
        assertEquals(View.GONE, faq.getVisibility());                     // Verified
        account("{canQA: [], isVerified: [], isPending: [{id: 101}]}", "[]");
        view.bindViews(view.accountView);                                  // the page's account refresh
        assertEquals("Pending", text(view.accountView, R.id.accessStatusText));
        assertEquals(View.VISIBLE, faq.getVisibility());

        faq.performClick();                                                // the requests page
        settle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("userAccountViewWebView"));
        activity = AppDriver.recreate();
        // The web page fragment is found again by its tag after the screen is recreated.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("userAccountViewWebView"));
    }

    @Test
    public void acknowledgmentAndDownloadLogAreDueOnlyWhenEveryConditionHolds() {
        start();
        ProtocolSet set = Util.getProtocolSetById(101);
        String verified = "{canQA: [], isVerified: [{id: 101}], isPending: []}";
        account(verified, "[]");
        assertTrue(UserAccount.needsAcknowledgment(set));
        // A null set is never due.
        assertFalse(UserAccount.needsAcknowledgment(null));
        set.acknowledgmentSetId = 0;
        // An acknowledgment set ID of 0 means no acknowledgment is due.
        assertFalse(UserAccount.needsAcknowledgment(set));
        set.acknowledgmentSetId = 5001;
        set.skipLogging = true;
        // skipLogging stops the acknowledgment and, two lines down, the download log from being
        // due.
        assertFalse(UserAccount.needsAcknowledgment(set));
        UserAccount.markDownloadPending(set);
        assertFalse(UserAccount.needsDownloadLog(set));
        set.skipLogging = false;
        account(verified, "[5001]");
        // With 5001 in my_acks, the set counts as acknowledged.
        assertFalse(UserAccount.needsAcknowledgment(set));

        UserAccount.markDownloadPending(set);
        // A verified user with a pending mark owes the download log.
        assertTrue(UserAccount.needsDownloadLog(set));
        account("{canQA: [], isVerified: [], isPending: [{id: 101}]}", "[]");
        assertFalse(UserAccount.needsAcknowledgment(set));
        // A Pending status makes neither the acknowledgment nor the log due.
        assertFalse(UserAccount.needsDownloadLog(set));
        set.pk = 0;
        account(verified, "[]");
        // A pk of 0 means no download log, even for a verified user.
        assertFalse(UserAccount.needsDownloadLog(set));
        set.pk = 1001;

        // the download log: another answer than 201 keeps it due, a 201 clears it
        assertEquals("true", login("medic", "lakes2024"));
        AppState.getInstance().serverUrl = "https://api.vendor.example/api/v1/my_info/?";
        AtomicReference<String> answer = new AtomicReference<>();
        UserAccount.sendDownloadLog(set, false, (ok, error) -> answer.set(ok + " " + error));
        waitFor(() -> answer.get() != null);
        assertEquals("false Unexpected http status code: 405", answer.get());
        // The 405 answer keeps the log due.
        assertTrue(UserAccount.needsDownloadLog(set));
        AppState.getInstance().serverUrl = "https://api.vendor.example/";
        // A null callback is accepted here; the test waits on the due flag instead.
        UserAccount.sendDownloadLog(set, false, null);
        waitFor(() -> !UserAccount.needsDownloadLog(set));
        assertTrue(StubServers.requests().contains("api.vendor.example/api/v1/set_download_log/ {\"set\":\"1001\",\"delayed_log\":\"true\",\"set_meta_filter\":101}"));
    }

    @Test
    public void receiptFormSubmitsOnlyWhenValidOrNotAProvider() {
        TabsFragmentActivity activity = startWithRegionSet();
        ProtocolSet set = Util.getProtocolSetById(101);
        AppState.getInstance().settingsFragment.getListView().performItemClick(null, 0, 0);
        settle();
        click("Later");                                       // a first acknowledgment put off: not acknowledged
        assertFalse(set.isAcknowledged());

        help(activity, "Acknowledge Receipt");
        AlertDialog receipt = receiptForm();
        View form = receipt.getWindow().getDecorView();
        Button submit = receipt.getButton(AlertDialog.BUTTON_POSITIVE);
        EditText name = form.findViewWithTag("name"), license = form.findViewWithTag("license"), email = form.findViewWithTag("email");
        Spinner level = form.findViewWithTag("level");
        assertTrue(license.onCheckIsTextEditor());            // keyboardType 1 has no own input type: the default stays
        // A name that begins with a digit fails validation and turns the field's text red.
        name.setText("1 Pat");
        license.setText("pa12345");                           // the (?i) predicate lets lower case match
        email.setText("pat@lakes.example");
        level.setSelection(2);
        settle();
        assertFalse(submit.isEnabled());
        assertEquals(activity.getColor(R.color.red), name.getCurrentTextColor());
        name.setText("Pat Rivers");
        assertTrue(submit.isEnabled());
        license.setText("pa123");
        // pa123 is rejected while pa12345 is accepted, so the license's length matters.
        assertFalse(submit.isEnabled());
        license.setText("pa12345");
        level.setSelection(0);
        settle();
        // Level 0 keeps the button disabled even with every field valid.
        assertFalse(submit.isEnabled());
        email.setText("");
        ((CheckBox) form.findViewWithTag("notProvider")).setChecked(true);
        // Checking the not-a-provider box enables submit with an empty email and disables the name
        // field.
        assertTrue(submit.isEnabled());
        assertFalse(name.isEnabled());
        submit.performClick();
        settle();
        assertTrue(set.isAcknowledged());                     // acknowledged here, nothing sent
        assertTrue(StubServers.requests().stream().noneMatch(r -> r.contains("sig/capture")));

        help(activity, "Reacknowledge Receipt");
        click("Cancel");                                      // putting off a reacknowledgment keeps the earlier one
        assertTrue(set.isAcknowledged());
    }

    @Test
    public void usernameAndKeyAreTheTwoPartsOfTheStoredToken() {
        start();
        SecurePrefs.put("__django_token_key", "alice:abc123");
        // The token splits at its colon: alice is the username and abc123 the key.
        assertEquals("alice", UserAccount.getUsername());
        assertEquals("abc123", UserAccount.getApiKey());
        // A token with a third part, or with an empty key, yields null for both.
        for (String token : new String[] {"a:b:c", "alice:"}) {
            SecurePrefs.put("__django_token_key", token);
            assertNull(UserAccount.getUsername());
            assertNull(UserAccount.getApiKey());
        }
        SecurePrefs.remove("__django_token_key");
        // With no stored token, the username is null.
        assertNull(UserAccount.getUsername());
    }
}
