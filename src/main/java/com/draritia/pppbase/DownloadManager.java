/*
 * Drives the download of the protocol index, then a protocol's table of contents, then its files,
 * and installs the set into the app state. start or startAdding records the protocol id; start may
 * first show the terms, and then startIndexDownload fetches index.plist. runState, reached through
 * DownloadCallbacks, reads the state field to pick the next step: parse the index and continue in
 * onIndexReceived, fetch the ToC, fetch the files, then move the temp folder into place. Alerts,
 * errors and debug text from any step are queued in pendingMessages and delivered together by
 * flushMessages. finishTask ends a step early, and callbacks from other threads are posted back
 * through this Handler.
 */
package com.draritia.pppbase;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import com.draritia.PPPLakesRegionEMSGuidelines.R;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A class to orchestrate the various bits required to check online for protocol updates and download updates, if available.
 */
public class DownloadManager extends Handler implements DownloadCallbacks {

    /**
     * Called from finishTask whenever a task ends early. The successful install path notifies only
     * the set listener.
     */
    public interface CompletionListener {
        void onComplete(DownloadManager manager);
    }
    /**
     * changedSet is the installed protocol after a download, or null when only the index was
     * refreshed.
     */
    public interface SetListener {
        void onSetChanged(DownloadManager manager, ProtocolSet changedSet);
    }

    /**
     * Bundles the information needed to download a single file.
     */
    class DownloadTask {
        /**
         * Stays null when the URL is malformed; the constructor then finishes the whole manager
         * task.
         */
        URL url;
        String directory;
        String fileName;
        String hash;
        /**
         * Installed entry of the same name, or null when no installed set was given.
         */
        FileEntry existingFile;
        /**
         * Expected byte count; 0 for the index and ToC requests.
         */
        int size;

        /**
         * Constructor for this download task.
         * @param fileUrl URL to download.
         * @param destDir Directory to download file(s) to.
         * @param destFile Name of file to write.
         * @param md5Hash Hash of the file, or null.
         * @param oldFile optional, the file entry of the existing file of the same name.
         * @param byteSize size in bytes of the download
         */
        DownloadTask(String fileUrl, String destDir, String destFile, String md5Hash, FileEntry oldFile, int byteSize) {
            this.directory = destDir;
            this.fileName = destFile;
            this.hash = md5Hash;
            this.size = byteSize;
            this.existingFile = oldFile;
            try {
                this.url = new URL(fileUrl);
            } catch (MalformedURLException mex) {
                Util.logError("MalformedURLException for: " + fileUrl);
                // A malformed URL ends the whole manager task, not just this file. finishTask
                // clears currentProtocol, which startFileUpdate checks after building its list.
                finishTask();
            }
        }
    }

    private DownloadFilesTask fileTask;
    private IndexDownloader indexTask;
    /**
     * Set by start; when true the terms prompt is skipped and startFileUpdate runs the file task
     * with no downloads.
     */
    private boolean silent;
    /**
     * Style of the live progress dialog; updateProgress replaces a spinner with a horizontal bar
     * once several files are downloading.
     */
    private int dialogStyle;
    /**
     * Filled by showAlert (what 0), logDebug (what 1) and logError (what 2), and drained by
     * flushMessages.
     */
    private ArrayList<Message> pendingMessages = new ArrayList<Message>();
    /**
     * Current stage; runState reads it to decide what the finished download was.
     */
    private TaskState state;
    private ArrayList<ProtocolSet> protocols;
    private ArrayList<Pair<String, String>> categories;
    /**
     * Id of a protocol being added through startAdding, or -1.
     */
    private int addingProtocolId;
    private Context context;

    private CompletionListener completionListener;
    private SetListener setListener;
    private ProgressDialog progressDialog;
    private ProtocolSet currentProtocol;

    /**
     * Id passed to start, or -1. Together with addingProtocolId it decides in onIndexReceived
     * whether a protocol is fetched or only the index is applied.
     */
    private int updateProtocolId;

    enum TaskState {
        TaskStateIndex,     // Downloading index.plist
        TaskStateToc,       // Downloading protocol ToC
        TaskStateFiles,     // Downloading protocol files
        TaskStateDone
    }

