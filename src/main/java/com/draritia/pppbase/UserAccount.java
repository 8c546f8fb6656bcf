/*
 * Keeps one signed-in user's profile, permission lists, confirmed acknowledgments and queued
 * download logs in a single process-wide object that is serialized to the internal file
 * account.dat. The server token is stored separately in SecurePrefs as "username:key", and
 * isLoggedIn depends only on that token. Login and fetchMyInfo post or get JSON through JsonTask
 * and, on success, pass the my_info payload to loadAccountInfo, which replaces the cached
 * permissions and acknowledgments. Access status, acknowledgment prompts and download logging all
 * read those cached lists. Results go back through CallbackUtil, and the dialogs chain login,
 * acknowledgment and retry prompts together.
 */
package com.draritia.pppbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.util.AtomicFile;

import com.draritia.PPPLakesRegionEMSGuidelines.R;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

/**
 * The whole object, including the permission map and both id collections, is written to
 * account.dat by save and read back by getInstance.
 */
public class UserAccount implements Serializable {
  /**
   * A fixed id lets account.dat files written earlier still load; if it changes, reading an old
   * file throws an IOException, and getInstance logs it and starts a fresh empty account.
   */
  private static final long serialVersionUID = 1113792334609996100L;

  /**
   * Filled lazily by getInstance, either from account.dat or with a new empty account.
   */
  private static UserAccount instance;

  // storage fields
  public String _firstName = null;
  public String _lastName = null;
  /**
   * Keyed by permission category as sent in my_permissions; getAccessStatus looks up "canQA",
   * "isVerified" and "isPending" and matches each object's id against a protocol id.
   */
  private HashMap<String, ArrayList<PermissionObject>> _permissions;
  /**
   * Acknowledgment set ids already confirmed to the server; an id is appended only after a 201
   * from set_acknowledgment_log, and needsAcknowledgment skips any id found here.
   */
  private ArrayList<Integer> _acks;
  /**
   * Set pks whose download log has not been posted yet; markDownloadPending adds them and a 201
   * from set_download_log removes them, so a failed post keeps the pk queued.
   */
  private HashSet<Integer> _pendingDownloadLogPosts;

  /**
   * Starts with empty collections so a brand-new account can be queried before any login.
   */
  public UserAccount() {
    initCollections();
  }

  /**
   * Element type Gson builds from each my_permissions list; it must be serializable because it is
   * stored inside account.dat.
   */
  static class PermissionObject implements Serializable {
    private static final long serialVersionUID = 1113792334609996200L;

    Integer id;
    String name;
    String region;
  }

  /**
   * Holds "username:key" as written by saveCredentials; null means no one is signed in.
   */
  public static String getDjangoToken() {
    return SecurePrefs.get("__django_token_key");
  }

  /**
   * Returns the part after the colon, e.g. "alice:abc123" gives "abc123". A value that does not
   * split into exactly two parts gives null: "a:b:c" splits into three, and "alice:" splits into
   * one because split drops trailing empty strings.
   */
  public static String getApiKey() {
    String djangoToken = getDjangoToken();
    if (null == djangoToken || djangoToken.split(":").length != 2)
      return null;
    return djangoToken.split(":")[1];
  }

  /**
   * Same split as getApiKey, but returns the part before the colon.
   */
  public static String getUsername() {
    String djangoToken = getDjangoToken();
    if (null == djangoToken || djangoToken.split(":").length != 2)
      return null;
    return djangoToken.split(":")[0];
  }

  /**
   * Categories are checked in the order QA, Verified, Pending, so an id listed in several lists
   * gets the highest status. If any earlier category is missing, requireNonNull throws and the
   * catch returns Guest. For example, with no "canQA" entry, an id listed under "isVerified" still
   * yields Guest.
   */
  public static AccessStatus getAccessStatus(int ptId) {
    try {
      ArrayList<PermissionObject> perms = getInstance()._permissions
          .get("canQA");
      Objects.requireNonNull(perms);
      if (containsPermissionId(ptId, perms)) {
        return AccessStatus.QA;
      }
      perms = getInstance()._permissions.get("isVerified");
      Objects.requireNonNull(perms);
      if (containsPermissionId(ptId, perms)) {
        return AccessStatus.Verified;
      }
      perms = getInstance()._permissions.get("isPending");
      Objects.requireNonNull(perms);
      if (containsPermissionId(ptId, perms)) {
        return AccessStatus.Pending;
      }
    } catch (Exception ignored) {
    }
    return AccessStatus.Guest;
  }

