/*
 * Settings screen that lists the protocol sets, runs index and protocol downloads, offers queued
 * updates, and serves the help and e-mail menus. The field downloadManager holds at most one
 * running download. Each listener clears it when it reports, and each starter either creates a new
 * manager or retargets the running one with attachContext, setSetListener and
 * setCompletionListener. The enabled state of the add and update buttons works as a re-entry
 * guard: a start method disables them, and onComplete, checkForUpdates or onResume enables them
 * again. pendingUpdates is a queue of sets with updates that showUpdateDialog(null) takes from,
 * one dialog at a time, between downloads.
 */
package com.draritia.pppbase;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.draritia.PPPLakesRegionEMSGuidelines.R;

import java.util.ArrayList;

public class SettingsFragment extends ListFragment implements SettingsCallbacks, DownloadManager.CompletionListener
{
    /**
     * The single download in flight, or null when none runs. Every code path that starts a
     * download checks this first, and every download callback sets it back to null.
     */
    private         DownloadManager      downloadManager;
    /**
     * Queue of sets waiting to be offered as updates. Null means no update round is active; an
     * empty list is set to null the next time showUpdateDialog(null) runs.
     */
    private         ArrayList<ProtocolSet> pendingUpdates;
    private         ImageButton          addButton;
    private         ImageButton          updateButton;

    /**
     * Listener for startBackgroundIndexDownload, which has no screen to update. It only frees the
     * slot so a later download can start.
     */
    public  DownloadManager.SetListener protocolListener = new DownloadManager.SetListener()
    {
        @Override
        public void onSetChanged(DownloadManager manager, ProtocolSet set)
        {
            downloadManager = null;
        }
    };

    /**
     * Completion counterpart of protocolListener for background index downloads. Unlike this
     * fragment's own onComplete, it leaves the buttons and the update queue alone.
     */
    public DownloadManager.CompletionListener
                            cancelListener = new DownloadManager.CompletionListener()
    {

        @Override
        public void onComplete(DownloadManager manager)
        {
            downloadManager = null;
        }
    };

    //
    // Abstract satisfactions
    //
    @Override
    public boolean          isSettingsEnabled()
    {
        // Always true, so the settings controls stay available.
        return true;
    }

    /**
     * Both query and refresh callbacks do nothing here; the list is rebuilt by refreshList
     * instead.
     */
    @Override
    public void             onQueryChanged(String newText)
    {
    }

    @Override
    public void             onRefresh()
    {
    }

    //
    // Miscellaneous
    //

    private void            checkForUpdates()
    {
        // Re-enabling here releases the guard that startUpdateCheck set before the index download.
        addButton.setEnabled(true);
        updateButton.setEnabled(true);

        // Reads the updateAvailable flags as they stand once the index download has reported. For
        // example, with three sets where only B and C carry the flag, the queue becomes [B, C].
        pendingUpdates = new ArrayList<ProtocolSet>();
        for (ProtocolSet set : AppState.getInstance().getProtocolSets()) {
            if (set.updateAvailable) {
                pendingUpdates.add(set);
            }
        }

        // An empty queue is turned into null so that onComplete and onProtocolReady do not treat
        // it as an active update round.
        if (pendingUpdates.size() == 0) {
            pendingUpdates = null;
            Util.queueMessageResource(R.string.noUpdatesAvailableSubject,
                    R.string.noUpdatesAvailableMessage, null, false, false,
                    false, false);
        }

        if (pendingUpdates != null) {
            // Passing null makes showUpdateDialog take the head of the queue rather than a given
            // set.
            showUpdateDialog(null);
        }
    }


    //
    // Menu and buttons
    //

    private void            startAddProtocol()
    {
        // Enqueue a message to download the index if need be,
        // then add the given protocol.  If already downloaded, use
        // existing JSONObject
        if (!addButton.isEnabled()) {
            return;
        }

        // Logs the calling method's name for tracing.
        Util.logCallerMethod();

        // Disabled first so that a second tap during the download is rejected by the isEnabled
        // check above.
        addButton.setEnabled(false);

        // A targeted build offers one fixed protocol, so adding means downloading that id. If one
        // is already active, the method logs an error and returns with the add button still
        // disabled.
        if (Util.hasTargetId()) {
            if (Util.getActiveProtocol() != null) {
                Util.logError(Util.formatString(R.string.protocolAlreadyAddedMessage));
                return;
            } else {
                startProtocolDownload();
            }
        } else {
            // Index needs to be downloaded
            updateButton.setEnabled(false);

            // Open the add screen directly unless the index needs refreshing
            if (!AppState.getInstance().needsIndexRefresh()) {
                // The update button, disabled above, is enabled again by onResume when this
                // fragment returns from the add screen.
                openAddProtocolScreen();
            } else {
                // Once the index arrives, onAddProtocolDownloaded frees the slot and opens the add
                // screen.
                DownloadManager.SetListener listener =
                        (manager, set) -> onAddProtocolDownloaded(manager, set);

                // Starts a new download only if none is running. Otherwise the running download is
                // pointed at this listener, so its result opens the add screen instead of reaching
                // the caller that started it.
                if (downloadManager == null) {
                    downloadManager = new DownloadManager(getActivity(), listener,
                            this);
                    downloadManager.startIndexDownload();
                } else {
                    downloadManager.attachContext(getActivity());
                    downloadManager.setSetListener(listener);
                    downloadManager.setCompletionListener(this);
                }
            }
        }
    }