    /**
     * The progress dialog is built up front but shown only by showProgress, and it may be null
     * when there is neither a current activity nor a context.
     */
    DownloadManager(Context parentContext, SetListener setListener, CompletionListener completionListener) {
        this.setSetListener(setListener);
        this.setCompletionListener(completionListener);
        this.progressDialog = createProgressDialog(ProgressDialog.STYLE_SPINNER, parentContext);
        this.addingProtocolId = -1;
        this.updateProtocolId = -1;
        currentProtocol = null;
        attachContext(parentContext);
    }
    /**
     * Positive button of the terms dialog. A positive totalSize on the installed set first asks
     * about the size; otherwise the index download starts at once.
     */
    private void onUpdateConfirm(DialogInterface dialogInterface, int i) {
        ProtocolSet set = Util.getProtocolSetById(updateProtocolId);
        if (set.totalSize > 0) {
            dialogInterface.dismiss();
            showSizeWarning(set.totalSize);
        } else
            startIndexDownload();
    }

    private void onUpdateCancel(DialogInterface dialogInterface, int i) {
        finishTask();
    }

    private void onProgressCancel(DialogInterface dialogInterface) {
        Util.logCallerMethod();
        cancelAll();
    }

    /**
     * plist may be null, which onIndexReceived turns into a server-unavailable alert.
     */
    private void onIndexLoaded(IndexDownloader task, PropertyListHandler plist) {
        onIndexReceived(plist);
    }
    /**
     * Runs on this Handler's thread through post after the server acknowledged the download; the
     * result flag is not consulted.
     */
    private void onDownloadAcknowledged(Boolean b) {
        this.notifySetChanged(this, this.currentProtocol);
        this.flushMessages();
    }
    /**
     * Same as onDownloadAcknowledged but for an index-only refresh, so the listener gets a null
     * set.
     */
    private void onIndexAcknowledged(Boolean bool) {
        this.notifySetChanged(this, null);
        this.flushMessages();
    }
    /**
     * Used when a logged-in user's active protocol has a new acknowledgment set id. The receipt is
     * sent first, and its callback is posted back onto this Handler before the listener is
     * notified.
     */
    private void onLoginTermsAccepted(DialogInterface dialogInterface, int i) {
        UserAccount.acknowledgeReceipt(Util.getActiveProtocol(), (bool) -> {
            post(() -> this.onIndexAcknowledged(bool));
        });
        this.progressDialog.dismiss();
    }

    /**
     * Used when no acknowledgment is needed, so the listener is notified at once.
     */
    private void onTermsAccepted(DialogInterface dialogInterface, int i) {
        this.notifySetChanged(this, null);
        this.flushMessages();
    }
    private void onSizeDownloadClicked(DialogInterface dialog, int which) {
        this.startIndexDownload();
        dialog.dismiss();
    }

    /**
     * Declining the size warning ends the task the same way as declining the terms.
     */
    private void onSizeCancelClicked(DialogInterface dialog, int which) {
        this.finishTask();
        dialog.dismiss();
    }

    private void notifyComplete(DownloadManager manager) {
        if (this.completionListener != null)
            this.completionListener.onComplete(manager);
    }

    private void notifySetChanged(DownloadManager manager, ProtocolSet set) {
        if (this.setListener != null)
            this.setListener.onSetChanged(manager, set);
    }