  /**
   * Posts the credentials to rest-auth/login/. A 200 response must carry a "key" string and a
   * "my_info" object. The callback receives either success or an error message.
   */
  public static void login(String username, String password, LoginCallback callback) {
    JsonObject jsonPayload = new JsonObject();

    jsonPayload.addProperty("username", username);
    jsonPayload.addProperty("password", password);

    // set_meta_filter is added only when a target id is configured.
    if (Util.hasTargetId()) {
      jsonPayload.addProperty("set_meta_filter", Util.getTargetId());
    }

    JsonTask task = new JsonTask();
    JsonTask.JsonRequest jrequest = null;
    try {
      jrequest = new JsonTask.PostJsonData("rest-auth/login/", null,
          jsonPayload, (responseText, responseCode, error) -> {
        if (null != error) {
          CallbackUtil.notifyLogin(callback, false, error);
        } else if (responseCode == 401 || responseCode == 400) {
          CallbackUtil.notifyLogin(callback, false,
              "Invalid username/password.");
        } else if (responseCode != 200) {
          CallbackUtil.notifyLogin(callback, false,
              "Unexpected http status code: " + responseCode);
        } else {
          Gson gson = new Gson();
          JsonObject value = gson.fromJson(responseText,
              JsonObject.class);
          String key = value.get("key").getAsString();

          JsonObject account_info = value.getAsJsonObject("my_info");
          // The profile is parsed before the token is stored, so a token is kept only once account
          // info has loaded; saveCredentials also rewrites account.dat.
          if (loadAccountInfo(account_info)) {
            if (!UserAccount.saveCredentials(username, key)) {
              CallbackUtil.notifyLogin(callback, false,
                  "Unable to save login data to keychain.");
            } else {
              CallbackUtil.notifyLogin(callback, true, null);
            }
          } else {
            CallbackUtil
                .notifyLogin(callback, false, "Unexpected json result.");
          }
        }
      });
    } catch (MalformedURLException e) {
      CallbackUtil.notifyLogin(callback, false, e.getLocalizedMessage());
    }
    // The request runs asynchronously, so login returns before the callback fires.
    task.execute(jrequest);
  }

  /**
   * Returns what SecurePrefs.remove reports for the token key; logout treats false as a failed
   * removal.
   */
  public static boolean removeToken() {
    return SecurePrefs.remove("__django_token_key");
  }