    private void            onAddProtocolDownloaded(DownloadManager manager, ProtocolSet set)
    {
        // Frees the slot before leaving the screen so a later add or update can start a new
        // download.
        downloadManager = null;
        openAddProtocolScreen();
    }

    private void            openAddProtocolScreen()
    {
        // Built from the app-wide context from Util rather than the fragment's activity.
        startActivity(new Intent(Util.getContext(), AddProtocolActivity.class));
    }

    private void            startUpdateCheck()
    {
        // Same guard pattern as startAddProtocol. It ignores taps while an add or update is under
        // way.
        if (!updateButton.isEnabled()) {
            return;
        }

        addButton.setEnabled(false);
        updateButton.setEnabled(false);

        // The update check is an index download. Its result is read from the sets' updateAvailable
        // flags in checkForUpdates.
        DownloadManager.SetListener listener =
                (manager, set) -> onUpdateCheckDone(manager, set);

        // The running download, if any, is reused with the new listener instead of starting a
        // second one.
        if (downloadManager == null) {
            downloadManager = new DownloadManager(getActivity(),
                    listener, this);
            downloadManager.startIndexDownload();
        } else {
            downloadManager.attachContext(getActivity());
            downloadManager.setSetListener(listener);
            downloadManager.setCompletionListener(this);
        }
    }

    private void            onUpdateCheckDone(DownloadManager manager, ProtocolSet set)
    {
        // Cleared before checkForUpdates, because a Yes in the update dialog calls
        // downloadProtocol, which starts a new manager only when this field is null.
        downloadManager = null;
        checkForUpdates();
    }