    /**
     * Prefers Util's current activity over the given context, because a dialog needs an activity
     * window, and returns null when neither exists. Cancelling the dialog cancels the whole
     * download through cancelAll.
     */
    private ProgressDialog createProgressDialog(int style, Context context) {
        if (Util.getCurrentActivity() != null)
            context = Util.getCurrentActivity();
        if (context == null)
            return null;
        ProgressDialog progressDialog = new ProgressDialog(context);
        // Recorded so updateProgress knows whether the live dialog is still a spinner.
        this.dialogStyle = style;
        progressDialog.setProgressStyle(style);
        progressDialog.setCancelable(true);
        progressDialog.setMessage("Downloading...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener((dialog) -> {
            onProgressCancel(dialog);
        });
        return progressDialog;
    }



    /* ------------------- TOC Start -------------------- */
    private void startFileUpdate(ProtocolSet set, ProtocolSet existingSet) {
        // Set before any early return, so runState treats the next completed download as the file
        // batch.
        state = TaskState.TaskStateFiles;
        set.downloadedToc = true;

        // Aborts if the new set lists no files, or if an existing installed set is incomplete.
        if (!set.loadFromTemp() || existingSet != null && !existingSet.isValid()) {
            Util.logDebugMessage("Failed to load sets");
            finishTask();
            return;
        }

        //Build selection set
        FileIndex fileIndex = set.fileIndex;
        HashMap<String, FileEntry> files = fileIndex.files;
        HashMap<String, FileEntry> extras = fileIndex.extras;

        ArrayList<DownloadTask> tasks = new ArrayList<DownloadTask>();
        // Kept as long because the byte sizes of every file and extra are summed here.
        long totalSize = 0;
        for (FileEntry file : files.values()) {
            Util.logDebugMessage("Setting up for update: " + file.fileName);
            // existingFile is the installed entry with the same name. It is null when no installed
            // set is passed, as on the update path.
            tasks.add(new DownloadTask(file.url, set.getTempPath(), file.fileName, file.hash, existingSet != null ? existingSet.fileIndex.files.get(file.fileName) : null, file.size));
            totalSize += file.size;
        }

        for (FileEntry extra : extras.values()) {
            Util.logDebugMessage("Setting up for update: " + extra.fileName);
            tasks.add(new DownloadTask(extra.url, set.getTempPath(), extra.fileName, extra.hash, existingSet != null ? existingSet.fileIndex.extras.get(extra.fileName) : null, extra.size));
            totalSize += extra.size;
        }
        // A malformed file URL has already finished the task in DownloadTask.
        if (this.currentProtocol == null)
            return;

        progressDialog.setMessage("Copying old files...");


        // In silent mode no DownloadTask is handed over, so no file is fetched and no storage
        // space is checked.
        if (this.silent) {
            fileTask = new DownloadFilesTask(this, Util.StorageLocation.None, null);
            fileTask.execute();
        } else {
            // None ends the task with a queued out-of-space message rounded up to whole megabytes:
            // 5,500,000 bytes gives 5,500,000 / 1024 / 1024 = 5, plus 1, so 6.
            Util.StorageLocation location = Util.chooseStorageLocation(totalSize);
            if (location == Util.StorageLocation.None) {
                Util.queueMessage(
                        R.string.outOfSpaceSubject,
                        Util.formatString(R.string.notEnoughSpaceMessage, ((totalSize / 1024 / 1024) + 1)),
                        null,
                        false,
                        false,
                        false,
                        false
                );
                finishTask();
                return;
            }
            // The chosen location is stored on the set; runState later moves the temp folder
            // within it.
            set.storageLocation = location;
            fileTask = new DownloadFilesTask(this, location, existingSet);
            fileTask.execute(tasks.toArray(new DownloadTask[0]));
        }
    }
    private void startTocDownload() {
        String tocUrl;
        // The ToC is fetched like any file, and runState then sees TaskStateToc and starts the
        // file update.
        state = TaskState.TaskStateToc;
        // A positive pk selects the database ToC request; otherwise the request names the protocol
        // id and the app's index file.
        if (this.currentProtocol.pk > 0) {
            tocUrl = "https://www.vendor.example/getTocDB.php?setPK=" + this.currentProtocol.pk;
        } else {
            tocUrl = "https://www.vendor.example/getToc.php?op=replacefiles&protocol=" + this.currentProtocol.protocolId;
            tocUrl +=  "&indexFile=" + Util.formatString(R.string.indexFile);
        }
        tocUrl += "&debug=" + Util.isDebugBuild();
        // updating is sent as true when updateProtocolId is -1, the case reached through
        // startAdding.
        tocUrl += "&updating=" + (updateProtocolId == -1);
        // A non-default server URL is forwarded by host name; a malformed one is logged and the
        // parameter left out.
        if (!AppState.getInstance().serverUrl.equals("https://api.vendor.example/")) {
            try {
                tocUrl += "&server=" + (new URL(AppState.getInstance().serverUrl)).getHost();
            } catch (MalformedURLException ex) {
                Util.logException(ex);
            }
        }
        // The ToC is written as toc.xml under the protocol's temp path on internal storage, with
        // no hash and size 0.
        fileTask = new DownloadFilesTask(this, Util.StorageLocation.Internal, null);
        DownloadTask downloadTask = new DownloadTask(tocUrl, this.currentProtocol.getTempPath(), "toc.xml", null, null, 0);
        fileTask.execute(downloadTask);
    }
    /* ------------------- TOC End ---------------------- */


    /**
     * Finalizes any pending operations. This can be called to clean up any pending operations.
     */
    private void finishTask() {
        if (this.completionListener == null && this.setListener == null)        // If there's no one to notify, don't even attempt to finish.
            return;
        Util.logCallerMethod();
        // Clearing both task fields stops showProgress and attachContext from showing the dialog
        // for this task again.
        this.fileTask = null;
        this.indexTask = null;
        // Listeners are notified before the queued messages are delivered and the dialog is
        // dismissed.
        notifyComplete(this);
        this.flushMessages();
        this.progressDialog.dismiss();
        // The partly fetched protocol is cleaned up last; the null currentProtocol is what
        // startFileUpdate checks after building its tasks.
        if (this.currentProtocol != null) {
            this.currentProtocol.cleanup();
            this.currentProtocol = null;
        }
    }

    /**
     * Called with the results of downloading the index.plist, when complete. Checks for protocol information and attempts to download protocol content and display to the user.
     * @param propertyList The downloaded, parsed property list document - or null if there was an error during download.
     */
    private void onIndexReceived(PropertyListHandler propertyList) {
        AppState appState = AppState.getInstance();
        if (propertyList == null) {
            showAlertResource(
                    R.string.serverUnavailableSubject,
                    R.string.serverUnavailableMessage,
                    false,
                    false);
            finishTask();
            return;
        }
        // Both lists must parse, otherwise an error is logged and the task ends.
        this.protocols = Util.parseProtocolList(propertyList);
        this.categories = Util.parseCategories(propertyList);
        if (this.protocols == null || this.categories == null) {
            logError("Index contains no information. Please try again momentarily.");
            finishTask();
            return;
        }

        HashMap<String, Object> downloadInformation = (HashMap<String, Object>)propertyList.root;
        Util.logDebugMessage("Checking online: " + downloadInformation.get("online"));
        // An offline index queues the alert, but in debug mode the task continues.
        if (!Util.getBooleanFromMap(downloadInformation, "online")) {
            showAlertResource(
                    R.string.serverUnavailableSubject,
                    R.string.serverUnavailableMessage,
                    false,
                    false);
            if (Util.getDebugMode() != Util.getDebugModeDebug()) {
                finishTask();
                return;
            }
        }
        // The terms text fills its {location} and {name} placeholders, then gets an optional
        // preface; an override replaces the result entirely.
        appState.tosText = (String)downloadInformation.get("TermsOfService");
        appState.tosText = appState.tosText.replace("{location}", Util.getTosLocation());
        appState.tosText = appState.tosText.replace("{name}", Util.getAppFriendlyName());
        if (Util.getTosPreface() != null)
            appState.tosText = Util.getTosPreface() + "\n\n" + appState.tosText;
        if (Util.getTosOverride() != null)
            appState.tosText = Util.getTosOverride();
        appState.tosVersion = (String)downloadInformation.get("TOSVersion");
        appState.messages = new ArrayList<>();
        ArrayList<HashMap<String, Object>> messageList = (ArrayList<HashMap<String, Object>>)downloadInformation.get("messages");
        if (messageList != null)
            appState.messages.addAll(messageList);
        // The global minimum version is always stored. For an add or update, an older app version
        // gets the store dialog and ends the task.
        int globalAndroidReq = Util.getIntFromMap(downloadInformation, "minGlobalAndroidVersionCode");
        appState.minGlobalAndroidVersionCode = globalAndroidReq;
        if (this.addingProtocolId > -1 || this.updateProtocolId > -1) {
            if (appState.appVersionCode < globalAndroidReq) {
                Util.showGooglePlayDialog(
                        R.string.appUpdateRequiredSubject,
                        Util.formatString(R.string.appUpdateRequiredGlobalMessage, Util.getAppFriendlyName()),
                        "https://vendor.example/customAppDownload.php?platform=android&bundleID=" + Util.getPackageSuffix());
                finishTask();
                return;
            }
            // An adding id wins over the update id when both are set.
            this.currentProtocol = Util.findProtocolInList(this.addingProtocolId == -1 ? this.updateProtocolId : this.addingProtocolId, this.protocols);
            // An id that the downloaded index no longer lists ends the task with an alert.
            if (this.currentProtocol == null) {
                showAlertResource(R.string.protocolUnavailableSubject, R.string.protocolUnavailableDefaultReason, false, false);
                finishTask();
                return;
            }
            // A set that should not notify is refused with its offlineReason, except in debug
            // builds.
            if (!currentProtocol.shouldNotify() && !Util.isDebugBuild()) {
                showAlert(R.string.protocolUnavailableSubject,
                        Util.formatString(R.string.protocolUnavailableMessage, this.currentProtocol.offlineReason),
                        false,
                        false);
                finishTask();
                return;
            }
            if (!this.currentProtocol.checkGooglePlay()) {
                finishTask();
                return;
            }
            // Leftover temp data for the set is cleared before the ToC download writes into its
            // temp path.
            this.currentProtocol.cleanup();
            startTocDownload();
        } else {
            // Taking the acknowledgment set id before applyIndex shows whether the refreshed index
            // changed it; 0 stands for no active protocol.
            int previousVersion = Util.getActiveProtocol() != null ? Util.requireActiveProtocol().acknowledgmentSetId : 0;
            appState.applyIndex(this.protocols, this.categories, null);
            appState.touch();
            DialogInterface.OnClickListener termsListener;
            if (UserAccount.isLoggedIn() && Util.getActiveProtocol() != null && Util.requireActiveProtocol().acknowledgmentSetId != previousVersion)
                termsListener = (dialogInterface, i) -> {
                    this.onLoginTermsAccepted(dialogInterface, i);
                };
            else
                termsListener = (dialogInterface, i) -> {
                    this.onTermsAccepted(dialogInterface, i);
                };
            // If this terms version was already accepted, the listener is called directly with a
            // null dialog, which neither listener reads.
            if (!appState.tosVersion.equals(appState.acceptedTosVersion)) {
                Util.showTermsOfService(termsListener, null);
            } else {
                termsListener.onClick(null, 0);
            }
            this.progressDialog.dismiss();
        }
    }

    /**
     * Delivers the queued messages: alerts are queued for display, errors are logged and debug messages are logged together.
     */
    private void flushMessages() {

        // Without a context the queue is left for a later call; only checkMessages runs.
        AppState.getInstance().checkMessages();

        if (this.context == null)
            return;
        StringBuilder messageLog = new StringBuilder();
        // Messages are drained oldest first. Debug text is joined into one log entry, while each
        // alert and error is handled on its own.
        while (this.pendingMessages.size() > 0) {
            Message msg = pendingMessages.remove(0);
            Bundle bundle = msg.getData();
            switch (msg.what) {
                case 0:
                    Util.queueMessage(
                            bundle.getInt("subjectResId"),
                            bundle.getString("messageString"),
                            null, bundle.getBoolean("email"),
                            false, false, false);
                    break;
                case 1:
                    messageLog.append(bundle.getString("messageString")).append("\n");
                    break;
                case 2:
                    Util.logError(bundle.getString("messageString"));
                    break;
            }
        }
        if (messageLog.length() == 0)
            return;
        Util.logDebug(messageLog.toString());
    }

    /**
     * Shows the progress dialog, if a task is currently executing.
     */
    private void showProgress() {
        // Nothing is shown unless a file task exists and a context is attached. If no dialog can
        // be built, the download is cancelled rather than run without one.
        if (this.fileTask == null || this.context == null)
            return;
        if (this.progressDialog == null)
            this.progressDialog = createProgressDialog(ProgressDialog.STYLE_SPINNER, this.context);
        if (this.progressDialog == null) {
            cancelAll();
            return;
        }
        this.progressDialog.show();
    }

    /* DownloadCallbacks */

    @Override
    public void logDebug(String message) {
        Bundle bundle = new Bundle();
        bundle.putString("messageString", message);
        Message messageObject = Message.obtain();
        messageObject.setData(bundle);
        messageObject.what = 1;
        this.pendingMessages.add(messageObject);
        Util.logDebugMessage("DEBUG: " + message);
    }

    @Override
    public void logError(String message) {
        // Errors are tagged with the display name of the protocol being downloaded, if any.
        if (this.currentProtocol != null)
            message = message + "\n\nDownloading protocol: " + this.currentProtocol.display + "\n";
        Bundle bundle = new Bundle();
        bundle.putString("messageString", message);
        Message messageObject = Message.obtain();
        messageObject.setData(bundle);
        messageObject.what = 2;
        this.pendingMessages.add(messageObject);
        Util.logDebugMessage("ERROR: " + message);
    }

    @Override
    public void reportException(Exception e) {
        // The error names a frame taken from the current thread's stack trace together with the
        // exception text.
        logError("Unexpected exception at " +
                Thread.currentThread().getStackTrace()[3].toString() + ":\n" +
                e.toString());
    }

    @Override
    public void showAlert(int subjectResId, String message, boolean sendAsEmail, boolean prependProtocolName) {
        // The protocol name is added only on request and only while a protocol is set.
        if (prependProtocolName && this.currentProtocol != null)
            message = message + "\n\nDownloading protocol: " + this.currentProtocol.display + "\n";
        Bundle bundle = new Bundle();
        bundle.putString("messageString", message);
        bundle.putInt("subjectResId", subjectResId);
        bundle.putBoolean("email", sendAsEmail);
        Message messageObject = Message.obtain();
        messageObject.setData(bundle);
        messageObject.what = 0;
        this.pendingMessages.add(messageObject);
        Util.logDebugMessage("ALERT: " + message);
    }

    @Override
    public void cancelTask() {
        Util.logCallerMethod();
        this.finishTask();
    }


    @Override
    public void runState(ByteArrayOutputStream outputStream) {
        Util.logDebugMessage("state = " + this.state);
        AppState appState = AppState.getInstance();
        // Each case handles the end of one stage and starts the next.
        switch (this.state) {
            case TaskStateIndex:
                //Index is loaded. Mark the OS as reported.
                if (!appState.reportedOs) {
                    appState.reportedOs = true;
                    appState.save();
                }

                //Parse Index
                this.indexTask = new IndexDownloader((IndexDownloader task, PropertyListHandler plist) -> {
                    onIndexLoaded(task, plist);
                });
                // The index.plist saved by the index download is parsed from internal storage, and
                // onIndexLoaded continues with the result.
                this.indexTask.execute(Util.resolveFile("index.plist", Util.StorageLocation.Internal));
                break;
            case TaskStateToc:
                //ToC was downloaded. Now retrieve the set's files.
                if (this.addingProtocolId > -1)
                    startFileUpdate(this.currentProtocol, Util.getProtocolSetById(this.addingProtocolId));
                else if (updateProtocolId > -1)
                    startFileUpdate(this.currentProtocol, null);
                else {
                    logError("TaskStateToc with _adding and _update both -1");
                    finishTask();
                }
                break;
            case TaskStateFiles:
                // Files are downloaded; move them into place and install the protocol.
                ProtocolSet set = this.currentProtocol;
                // When adding, the lock is taken on the installed set object, so other code
                // synchronizing on it waits for the move; otherwise the new set is locked.
                if (this.addingProtocolId > -1)
                    set = Util.getProtocolSetById(this.addingProtocolId);
                synchronized (set) {
                    // The temp folder is renamed to the set's path on the same storage location; a
                    // failure ends the task before any state is saved.
                    if (!Util.moveFile(this.currentProtocol.getTempPath(),
                            this.currentProtocol.storageLocation,
                            this.currentProtocol.getPath(),
                            this.currentProtocol.storageLocation)) {
                        Util.logError("Failed to rename tmp folder.");
                        finishTask();
                        return;
                    }
                }
                // The set is marked downloaded and its user data and text loaded before applyIndex
                // puts it into the app state, so the saved state holds the installed set.
                this.currentProtocol.downloaded = true;
                this.currentProtocol.saveUserData();
                this.currentProtocol.loadExtractedText();

                appState.applyIndex(this.protocols, this.categories, this.currentProtocol);
                appState.saveProtocol(this.currentProtocol, false);
                appState.save();
                this.currentProtocol.showAlerts();

                // Logged-in users reach the listener only after the receipt is acknowledged and
                // posted back onto this Handler; others are notified at once.
                UserAccount.markDownloadPending(this.currentProtocol);
                if (UserAccount.isLoggedIn()) {
                    UserAccount.sendDownloadLog(this.currentProtocol, true, null);
                    UserAccount.acknowledgeReceipt(this.currentProtocol, (bool) -> {
                        post(() -> onDownloadAcknowledged(bool));
                    });
                } else {
                    this.notifySetChanged(this, this.currentProtocol);
                    this.flushMessages();
                }
                this.progressDialog.dismiss();
                appState.touch();
                break;
        }
    }

    @Override
    public void setMaxProgress(int maxProgress) {
        // Bytes are shown as kilobytes: 2,097,152 gives a maximum of 2048. A size of 0 or less
        // falls back to 100.
        if (maxProgress <= 0)
            this.progressDialog.setMax(100);
        else
            this.progressDialog.setMax(maxProgress / 1024);
    }

    /**
     * Queues an alert whose body is taken from a string resource.
     * @param subjectResId The string resource to use for the subject.
     * @param messageResId The resource for the string to use in the body.
     * @param sendAsEmail Specifies whether the message should be sent by email.
     * @param prependProtocolName Specifies whether the name of the protocol should automatically be added to this message.
     */
    @Override
    public void showAlertResource(int subjectResId, int messageResId, boolean sendAsEmail, boolean prependProtocolName) {
        this.showAlert(
                subjectResId,
                Util.formatString(messageResId),
                sendAsEmail,
                prependProtocolName);
    }

    @Override
    public void updateProgress(Integer ... progress) {
        // progress holds bytes done, the index of the current file and the file count. With more
        // than one file the spinner is replaced once; for example {5120, 0, 3} shows Downloading 1
        // of 3... at 5 KB.
        if (progress.length > 2) {
            if (progress[2] > 1) {
                if (this.dialogStyle == ProgressDialog.STYLE_SPINNER) {
                    ProgressDialog oldProgressDialog = this.progressDialog;
                    // Without a current activity the switch is put off, and this update's progress
                    // value is dropped too.
                    if (Util.getCurrentActivity() == null)
                        return;
                    this.progressDialog = this.createProgressDialog(ProgressDialog.STYLE_HORIZONTAL, this.context);
                    // The new bar keeps the old maximum, and the old dialog is dismissed only
                    // after the new one is shown.
                    this.progressDialog.setMax(oldProgressDialog.getMax());
                    this.progressDialog.setProgressNumberFormat("%1d KB/%2d KB");
                    showProgress();
                    oldProgressDialog.dismiss();
                }
                this.progressDialog.setMessage("Downloading " + (progress[1]+1) + " of " + progress[2] + "...");
            }
        }
        if (this.progressDialog != null)
            this.progressDialog.setProgress(progress[0] / 1024);
    }

    /* End DownloadCallbacks */


    /* DownloadManager */


    /**
     * Starts the process of checking for protocol updates.
     * @param protocolId Specifies the ID of the protocol to be updated.
     * @param silent Specifies whether to prompt the user before updating or to install automatically.
     */
    void start(int protocolId, boolean silent) {
        // silent skips the terms prompt, and startFileUpdate then sends no file downloads.
        this.updateProtocolId = protocolId;
        this.silent = silent;
        if (silent)
            startIndexDownload();
        else
            Util.showTermsOfService((dialog, which) -> {
                this.onUpdateConfirm(dialog, which);
            }, (dialog, which) -> {
                this.onUpdateCancel(dialog, which);
            });
    }

    /**
     * Begins an asynchronous download of the index.plist file from the server.
     * This will prompt the user with information about the operation as it happens.
     *
     */
    void startIndexDownload() {
        // Any service override is cleared before a new index fetch.
        if (AppState.serviceOverride != null) {
            AppState.serviceOverride.clear();
        }
        // Without a network, an alert is queued and finishTask delivers it at once.
        if (!Util.isNetworkConnected()) {
            this.showAlertResource(
                    R.string.noNetworkConnectionSubject,
                    R.string.noNetworkConnectionMessage,
                    false,
                    false);
            this.finishTask();
            return;
        }
        String indexUrl;
        state = TaskState.TaskStateIndex;
        indexUrl = "https://www.vendor.example/getIndexDB.php?device=android&os=" + Build.VERSION.SDK_INT;
        // new stays true until runState first handles a downloaded index and sets reportedOs.
        indexUrl += "&new=" + !AppState.getInstance().reportedOs;
        indexUrl += "&debug=" + (Util.getDebugMode() == Util.getDebugModeDebug());
        if (Util.hasTargetId())
            indexUrl = indexUrl + "&setMeta=" + Util.getTargetId();
        if (!AppState.getInstance().serverUrl.equals("https://api.vendor.example/")) {
            try {
                indexUrl += "&server=" + (new URL(AppState.getInstance().serverUrl)).getHost();
            } catch (MalformedURLException ex) {
                Util.logException(ex);
            }
        }
        this.fileTask = new DownloadFilesTask(this, Util.StorageLocation.Internal, null);
        // The index is saved as index.plist on internal storage, where runState resolves it.
        DownloadTask task = new DownloadTask(indexUrl, "", "index.plist", null, null, 0);
        this.fileTask.execute(task);
        // The dialog is shown after fileTask is set, because showProgress requires a file task.
        this.showProgress();
    }

    /**
     * Cancels the current operation and future operations (does not continue on to next step).
     */
    void cancelAll() {
        Util.logCallerMethod();
        // Only the running task is cancelled, and the file task is checked first.
        if (this.fileTask != null && this.fileTask.getStatus() == AsyncTask.Status.RUNNING)
            this.fileTask.cancel(true);
        else if (this.indexTask != null && this.indexTask.getStatus() == AsyncTask.Status.RUNNING)
            this.indexTask.cancel(true);
        // finishTask runs while the listeners are still set, so the completion listener hears of
        // the cancel; clearing them afterwards makes later finishTask calls return at once.
        this.finishTask();
        this.setSetListener(null);
        this.setCompletionListener(null);
    }

    /**
     * Displays a warning to the user to allow them to decide whether to download.
     * @param bytes The size of the download, in bytes. The conversion to MB will be computed automatically.
     */
    void showSizeWarning(double bytes){
        // Built on Util's current activity rather than the manager's context. The size goes to the
        // string in megabytes, so 3,145,728 bytes becomes 3.0.
        AlertDialog.Builder builder = new AlertDialog.Builder(Util.getCurrentActivity());
        builder.setMessage(Util.formatString(R.string.sizeWarning, (bytes / 1024 / 1024)))
                .setTitle(R.string.sizeWarningSubject)
                .setCancelable(true)
                .setPositiveButton(R.string.download, (dialog, id) -> onSizeDownloadClicked(dialog, id))
                .setNegativeButton(R.string.cancel, (dialog, id) -> onSizeCancelClicked(dialog, id));
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    // Context Wrapper
    void attachContext(Context context) {
        // Attaching a context while a download or index parse is running shows the progress dialog
        // again.
        this.context = context;
        if (context == null)
            return;
        if (this.fileTask != null && this.fileTask.getStatus() == AsyncTask.Status.RUNNING)
            this.showProgress();
        else if (this.indexTask != null && this.indexTask.getStatus() == AsyncTask.Status.RUNNING)
            this.showProgress();
    }

    // Methods to let the listener know what the active set is.
    void setCompletionListener(CompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    void setSetListener(SetListener setListener) {
        this.setListener = setListener;
    }

    void setAddingProtocolId(int protocolId) {
        this.addingProtocolId = protocolId;
    }

    /**
     * Starts the index download directly, without the terms prompt that start shows.
     */
    void startAdding(int protocolId) {
        this.setAddingProtocolId(protocolId);
        this.startIndexDownload();
    }

}