  /**
   * Refreshes the cached profile using the stored token. A 401 or 403 response switches the app to
   * the Settings tab and shows the login dialog. If the user gives up there, the app logs out and
   * the callback gets "Revoked token".
   */
  public static void fetchMyInfo(LoginCallback callback) {
    String urlString = "api/v1/my_info/";
    if (Util.hasTargetId()) {
      // The target id is sent as the setMeta query parameter rather than in a body, because this
      // is a GET request.
      urlString = urlString + "?setMeta="
          + Util.getTargetId();
    }

    JsonTask task = new JsonTask();
    JsonTask.JsonRequest jsonReq = null;
    try {
      jsonReq = new JsonTask.GetJsonData(urlString, null,
          (responseText, responseCode, error) -> {
            if (null != error) {
              CallbackUtil.notifyLogin(callback, false, error);
            } else if (responseCode == 401 || responseCode == 403) {
              // token permission revoked, so ask the user to sign in again or sign out
              Util.getTabsActivity()
                  .runOnUiThread(() -> {
                    Util.getTabsActivity().tabHost
                        .setCurrentTabByTag(
                            "Settings");
                    // Passing a non-null sub-message turns the dialog's cancel button into a
                    // two-step sign-out confirmation, and false hides the sign-up button.
                    UserAccount
                        .showLoginDialog(
                            Util.formatString(R.string.loginRevokedError),
                            Util
                                .formatString(R.string.dataWillBeDeletedWarning),
                            false,
                            succeeded -> {
                              if (!succeeded) {
                                // sign out
                                UserAccount.logout();
                                CallbackUtil
                                    .notifyLogin(
                                        callback,
                                        false,
                                        "Revoked token");
                              } else {
                                // login successful
                                CallbackUtil
                                    .notifyLogin(
                                        callback,
                                        true,
                                        null);
                              }
                            });
                  });
            } else if (responseCode != 200) {
              CallbackUtil.notifyLogin(callback, false,
                  "Unexpected http status code: " + responseCode);
            } else {
              Gson gson = new Gson();
              JsonObject accountInfo = gson.fromJson(responseText, JsonObject.class);
              if (loadAccountInfo(accountInfo)) {
                // Saved here because this path, unlike login, does not go through saveCredentials,
                // which is what writes the file after a login.
                UserAccount.getInstance().save();
                CallbackUtil.notifyLogin(callback, true, null);
              } else {
                CallbackUtil
                    .notifyLogin(callback, false, "Unexpected json result.");
              }
            }
          });
    } catch (MalformedURLException e) {
      CallbackUtil.notifyLogin(callback, false, e.getLocalizedMessage());
    }
    task.execute(jsonReq);
  }

  /**
   * Linear scan over the list. p.id is an Integer that is unboxed for the comparison, so a null id
   * throws NullPointerException; inside getAccessStatus this is caught and gives Guest.
   */
  private static boolean containsPermissionId(int searchId,
      ArrayList<PermissionObject> perms) {
    for (PermissionObject p : perms) {
      if (p.id == searchId) {
        return true;
      }
    }
    return false;
  }

  /**
   * Only checks that a token is stored; a revoked token is detected later by fetchMyInfo.
   */
  public static boolean isLoggedIn() {
    return getDjangoToken() != null;
  }

  public static boolean hasPrivilegedAccess(ProtocolSet current) {
    // May call getAccessStatus twice, which repeats the category lookups.
    return (getAccessStatus(current.protocolId) == AccessStatus.QA
        || getAccessStatus(current.protocolId) == AccessStatus.Verified);
  }

  /**
   * Collections are cleared and saved before the token is removed, so the cached permissions are
   * wiped even if removal fails. setLoggedIn(false) is posted to the UI thread. The settings list
   * is refreshed only when removal succeeds.
   */
  public static boolean logout() {
    getInstance().initCollections();
    getInstance().save();
    Util.getTabsActivity().runOnUiThread(
        () -> AppState.getInstance().setLoggedIn(false));
    if (!UserAccount.removeToken()) {
      Util.logError("Failed to remove token from keychain.");
      return false;
    }
    AppState.getInstance().settingsFragment.refreshList();
    return true;
  }

  /**
   * Sends the set id as a string. Only 201 counts as success, and the id is then recorded in _acks
   * and saved, so needsAcknowledgment stops asking for it.
   */
  public static void sendAcknowledgment(int targetPtId,
      LoginCallback callback) {
    JsonObject jsonPayload = new JsonObject();
    jsonPayload.addProperty("set",
        String.valueOf(targetPtId));
    JsonTask task = new JsonTask();
    JsonTask.JsonRequest jsonReq = null;
    try {
      jsonReq = new JsonTask.PostJsonData(
          "api/v1/set_acknowledgment_log/",
          null, jsonPayload,
          (responseText, responseCode, error) -> {
            if (null != error) {
              CallbackUtil.notifyLogin(callback, false, error);
            } else if (responseCode != 201) {
              CallbackUtil.notifyLogin(callback, false,
                  "Unexpected http status code: "
                      + responseCode);
            } else {
              UserAccount.getInstance()._acks
                  .add(targetPtId);
              UserAccount.getInstance().save();
              CallbackUtil.notifyLogin(callback, true, null);
            }
          });
    } catch (MalformedURLException e) {
      CallbackUtil.notifyLogin(callback, false, e.getLocalizedMessage());
    }
    task.execute(jsonReq);
  }