    private void            reportOutdatedProtocol()
    {
        AppState appState = AppState.getInstance();
        // The set reported on is always the active one, not the one selected in the list.
        final ProtocolSet set = Util.getActiveProtocol();

        // Every early exit below queues a message or shows the set's own notice instead of opening
        // the confirmation dialog.
        if (set == null) {
            Util.queueMessageResource(R.string.reportOutdatedProtocolSubject,
                    R.string.reportOutdatedProtocolNoneSelectedMessage,
                    null, false, false, false, false);
            return;
        }

        // If can be updated, then fire off update procedure
        if (set.discontinued) {
            // A discontinued set is reported before any update is offered, and only the first of these
            // three actions runs.
            set.showDiscontinued(true);
            return;
        } else if (set.updateAvailable) {
            set.showUpdateAvailable(true);
            return;
        } else if (set.isOutdated) {
            set.showOutdated(true);
            return;
        }

        // Check for index update
        if (appState.needsIndexRefresh()) {
            // A stale index is reported before any stored update text, because that text may be
            // out of date.
            Util.queueMessageResource(R.string.reportOutdatedProtocolSubject,
                    R.string.reportOutdatedProtocolNeedsRefreshMessage, null,
                    false, false, false, false);
            return;
        }

        // If update information is available, just show it.
        if (set.updateInformation != null) {
            // Stored update information for the set is shown in place of asking the user to send a
            // report.
            Util.queueMessage(R.string.reportOutdatedProtocolSubject,
                    Util.formatString(R.string.reportOutdatedProtocolUpdateInformationMessage,
                            set.display, set.updateInformation), null, false, false, false, false);
            return;
        }

        // Reached only when the set is neither flagged nor explained and the index is current. It
        // asks the user to confirm before composing a report e-mail.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Do you believe that the protocol for " +
                set.display + " is out of date?")
                .setTitle("Report Outdated Protocol")
                .setCancelable(true)
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // The body is a fill-in template with prompts for the user. It is
                                // passed to Util.sendEmail with the support address and a subject
                                // naming the set.
                                String m = "Please be as detailed as possible about what needs to be updated. Please include:";
                                m += "\n*If this is a new update, when does it take effect?";
                                m += "\n*If there's been a general update, which protocols have changed?";
                                m += "\n*If a protocol is missing, which one?";
                                m += "\n*If a protocol is wrong or out of date, which one and what is wrong?";
                                m += "\n\nFinally, please check your e-mail for follow-up questions and responses. All received reports are answered promptly!";
                                Util.sendEmail("support@medref.example", "Update Request: " + set.display, m, false, null);
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // Only non-targeted builds hold several sets, so only they suggest
                                // that the user may mean a different protocol.
                                if (!Util.hasTargetId()) {
                                    Util.queueMessageResource(R.string.reportOutdatedProtocolSubject,
                                            R.string.reportOutdatedProtocolDifferentProtocolMessage, null,
                                            false, false, false, false);
                                }
                                dialog.dismiss();
                            }
                        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // The index is ready; continue with the targeted protocol
    private void            onIndexDownloaded(DownloadManager manager, ProtocolSet set)
    {
        // Freed so startProtocolDownload creates a new manager instead of retargeting the finished
        // one.
        downloadManager = null;
        // If appState.lastCheck is still null at this point, startProtocolDownload starts another
        // index download that comes back here. Otherwise it downloads the target protocol.
        startProtocolDownload();
    }

    private void            onProtocolDownloaded(DownloadManager manager, ProtocolSet set)
    {
        Util.logCallerMethod();
        downloadManager = null;
        // The downloaded set always becomes active here. onProtocolReady, by contrast, keeps an
        // unrelated active set.
        AppState.getInstance().setActiveProtocol(set, false);
        refreshList();
        // Only the add button is re-enabled here; the update button waits for onComplete or
        // onResume.
        addButton.setEnabled(true);
        updateButtonVisibility();
        new ReceiptDialog(set).show();

        // A non-null md5 in the file index marks restricted content, so the user is prompted for
        // its password right after the receipt dialog.
        if (set.fileIndex.md5 != null) {
            // Restricted content is present
            Util.promptRestrictedPassword(R.string.restrictedContentPromptInitial);
        }
    }

    private void            onDownloadSuccess(DownloadManager manager, ProtocolSet set)
    {
        Util.logCallerMethod();
        // The download may report from another thread. runOnUiThread runs the handler at once on
        // the UI thread, or posts it there otherwise, before any list or dialog work.
        Util.getTabsActivity().runOnUiThread(() -> onProtocolReady(set));
    }

    private void            onDownloadRetry(int targetId, DownloadManager manager, ProtocolSet set)
    {
        // Reached when downloadProtocol retargeted a download that was already running. Once that
        // one reports, the slot is free, and the call below starts a new adding download for the
        // id that was asked for.
        downloadManager = null;
        downloadProtocol(targetId);
    }

    private void            onProtocolReady(ProtocolSet set)
    {
        downloadManager = null;
        AppState appState = AppState.getInstance();
        // Replaces the active set only in debug builds, when none is active, or when the download
        // is a newer copy of the active protocol. Otherwise an update to a different set leaves
        // the user's current selection as it is.
        if (Util.isDebugBuild() || (Util.getActiveProtocol() == null) || (Util.getActiveProtocol().protocolId == set.protocolId)) {
            appState.setActiveProtocol(set, false);
        }
        new ReceiptDialog(set).show();
        refreshList();

        // Continues the update round with the next queued set. The restricted-content prompt is
        // shown only when no round is active. For example, with queue [A, B], after A downloads B
        // is offered; after B downloads, the queue is empty but not null, so
        // showUpdateDialog(null) nulls it and the prompt is skipped for B.
        if (pendingUpdates != null) {
            showUpdateDialog(null);
        } else {
            if (set.fileIndex.md5 != null) {
                // Restricted content is present
                Util.promptRestrictedPassword(R.string.restrictedContentPromptInitial);
            }
        }
    }

    private void            onAddButtonClick(View view)
    {
        startAddProtocol();
    }

    private void            onUpdateButtonClick(View view)
    {
        startUpdateCheck();
    }

    private void            onEmailOptionSelected(final String[] options, DialogInterface dialog, int which) {
        // Both menus dispatch by label text, so every label added to a menu must match a case
        // string in handleHelpOption exactly.
        handleHelpOption(options[which]);
    }

    private void            onEmailButtonClick(View view)
    {
        ArrayList<String> optionList = new ArrayList<>();

        // Show email menu
        if (!Util.hasTargetId() || (Util.getActiveProtocol() != null)) {
            optionList.add("Report Outdated Protocol");
        }
        optionList.add("Share This App");
        optionList.add("Ask a Question");
        optionList.add("Report a Bug");

        // An array is needed because the dialog items and the click handler index the same fixed
        // list.
        final String[] options = new String[optionList.size()];
        optionList.toArray(options);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Send E-Mail...");
        builder.setItems(options, (dialog, which) -> onEmailOptionSelected(options, dialog, which));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void            onHelpButtonClick(View view)
    {
        ArrayList<String> optionList = new ArrayList<>();
        AppState appState = AppState.getInstance();

        // Account items appear when the app state enables them or in debug mode, with one label or
        // the other depending on login state.
        if (appState.showUserAccount || (Util.getDebugMode() == Util.getDebugModeDebug())) {
            if (UserAccount.isLoggedIn()) {
                optionList.add("My Account...");
            } else {
                optionList.add("Sign in...");
            }
        }

        optionList.add("Read App Messages");

        optionList.add("Visit Website");
        optionList.add("Terms of Service (Website)");
        optionList.add("Copyright Notices (Website)");
        optionList.add("Downloading Updates");
        // Shown only when Util.isAgency() is true.
        if (Util.isAgency()) {
            optionList.add("Can't Find My Protocols");
        }
        ProtocolSet set = Util.getActiveProtocol();
        // Non-targeted builds get general how-to items. Targeted builds get actions on the single
        // active set.
        if (!Util.hasTargetId()) {
            optionList.add("Requesting Protocols");
            optionList.add("Deleting Protocols");
        } else {
            if (set != null) {
                optionList.add("Delete Protocol");
            }

            // Receipt items appear only when account display is off, a set is active and its file
            // index has fields.
            if ((!appState.showUserAccount) && (set != null) &&
                    (set.fileIndex.fields != null)) {
                // Acknowledged acknowledge receipts
                if (set.isAcknowledged()) {
                    optionList.add("Reacknowledge Receipt");
                } else {
                    // handleHelpOption matches on the literal "Acknowledge Receipt", so this
                    // resource text must read exactly that to be handled.
                    optionList.add(Util.formatString(R.string.acknowledgeReceipt));
                }
            }
        }

        // Debug mode gets every DEBUG and BETA item. Beta mode gets only the two BETA items, which
        // lets a tester return to None.
        if (Util.getDebugMode() == Util.getDebugModeDebug()) {
            optionList.add("DEBUG: Force update");
            optionList.add("DEBUG: Toggle Gridlines");
            optionList.add("DEBUG: SetDPI");
            optionList.add("DEBUG: Set DebugMode to Debug");
        }

        if ((Util.getDebugMode() == Util.getDebugModeDebug()) ||
                (Util.getDebugMode() == Util.getDebugModeBeta())) {
            optionList.add("BETA: Set DebugMode to Beta");
            optionList.add("BETA: Set DebugMode to None");
        }

        if (Util.getDebugMode() == Util.getDebugModeDebug()) {
            optionList.add("DEBUG: Use Live Server");
            optionList.add("DEBUG: Use Dev Server");
            optionList.add("DEBUG: Use Blue/Green Server");
            optionList.add("DEBUG: Use Localhost Server");
        }
        final String[] options = new String[optionList.size()];
        optionList.toArray(options);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Help...");
        // options is final so the listener can read the chosen label by the index the dialog
        // reports.
        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                handleHelpOption(options[which]);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void            handleHelpOption(String item)
    {
        final AppState appState = AppState.getInstance();
        String name = Util.getAppFriendlyName();

        // Labels with no matching case fall through and do nothing.
        switch (item) {
            case "Sign in...":
                UserAccount.showLoginDialog(null, null, true, null);
                break;

            case "My Account...":
                NavigationManager.newInstance().show(
                        requireActivity().getSupportFragmentManager(),
                        "userAccountView");
                break;

            case "Share This App":
                Util.sendEmail(null, name + " app", "I've been using this app, '" + name +
                        "' to view EMS protocols on my mobile device. Visit " +
                        "https://www.medref.example for more info!", false, null);
                break;

            case "Read App Messages":
                // Pop up message window
                appState.clearSession();
                appState.checkMessages();
                break;

            case "Visit Website":
                Util.openUrl("https://www.medref.example");
                break;

            case "Terms of Service (Website)":
                Util.openUrl(Util.getTosLocation());
                break;

            case "Copyright Notices (Website)":
                Util.openUrl(Util.getCopyrightLocation());
                break;

            case "Downloading Updates":
                // Help text only; no download is started.
                Util.showToast("Tap the Update button to download protocol updates. If it doesn't find an update " +
                        "for your protocol and you believe this to be an error then tap the E-Mail button and " +
                        "choose \"Report Outdated Protocol\".", Toast.LENGTH_LONG);
                break;

            case "Report Outdated Protocol":
                // Runs the same report flow as the e-mail menu.
                reportOutdatedProtocol();
                break;

            case "Can't Find My Protocols":
                // Explains that the protocols may be found in the other app and shows a store link
                // to it.
                Util.showGooglePlayDialog(R.string.googlePlayGenericSubject,
                        "If your protocols are listed on https://www.medref.example but are missing here" +
                        " then they are not sponsored in PPP Agency. They can be found in Paramedic Protocol" +
                        " Provider.", "https://play.google.com/store/apps/details?id=com.medref.paramedicprotocolprovider");
                break;

            case "Requesting Protocols":
                Util.showToast("To request a protocol please visit https://www.medref.example", Toast.LENGTH_LONG);
                break;

            case "Deleting Protocols":
                Util.showToast("To delete a protocol press down on it for the context menu.", Toast.LENGTH_LONG);
                break;

            case "Delete Protocol":
                // Deletes whichever set is active when Confirm is tapped, not when the menu was
                // opened.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Delete protocol contents?")
                        .setTitle("Delete Protocol")
                        .setCancelable(true)
                        .setPositiveButton("Confirm",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        deleteProtocol(Util.getActiveProtocol());
                                        // Recomputed because deleteProtocol may clear the active
                                        // set, which swaps which of the add and update buttons a
                                        // targeted build shows.
                                        updateButtonVisibility();
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                AlertDialog dialog = builder.create();
                dialog.show();
                break;

            case "Report a Bug":
                Util.sendEmail("support@medref.example", name + " bug report",
                        "Please describe the bug (including what happened and what you were doing when it happened) in detail below:\n\n\n",
                        true, null);
                break;

            case "Ask a Question": {
                Util.sendEmail("support@medref.example", "A question regarding " + name,
                        "I have a question regarding " + name + ":\n\n\n", true, null);
                break;
            }

            // Acknowledgements
            case "Acknowledge Receipt":
            case "Reacknowledge Receipt":
                // The receipt dialog is opened again for the active set whether or not it was
                // acknowledged before.
                new ReceiptDialog(Util.getActiveProtocol()).show();
                break;

            case "DEBUG: SetDPI":
                // The device's own density is both the default shown to the user and the fallback
                // value.
                final int dpi = getResources().getDisplayMetrics().densityDpi;
                final EditText input = new EditText(Util.getCurrentActivity());
                input.setInputType(InputType.TYPE_CLASS_NUMBER);

                builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Which DPI should the PDFRenderer use? Default is " + dpi)
                        .setTitle("DPI to use?")
                        .setView(input)
                        .setCancelable(true)
                        .setPositiveButton("Set",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Falls back to the device density on any parse failure or
                                        // a non-positive entry. For example, "abc" or "0" gives
                                        // the device value, and "150" gives 150.
                                        try {
                                            appState.densityDpi = Integer.parseInt(input.getText().toString());
                                        } catch (Exception e) {
                                            appState.densityDpi = dpi;
                                        }
                                        if (appState.densityDpi <= 0) {
                                            appState.densityDpi = dpi;
                                        }
                                    }
                                })
                        .setNegativeButton("Cancel", null);
                dialog = builder.create();
                dialog.show();
                // Set after show() because getWindow() is used only once the dialog has been
                // created and shown. This keeps the keyboard open for the number field.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                break;

            case "DEBUG: Toggle Gridlines":
                // Reads the current value through AppState.getInstance(), the same instance as
                // appState.
                appState.showGridlines = !AppState.getInstance().showGridlines;
                break;

            case "DEBUG: Force update": {
                ProtocolSet set = Util.getActiveProtocol();
                if (set != null) {
                    // The set is marked first so the download below fetches it even when no update
                    // was flagged.
                    set.markForUpdate();
                    // Goes through downloadProtocol, so a download already running is retargeted
                    // rather than a second one being started.
                    downloadProtocol(set.protocolId);
                }
                break;
            }

            case "DEBUG: Use Localhost Server":
                // Uses the emulator's alias for the host machine. Both URLs are saved, so the
                // choice persists across restarts.
                Util.queueMessage(R.string.alertSubject, getString(R.string.localhostServer), null, false, false, false, false);
                appState.serverUrl = "http://10.0.2.2:8000/";
                appState.portalUrl = "http://10.0.2.2:3000/";
                appState.save();
                break;

            case "DEBUG: Use Live Server":
                // Each server choice sets the API and portal URLs together and saves them. Mixed
                // pairs are never written.
                appState.serverUrl = "https://api.vendor.example/";
                appState.portalUrl = "https://portal.vendor.example/";
                appState.save();
                break;

            case "DEBUG: Use Dev Server":
                appState.serverUrl = "https://api.dev.example/";
                appState.portalUrl = "https://portal.dev.medref.example/";
                appState.save();
                break;

            case "DEBUG: Use Blue/Green Server":
                appState.serverUrl = "https://production-bluegreen.example/";
                appState.portalUrl = "https://portal-bluegreen.medref.example/";
                appState.save();
                break;

            case "DEBUG: Set DebugMode to Debug":
                // Takes effect for the next menu build, which reads the mode again when the menu
                // opens.
                Util.setDebugMode(Util.getDebugModeDebug());
                Util.showToast("DebugMode set to Debug.", Toast.LENGTH_SHORT);
                break;

            case "BETA: Set DebugMode to Beta":
                Util.setDebugMode(Util.getDebugModeBeta());
                Util.showToast("DebugMode set to Beta.", Toast.LENGTH_SHORT);
                break;

            case "BETA: Set DebugMode to None":
                Util.setDebugMode(Util.getDebugModeNone());
                Util.showToast("DebugMode set to None.", Toast.LENGTH_SHORT);
                break;
        }
    }

    //
    // Activity lifecycle management
    //

    @Override
    public void             onResume()
    {
        // Redraw the list
        super.onResume();

        // Need to do this every time.
        refreshList();

        // Cast to IndexListAdapter, the only adapter type refreshList installs.
        IndexListAdapter listAdapter = (IndexListAdapter) getListAdapter();

        // If targeted, no protocol selected, autoselect one.
        if (Util.hasTargetId() && (listAdapter != null)) {
            // Selection needs a non-empty list and no active set. selectItem(0) may still leave
            // nothing active if the first set does not load.
            if ((listAdapter.getCount() != 0) && (Util.getActiveProtocol() == null)) {
                // In targeted builds the first listed set is selected automatically when none is
                // active.
                selectItem(0);
            }
            // Visibility is recalculated only in targeted builds and only when an adapter exists,
            // since updateButtonVisibility acts only in targeted builds.
            updateButtonVisibility();
        }

        // Releases the button guard on every resume. This includes returning from the add screen,
        // which leaves both buttons disabled.
        addButton.setEnabled(true);
        updateButton.setEnabled(true);
    }

    @Override
    public void         onStart() {
        super.onStart();

        // When the user selects a book, the rest of the app changes to show
        // the tabbed sections
        ListView listView = getListView();
        // Single choice lets setItemChecked show the active set as the one checked row.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // context menu support
        registerForContextMenu(listView);

        // The list is not filtered by typing; onQueryChanged does nothing.
        listView.setTextFilterEnabled(false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // selectItem returns the set even when it failed to load, so a flagged update is
                // still offered for a set that will not open.
                ProtocolSet set = selectItem(position);
                if (set.updateAvailable) {
                    showUpdateDialog(set);
                }
            }
        });
    }


    //
    // Fragment lifecycle management
    //

    @Override
    public void             onCreate(Bundle savedInstanceState)
    {
        // No state is restored from the bundle; the list is rebuilt from AppState in onResume.
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view;
        // Handle specially for targeted builds
        if (Util.hasTargetId()) {
            // Both layouts must provide the add, update, e-mail and help button ids, because all
            // four are looked up below without null checks.
            view = inflater.inflate(R.layout.settings_targeted, container, false);
        } else {
            view = inflater.inflate(R.layout.settings, container, false);
        }

        addButton = view.findViewById(R.id.addButton);
        // addButton and updateButton are kept in fields, since other methods use their enabled
        // state as the download guard.
        addButton.setOnClickListener((view1) -> onAddButtonClick(view1));

        updateButton = view.findViewById(R.id.updateButton);
        updateButton.setOnClickListener((view1) -> onUpdateButtonClick(view1));

        ImageButton emailButton = view.findViewById(R.id.emailButton);
        emailButton.setOnClickListener((view1) -> onEmailButtonClick(view1));

        ImageButton helpButton = view.findViewById(R.id.helpButton);
        helpButton.setOnClickListener((view1) -> onHelpButtonClick(view1));

        return view;
    }

    @Override
    public void             onDestroy()
    {
        Util.logCallerMethod();

        // Stops any download still running so its listeners do not fire into a destroyed fragment.
        if (downloadManager != null) {
            downloadManager.cancelAll();
        }
        super.onDestroy();
    }

    @Override
    public void         onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        // Inflated on a long press of a list row, since the list view was registered for context
        // menus in onStart.
        inflater.inflate(R.menu.settings_context, menu);
    }

    @Override
    public boolean          onContextItemSelected(MenuItem item)
    {
        // The menu info carries the adapter position of the row that was long-pressed.
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // If the menu belongs to us, handle it
        switch (item.getItemId()) {
            case R.id.context_settings_delete:
                // Deletes the pressed row's set even if another set is the active one.
                deleteItemAt(info.position);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    //
    // UI methods
    //

    public void             startProtocolDownload()
    {
        // The index was downloaded, which means we want this protocol
        Util.logDebugMessage("" + downloadManager);
        // In targeted builds this id names the only protocol this screen downloads.
        final int targetId = Util.getTargetId();
        final AppState appState = AppState.getInstance();
        DownloadManager.SetListener listener =
                (manager, set) -> onIndexDownloaded(manager, set);

        // A running download is retargeted to onIndexDownloaded. When it reports, this method runs
        // again with a free slot.
        if (downloadManager != null) {
            downloadManager.attachContext(getActivity());
            downloadManager.setSetListener(listener);
            downloadManager.setCompletionListener(this);
        } else {
            // A null lastCheck is taken to mean the index has never been fetched. The index is
            // downloaded first, and onIndexDownloaded calls back into this method.
            if (appState.lastCheck == null) {
                downloadManager = new DownloadManager(getActivity(), listener,
                        this);
                downloadManager.startIndexDownload();
            } else {
                // JSON available
                downloadManager = new DownloadManager(getActivity(),
                        (manager, set) -> onProtocolDownloaded(manager, set),
                        this);
                // With the index already checked, the protocol itself is downloaded and reported
                // to onProtocolDownloaded.
                downloadManager.start(targetId, false);
            }
        }
    }

    public void             downloadProtocol(final int targetId)
    {
        // With a free slot, the set is added and reported through onDownloadSuccess to
        // onProtocolReady. If a download is running, it is retargeted so that onDownloadRetry
        // starts this id once the running one ends.
        if (downloadManager == null) {
            downloadManager = new DownloadManager(getActivity(),
                    (manager, set) -> onDownloadSuccess(manager, set),
                    this);
            downloadManager.startAdding(targetId);
        } else {
            downloadManager.attachContext(getActivity());
            downloadManager.setSetListener((manager, set) -> onDownloadRetry(targetId, manager, set));
            downloadManager.setCompletionListener(this);
        }
    }


    public void             promptAddProtocol()
    {
        // True unless at least one set is marked downloaded. The prompt appears only on a fresh
        // install or once every set has been deleted.
        boolean noneDownloaded = true;
        for (ProtocolSet set : AppState.getInstance().getProtocolSets()) {
            if (set.downloaded) {
                noneDownloaded = false;
            }
        }
        if (noneDownloaded) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(Util.hasTargetId() ? R.string.addProtocolTargeted
                            : R.string.addProtocolGeneric)
                    .setTitle(R.string.addProtocolSubject)
                    .setCancelable(true)
                    .setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Goes through the same guarded path as the add button, so a
                                    // tap is ignored while a download runs.
                                    startAddProtocol();
                                }
                            })
                    .setNegativeButton("No", null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    public void             showUpdateDialog(final ProtocolSet set)
    {
        final ProtocolSet aSet;
        // A null argument means the next set from the queue. A given set, as from a list tap, is
        // shown without taking anything from the queue.
        if (set == null) {
            if ((pendingUpdates == null) || (pendingUpdates.size() == 0)) {
                pendingUpdates = null;
                return;
            } else {
                // Taken from the head, so sets are offered in the order checkForUpdates found
                // them.
                aSet = pendingUpdates.remove(0);
            }
        } else {
            aSet = set;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String m = Util.formatString(R.string.updateAvailableDownloadMessage, aSet.display);
        // totalSize is divided by 1024 twice for the warning. For example, 5,242,880 gives 5.0,
        // and a size of zero or less shows no warning.
        if (aSet.totalSize > 0) {
            m += "\n\n" + Util.formatString(R.string.sizeWarningMax, aSet.totalSize / 1024.0 / 1024.0);
        }
        builder.setMessage(m)
                .setCancelable(true)
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The queue is not advanced here. onProtocolReady or onComplete
                                // shows the next set after this download ends.
                                downloadProtocol(aSet.protocolId);
                                dialog.dismiss();
                            }
                        })
                .setNeutralButton("No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Skips this set and offers the next queued one right away. When
                                // the queue is empty, the recursive call ends the round.
                                showUpdateDialog(null);
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton("No to All",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancelling goes through the cancel listener below, so No to All
                                // and dismissing the dialog with Back or outside taps both drop
                                // the whole queue.
                                dialog.cancel();
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingUpdates = null;
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    public void             refreshList()
    {
        AppState appState = AppState.getInstance();
        // A new adapter is built on each refresh from AppState's current sets and categories, so
        // changes made elsewhere appear without a diff.
        IndexListAdapter adapter = new IndexListAdapter(Util.getContext(),
                R.layout.checked_list_item, appState.getProtocolSets(), appState.categories, appState.categoriesLong, IndexListAdapter.IndexListFlags.SHOW_DOWNLOADED);
        // Any exception from setting the adapter or selecting the active row is logged, and the
        // method returns normally.
        try {
            setListAdapter(adapter);
            // Scrolls to and checks the active set's row, so the single-choice mark follows
            // AppState rather than the last tap.
            setSelection(adapter.getPosition(Util.getActiveProtocol()));
            getListView().setItemChecked(adapter.getPosition(Util.getActiveProtocol()), true);
        } catch (Exception e) {
            Util.logDebug(e.getMessage());
        }
    }

    public ProtocolSet      selectItem(int position)
    {
        IndexListAdapter adapter = (IndexListAdapter) getListAdapter();
        // -1 clears the checked row without changing the active protocol.
        if (position == -1) {
            getListView().clearChoices();
            adapter.notifyDataSetChanged();
            return null;
        }

        getListView().setItemChecked(position, true);
        ProtocolSet set = adapter.getItem(position);
        AppState appState = AppState.getInstance();

        // Destroy any previously opened resources
        if (Util.getActiveProtocol() != null) {
            // The previous set's index is unloaded and the active slot cleared before the new set
            // loads, so at most one set's resources stay loaded.
            Util.getActiveProtocol().unloadIndex();
            appState.setActiveProtocol(null, true);
        }

        // Before updating the adapter, load resources
        set.isValid();

        if (set.loaded) {
            appState.setActiveProtocol(set, true);

            // If it was opened, then handle autoacknowledge
            set.autoAcknowledge();
        } else {
            // On a failed load the check mark is removed and the list rebuilt, so no row looks
            // selected while nothing is active.
            getListView().clearChoices();
            refreshList();
        }
        adapter.notifyDataSetChanged();

        // Manage persistence
        appState.save();

        return set;
    }

    public void             deleteItemAt(int position)
    {
        IndexListAdapter adapter = (IndexListAdapter) getListAdapter();

        // Position comes from the context menu, so it indexes the adapter currently shown.
        ProtocolSet set = adapter.getItem(position);
        deleteProtocol(set);
        updateButtonVisibility();
    }

    public void             deleteProtocol(ProtocolSet set)
    {
        AppState appState = AppState.getInstance();

        // Removes the downloaded files; the set stays in AppState and in the rebuilt list.
        set.removeDownload(false, false);
        // Compared by reference with the active set. Deleting it clears the selection and moves
        // the tabs to Settings, since no other tab has content to show.
        if (Util.getActiveProtocol() == set) {
            appState.setActiveProtocol(null, false);
            Util.getTabsActivity().tabHost.setCurrentTabByTag("Settings");
            Util.showToast("No protocol selected.",
                    Toast.LENGTH_LONG);
        }

        refreshList();
    }

    // Starts an index download without a context; returns false if one is already running
    public boolean          startBackgroundIndexDownload()
    {
        // Refuses rather than retargets, so a background start never takes over a download the
        // user started.
        if (downloadManager != null) {
            return false;
        }
        // A null context and listeners that only free the slot mean no dialog or list update
        // follows this download.
        downloadManager = new DownloadManager(null, protocolListener, cancelListener);
        downloadManager.startIndexDownload();
        return true;
    }

    public void             updateButtonVisibility()
    {
        // Acts only in targeted builds. The null check covers calls made before onCreateView has
        // set the button fields.
        if (Util.hasTargetId() && (addButton != null)) {
            // Exactly one of the two buttons is shown: add when no protocol is active, update when
            // one is.
            if (Util.getActiveProtocol() != null) {
                addButton.setVisibility(View.GONE);
                updateButton.setVisibility(View.VISIBLE);
            } else {
                addButton.setVisibility(View.VISIBLE);
                updateButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void         onComplete(DownloadManager manager)
    {
        Util.logCallerMethod();
        // Called when a download this fragment started has finished. It frees the slot and
        // releases the button guard on any outcome.
        downloadManager = null;
        addButton.setEnabled(true);
        updateButton.setEnabled(true);

        // Resumes an update round after a download ends, offering the next queued set.
        if (pendingUpdates != null) {
            showUpdateDialog(null);
        }
    }
}