  public static void sendDownloadLog(ProtocolSet current, boolean isImmediate,
      LoginCallback callback) {
    // When no log is needed, the callback reports success without any request.
    if (!needsDownloadLog(current)) {
      CallbackUtil.notifyLogin(callback, true, null);
    } else {
      JsonObject jsonPayload = new JsonObject();
      jsonPayload.addProperty("set",
          String.valueOf(current.pk));
      // Sent as the string "true" when isImmediate is false, and "false" when it is true.
      jsonPayload.addProperty(
          "delayed_log",
          String.valueOf(!isImmediate));
      if (Util.hasTargetId()) {
        jsonPayload.addProperty(
            "set_meta_filter", Util.getTargetId());
      }

      JsonTask task = new JsonTask();
      JsonTask.JsonRequest jsonReq = null;
      try {
        jsonReq = new JsonTask.PostJsonData(
            "api/v1/set_download_log/", null,
            jsonPayload,
            (responseText, responseCode, error) -> {
              if (null != error) {
                CallbackUtil.notifyLogin(callback, false, error);
              } else if (responseCode != 201) {
                CallbackUtil.notifyLogin(callback, false,
                    "Unexpected http status code: "
                        + responseCode);
              } else {
                // Removed only on 201, so any failure leaves the pk queued for a later attempt.
                UserAccount
                    .getInstance()._pendingDownloadLogPosts
                    .remove(current.pk);
                UserAccount.getInstance().save();
                CallbackUtil.notifyLogin(callback, true, null);
              }
            });
      } catch (MalformedURLException e) {
        CallbackUtil.notifyLogin(callback, false, e.getLocalizedMessage());
      }
      task.execute(jsonReq);
    }
  }

  /**
   * Given the JSON contents of the my_info endpoint, load useful information
   * into static memory.
   */
  public static boolean loadAccountInfo(JsonObject data) {
    // The permission map and ack list are replaced, not merged. Each JSON part is turned back into
    // a string so Gson can parse it into the typed collections. The method does not save;
    // fetchMyInfo saves afterwards, and login saves through saveCredentials.
    JsonObject user = data.getAsJsonObject("user");
    JsonElement perms = data.getAsJsonObject("my_permissions");
    JsonElement acks = data.getAsJsonArray("my_acks");

    String first_name = user.get("first_name").getAsString();
    String last_name = user.get("last_name").getAsString();

    UserAccount.getInstance()._firstName = first_name;
    UserAccount.getInstance()._lastName = last_name;

    // The anonymous TypeToken subclass keeps the generic type, so Gson builds PermissionObject
    // elements instead of untyped maps.
    Type type = new TypeToken<HashMap<String, ArrayList<PermissionObject>>>() {
    }.getType();
    UserAccount.getInstance()._permissions = new Gson().fromJson(perms.toString(),
        type);

    Type type_acks = new TypeToken<ArrayList<Integer>>() {
    }.getType();
    UserAccount.getInstance()._acks = new Gson().fromJson(acks.toString(), type_acks);
    // Posted to the main looper with a 100 ms delay so setLoggedIn runs on the UI thread even
    // though this is called from network callbacks.
    new Handler(Looper.getMainLooper()).postDelayed(
        () -> AppState.getInstance().setLoggedIn(true),
        100);

    return true;
  }

  /**
   * Returns true at once when no acknowledgment is needed, and false when there is no current
   * activity. Otherwise it shows a dialog in which the user re-enters a password. Submit logs in
   * again and then posts the acknowledgment, and either failure opens showAckRetryDialog. "Later"
   * queues a notice and reports false.
   */
  public static void acknowledgeReceipt(ProtocolSet set,
      ResultCallback callback) {
    Context context = Util.getCurrentActivity();

    if (!needsAcknowledgment(set)) {
      CallbackUtil.notifyResult(callback, true);
    } else if (null == context) {
      CallbackUtil.notifyResult(callback, false);
    } else {
      LayoutInflater layoutInflater = Util.getTabsActivity()
          .getLayoutInflater();
      View promptView = layoutInflater.inflate(R.layout.receipt_ack, null);
      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
          context);

      TextView ackText = promptView.findViewById(R.id.ackText);
      EditText usernameText = promptView.findViewById(R.id.usernameText);
      EditText passwordText = promptView.findViewById(R.id.passwordText);
      ackText.setText(set.fileIndex.acknowledgmentText);
      // Prefills the username from the stored token; this is null when the token is missing or
      // malformed.
      usernameText.setText(UserAccount.getUsername());

      Util.getTabsActivity().runOnUiThread(
          () -> {
            alertDialogBuilder.setTitle(R.string.receiptAckSubject)
                .setView(promptView)
                .setCancelable(false)
                .setPositiveButton(
                    R.string.submit,
                    (dialog, id) -> UserAccount.login(usernameText.getText()
                            .toString(), passwordText.getText().toString(),
                        (success, errMessage) -> {
                          if (success) {
                            UserAccount.sendAcknowledgment(set.acknowledgmentSetId,
                                (second_success, message) -> {
                                  if (second_success) {
                                    Util.queueMessageResource(
                                        R.string.alertSubject,
                                        R.string.receiptAckSuccessful,
                                        null, false, false, false,
                                        false);
                                    CallbackUtil.notifyResult(
                                        callback, true);
                                  } else {
                                    UserAccount.showAckRetryDialog(set,
                                        message, callback);
                                  }
                                });

                          } else {
                            UserAccount.showAckRetryDialog(set, errMessage,
                                callback);
                          }
                        })).setNegativeButton(
                R.string.later,
                (dialog, id) -> {
                  Util.queueMessageResource(R.string.alertSubject,
                      R.string.receiptAckUnsuccessful, null, false, false,
                      false, false);
                  CallbackUtil.notifyResult(callback, false);
                });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

            Button button = alertDialog
                .getButton(DialogInterface.BUTTON_POSITIVE);

            // Only the password field is attached, so the prefilled username does not affect the
            // submit button.
            SubmitButtonEnabler enabler = new SubmitButtonEnabler(button);
            enabler.attach(passwordText);
          }
      );
    }
  }

  /**
   * The buttons are given null listeners, and real listeners are set through getButton after
   * show(), so pressing them does not close the dialog automatically. This lets a failed login
   * stay open with its error shown. The callback gets true only after a successful login, and
   * false when the user cancels or confirms sign-out.
   */
  public static void showLoginDialog(String headerMsg, String subMsg,
      boolean allowSignUp, ResultCallback callback) {
    Activity context = Util.getCurrentActivity();
    LayoutInflater layoutInflater = context.getLayoutInflater();

    View promptView = layoutInflater.inflate(R.layout.user_account_login,
        null);
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
        context);

    final EditText usernameText = promptView
        .findViewById(R.id.usernameText);
    final EditText passwordText = promptView
        .findViewById(R.id.passwordText);
    passwordText.setTypeface(Typeface.DEFAULT);
    final TextView errorText = promptView.findViewById(R.id.errorText);
    final Button signUpButton = promptView
        .findViewById(R.id.signUpButton);
    if (!allowSignUp) {
      signUpButton.setVisibility(View.GONE);
    }
    final ProgressBar progressBar = promptView
        .findViewById(R.id.loginActivityIndicator);
    signUpButton.setOnClickListener(v -> Util.openUrl(AppState
        .getInstance().serverUrl
        + "signup"));
    if (headerMsg != null) {
      errorText.setVisibility(View.VISIBLE);
      errorText.setText(headerMsg);
    }
    alertDialogBuilder.setTitle(R.string.signIn).setView(promptView)
        .setCancelable(false)
        .setPositiveButton(R.string.signIn, null)
        .setNegativeButton(R.string.cancel, null);
    final AlertDialog alertDialog = alertDialogBuilder.create();

    alertDialog.show();
    // getButton returns the buttons only after show(), which is why these lookups follow it.
    final Button positiveButton = alertDialog
        .getButton(DialogInterface.BUTTON_POSITIVE);
    final Button negativeButton = alertDialog
        .getButton(DialogInterface.BUTTON_NEGATIVE);

    SubmitButtonEnabler enabler = new SubmitButtonEnabler(
        positiveButton);
    enabler.attach(usernameText, passwordText);

    positiveButton.setOnClickListener(v -> {
      String username = usernameText.getText().toString();
      String password = passwordText.getText().toString();
      // All buttons stay disabled while the request runs, which prevents a second concurrent
      // login.
      progressBar.setVisibility(View.VISIBLE);
      positiveButton.setEnabled(false);
      negativeButton.setEnabled(false);
      signUpButton.setEnabled(false);

      UserAccount.login(username, password, (success, errMessage) -> {
        // Success is reported to the callback from the login callback, before the dialog is
        // dismissed on the UI thread; a failure is not reported, so the user can try again.
        if (success) {
          // pass back status to callback
          CallbackUtil.notifyResult(callback, true);
        }
        context.runOnUiThread(
            () -> {
              if (success) {
                alertDialog.dismiss();
                AppState.getInstance().settingsFragment
                    .refreshList();
              } else {
                // re-enable buttons and show error
                progressBar.setVisibility(View.INVISIBLE);
                positiveButton.setEnabled(true);
                negativeButton.setEnabled(true);
                signUpButton.setEnabled(true);
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(errMessage);
              }
            });
      });
    });
    negativeButton.setOnClickListener(v -> {
      // With a sub-message, cancel becomes a confirmation step. The fields are hidden, the warning
      // is shown, and the confirm button stays disabled for 3 seconds. A second press then
      // dismisses the dialog and reports false.
      if (subMsg != null) {
        usernameText.setVisibility(View.GONE);
        passwordText.setVisibility(View.GONE);
        negativeButton.setText(R.string.confirmSignOut);
        negativeButton.setEnabled(false);
        // new Handler() binds to the looper of the current thread, which is the UI thread inside a
        // click listener.
        new Handler().postDelayed(() -> negativeButton
            .setEnabled(true), 3000);
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(subMsg);
        negativeButton.setOnClickListener(v1 -> {
          alertDialog.dismiss();
          CallbackUtil.notifyResult(callback, false);
        });
        positiveButton.setText(R.string.retry);
        positiveButton.setEnabled(true);
        // Retry opens a fresh dialog with the same arguments instead of restoring the hidden
        // fields.
        positiveButton.setOnClickListener(v12 -> {
          alertDialog.dismiss();
          UserAccount.showLoginDialog(headerMsg, subMsg, allowSignUp,
              callback);
        });
      } else {
        alertDialog.dismiss();
        CallbackUtil.notifyResult(callback, false);
      }
    });
  }

  /**
   * Show a dialog after a failed receipt acknowledgment, offering to retry it
   * now or later.
   */
  private static void showAckRetryDialog(final ProtocolSet set,
      String errorMsg, final ResultCallback callback) {
    // When there is no current activity, the failure is reported without any dialog.
    Context context = Util.getCurrentActivity();
    if (null == context) {
      CallbackUtil.notifyResult(callback, false);
    } else {
      Util.getTabsActivity().runOnUiThread(
          () -> {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                context);
            alertDialogBuilder
                .setTitle(R.string.failedSubject)
                .setMessage(
                    errorMsg == null ? Util
                        .formatString(R.string.failedAcknowledgingReceiptRetry)
                        : Util
                        .formatString(
                            R.string.errorDisplayRedWithRetry,
                            errorMsg))
                .setPositiveButton(
                    R.string.yes,
                    (dialog, id) -> UserAccount
                        .acknowledgeReceipt(set, callback))
                .setNegativeButton(
                    R.string.later,
                    (dialog, id) -> {
                      Util.queueMessageResource(R.string.alertSubject,
                          R.string.failedAcknowledgingReceipt, null,
                          false, false, false, false);
                      CallbackUtil.notifyResult(callback, false);
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();
          });
    }
  }

  public static void markDownloadPending(ProtocolSet current) {
    // Sets marked skipLogging are never queued. Otherwise the pk is saved at once, so it survives
    // a restart until the log posts.
    if (!current.skipLogging) {
      getInstance()._pendingDownloadLogPosts.add(current.pk);
      getInstance().save();
    }
  }

  /**
   * Every condition must hold. An acknowledgmentSetId of 0 never needs acknowledgment, and Pending or Guest
   * users are never asked.
   */
  public static boolean needsAcknowledgment(ProtocolSet current) {
    if (null != current && Util.hasTargetId() && current.acknowledgmentSetId != 0
        && hasPrivilegedAccess(current) && !current.skipLogging
        && !getInstance()._acks.contains(current.acknowledgmentSetId)) {
      return true;
    }
    return false;

  }

  public static boolean needsDownloadLog(ProtocolSet current) {
    // Every condition must hold: a target id is set, pk is non-zero, the status is QA or Verified,
    // and pk is queued. skipLogging is not checked here because markDownloadPending already leaves
    // those sets out.
    if (null != current && Util.hasTargetId() && current.pk != 0
        && hasPrivilegedAccess(current)
        && getInstance()._pendingDownloadLogPosts.contains(current.pk)) {
      return true;
    }
    return false;

  }

  /**
   * Rewrites account.dat first and then stores the token; the return value reflects only the
   * SecurePrefs put.
   */
  public static boolean saveCredentials(String username, String token) {
    UserAccount.getInstance().save();
    return SecurePrefs.put("__django_token_key",
        username
            + ":" + token);
  }

  /**
   * Synchronized, so concurrent first calls load the file only once. A missing file gives a new
   * empty account that is saved at once. An unreadable or incompatible file is logged and replaced
   * the same way.
   */
  synchronized public static UserAccount getInstance() {
    if (null == instance) {
      try (FileInputStream fileIn = new FileInputStream(Util.resolveFile(
              "account.dat",
              Util.StorageLocation.Internal));
          ObjectInputStream objectIn = new ObjectInputStream(fileIn)) {
        instance = ((UserAccount) objectIn.readObject());
      } catch (FileNotFoundException e) {
        instance = new UserAccount();
        instance.save();
      } catch (IOException | ClassNotFoundException e) {
        Util.logException(e);
        instance = new UserAccount();
        instance.save();
      }
    }
    return instance;
  }

  /**
   * Used by the constructor and by logout; it swaps in new empty collections and leaves the name
   * fields as they are.
   */
  public void initCollections() {
    _permissions = new HashMap<>();
    _acks = new ArrayList<>();
    _pendingDownloadLogPosts = new HashSet<>();
  }

  /**
   * AtomicFile writes to a separate file that finishWrite moves into place. On an IOException,
   * failWrite discards the partial write and the previous account.dat remains. The object written
   * is the static instance, not this.
   */
  public void save() {
    AtomicFile atomicFile = new AtomicFile(Util.resolveFile(
        "account.dat",
        Util.StorageLocation.Internal));
    FileOutputStream fileOut = null;
    try {
      fileOut = atomicFile.startWrite();
      ObjectOutputStream out = new ObjectOutputStream(
          fileOut);
      out.writeObject(UserAccount.instance);
      out.flush();
      out.close();
      atomicFile.finishWrite(fileOut);
      fileOut.close();
      Util.logDebugMessage("UserAccount has been saved.");
    } catch (IOException e) {
      atomicFile.failWrite(fileOut);
      Util.logException(e);
    }
  }

  /**
   * Each display string is resolved through Util.formatString once, when the enum class is first
   * initialised.
   */
  enum AccessStatus {
    Verified(Util.formatString(R.string.verified)), QA(
        Util
            .formatString(R.string.qaUser)), Pending(
        Util.formatString(R.string.pending)), Guest(
        Util.formatString(R.string.guest));

    private final String _readable;

    AccessStatus(String readable) {
      this._readable = readable;
    }

    String getReadable() {
      return _readable;
    }
  }
}
