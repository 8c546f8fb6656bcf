/*
 * Shows the user account panel as a dialog fragment and opens portal pages for it in an embedded
 * web dialog. bindViews is the single redraw path: it fills the access status, protocol status,
 * missing-content and name views, and runs from onCreateView, from onConfigurationChanged and
 * after the account page reports a change. loadUrl stores an auth cookie for the target address
 * and opens AccountWebDialog only once the cookie store calls back. The page talks back through
 * AccountJsBridge: a "changeOccurred" message refetches the account info and then rebinds
 * accountView on the UI thread. The container and accountView fields are shared state, and
 * bindViews reads the name label from the accountView field, so that field must be set before
 * bindViews runs.
 */
package com.draritia.pppbase;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;

import com.draritia.PPPLakesRegionEMSGuidelines.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.Objects;

/**
 * This class handles some of the rendering of the user account navigation view and wires up some of the click handlers
 */
public class NavigationManager extends androidx.fragment.app.DialogFragment
{
    /**
     * The inflated user_account layout currently on screen. It is replaced on each configuration
     * change and is the view the bridge rebinds.
     */
    View accountView;
    /**
     * Root view returned to the dialog. It stays the same across configuration changes while its
     * child is swapped.
     */
    FrameLayout container;
    public static NavigationManager newInstance()
    {
        // Gives the fragment an empty arguments bundle and makes the dialog dismissable by back or
        // an outside touch.
        NavigationManager fragment = new NavigationManager();
        fragment.setArguments(new Bundle());
        fragment.setCancelable(true);
        return fragment;
    }

    /**
     * Dialog holding a JavaScript-enabled WebView for portal pages. Its only argument is the
     * address, kept in the arguments bundle.
     */
    public static class AccountWebDialog extends androidx.fragment.app.DialogFragment
    {

        public WebView webView;
        private final AccountJsBridge bridge;
        public static AccountWebDialog newInstance(AccountJsBridge bridge, String address)
        {
            // The address goes into the arguments rather than a field, so a recreated dialog can
            // still read it in onCreateView. The bridge is held only by the instance.
            AccountWebDialog dialog = new AccountWebDialog(bridge);
            Bundle bundle = new Bundle();
            bundle.putString("address", address);
            dialog.setArguments(bundle);
            return dialog;

        }

        public AccountWebDialog(AccountJsBridge bridge)
        {
            this.bridge = bridge;

        }

        /** Used when the system recreates the dialog; the page then has no bridge to the app. */
        public AccountWebDialog()
        {
            this(null);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // Starts with the soft keyboard hidden. requireNonNull throws if the dialog has no
            // window.
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            Objects.requireNonNull(dialog.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            return dialog;
        }

        @SuppressLint("SetJavaScriptEnabled")
        @Override
        public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View root = View.inflate(inflater.getContext(), R.layout.webview, null);
            webView = root.findViewById(R.id.webview);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebChromeClient(new WebChromeClient()
            {
                @Override
                public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
                {
                    // Turns a page alert() into a native dialog. It cannot be cancelled, so OK is
                    // the only way out and result.confirm always unblocks the page script.
                    new AlertDialog.Builder(requireActivity())
                            .setMessage(message)
                            .setPositiveButton(R.string.OK, (dialog, which) -> result.confirm()).setCancelable(false).create().show();
                    // Returning true tells the WebView the app has taken over this alert and will
                    // settle the JsResult.
                    return true;
                }

                @Override
                public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
                {
                    // Maps a page confirm() to OK (confirm) and Cancel (cancel). Since the dialog
                    // cannot be cancelled, one of the two always settles the result.
                    new AlertDialog.Builder(requireActivity())
                            .setMessage(message)
                            .setPositiveButton(R.string.OK, (dialog, which) -> result.confirm())
                            .setNegativeButton(R.string.cancel, (dialog, which) -> result.cancel())
                            .setCancelable(false)
                            .create()
                            .show();
                    return true;
                }
            });

            webView.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
                {
                    // With no network it shows the standard no-connection text, otherwise the
                    // WebView's error description. The snackbar stays until acted on, and Retry
                    // reloads the page.
                    Snackbar snackbar = Snackbar.make(root, !Util.isNetworkAvailable() ? Util.formatString(R.string.noInternetConnection)
                            : "onReceivedError : " + error.getDescription(), Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction(R.string.retry, v -> view.reload());
                    snackbar.show();
                    super.onReceivedError(view, request, error);
                }
            });

            // Reads the address saved by newInstance. A missing address throws here instead of
            // loading nothing.
            String address = requireArguments().getString("address");
            webView.loadUrl(Objects.requireNonNull(address));
            Util.logDebugMessage("Loaded " + address + " in webview");
            // Exposes the bridge to page scripts as window.Android, which calls PostMessage. A
            // dialog recreated through the no-argument constructor passes null here.
            webView.addJavascriptInterface(bridge, "Android");
            EditText text = root.findViewById(R.id.editText);
            text.setFocusable(true);
            text.requestFocus();

            // Lets this WebView send and store third-party cookies as well as the auth cookie.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

            return root;
        }
    }

    /**
     * JavaScript bridge exposed to the account web page as "Android"
     */

    public class AccountJsBridge
    {

        /**
         * Redraws the panel from the account data that fetchMyInfo just refreshed.
         */
        private void refreshAccountView()
        {
            bindViews(accountView);
        }

        private void onAccountChanged(Boolean success, String message)
        {
            // Rebinding touches views, so it is posted to the UI thread whatever thread runs the
            // fetch callback. The success flag and message are not used, so the redraw happens on
            // failure as well.
            requireActivity().runOnUiThread(this::refreshAccountView);
        }

        AccountJsBridge(Context context)
        {

        }

        /**
         * Called by page JavaScript on a WebView background thread. Only "changeOccurred" has an
         * effect, and target is ignored.
         */
        @JavascriptInterface
        public void PostMessage(String message, String target)
        {
            if(message.equals("changeOccurred"))
            {
                UserAccount.fetchMyInfo(this::onAccountChanged);
            }
        }
    }


    /**
     * Sets the auth cookie for the given URL and opens the URL in a web dialog.
     * @param url The address to open
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void loadUrl(String url)
    {
        // The username and apiKey are read before the network check, but they are used only if
        // that check passes.
        String apiKey, username;
        apiKey = UserAccount.getApiKey();
        username = UserAccount.getUsername();
        String parsedScheme = Uri.parse(url).getScheme();

        // Without a network it shows a toast and returns, so no dialog or cookie is created.
        if (!Util.isNetworkAvailable())
        {
            Util.showToast(Util.formatString(R.string.noInternetConnection), Toast.LENGTH_LONG);
            return;
        }
        // Remote debugging of WebView contents is switched on only for debuggable builds. The
        // setting is static and applies to every WebView in the process.
        if ((requireActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) WebView.setWebContentsDebuggingEnabled(true);

        AccountWebDialog dialog = AccountWebDialog.newInstance(new AccountJsBridge(getContext()), url);
        String cookie = "draritia__auth=";
        // The auth value is JSON with percent-encoded quotes and comma. For username user1, apiKey
        // k1 and an https address, the cookie becomes
        // draritia__auth={%22username%22:%22user1%22%2C%22apiKey%22:%22k1%22}; path=/;
        // Secure=true.
        String auth = "{%22username%22:%22" + username + "%22%2C%22apiKey%22:%22" + apiKey + "%22}";
        String optionSecure = "; Secure=true";
        cookie += auth + "; path=/";
        // The Secure attribute is added only when the address scheme is exactly "https". For http
        // the cookie ends at "; path=/".
        cookie += parsedScheme.equals("https") ? optionSecure : "";

        // The dialog is shown from the setCookie callback, so the cookie is stored before the page
        // makes its first request.
        CookieManager.getInstance().setCookie(url, cookie, cookieSet -> showWebDialog(dialog, cookieSet));
    }

    /**
     * Opens the web dialog after the cookie set is complete.
     * @param dialog The dialog to show
     * @param cookieSet Whether the cookie was set
     */
    private void showWebDialog(AccountWebDialog dialog, Boolean cookieSet)
    {
        // cookieSet is not checked; the dialog opens even if the cookie was not stored.
        dialog.show(requireActivity().getSupportFragmentManager(), "userAccountViewWebView");
    }

    /**
     * Opens up the confirmSignOut dialog
     */
    public void confirmSignOut()
    {
        // Only the Yes button acts. Cancel just closes the dialog, and the dialog cannot be
        // dismissed any other way.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(R.string.confirmSignOut)
                .setMessage(R.string.confirmSignOutWarning)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, this::onConfirmSignOut)
                .setNegativeButton(R.string.cancel, null);

        // The dialog is created and shown on the tabs activity's UI thread, so this method can be
        // called from any thread.
        Util.getTabsActivity().runOnUiThread(() -> {
            AlertDialog dialog = builder.create();
            dialog.show();
        });
    }

    /**
     * Handle click
     * @param dialog The dialog that was clicked
     * @param which The button that was clicked
     */
    private void onConfirmSignOut(DialogInterface dialog, int which)
    {
        // Dismisses the panel and refreshes the settings list only after the stored token is
        // removed. If removal fails, the error is logged and the panel stays open.
        if (UserAccount.removeToken())
        {
            dismiss();
            AppState.getInstance().settingsFragment.refreshList();
        } else
        {
            Util.logError("Failed to remove token from keychain.");
        }
    }


    /**
     * Updates the access status view. Hides it if the selected set has no access restrictions
     * @param view The account view
     */
    public void updateAccessStatus(View view)
    {

        ProtocolSet set;
        UserAccount.AccessStatus accessStatus;
        TextView accessText = view.findViewById(R.id.accessStatusText);
        View statusView = view.findViewById(R.id.accessStatusView);
        ImageButton faqButton = view.findViewById(R.id.accessStatusButton);

        set = Util.getActiveProtocol();

        view.findViewById(R.id.accessStatusButton).setOnClickListener(this::onAccessStatusClick);
        // A fixed target set takes priority over the active set. An app with a target id shows its
        // status even when no set is active, and with no target id the status shows only for an
        // active set with restricted data.
        if (Util.hasTargetId())
        {
            accessStatus = UserAccount.getAccessStatus(Util.getTargetId());
        }
        else if (set != null && set.hasRestrictedData){
            accessStatus = UserAccount.getAccessStatus(set.protocolId);
        }
        else
        {
            statusView.setVisibility(View.GONE);
            return;
        }

        statusView.setVisibility(View.VISIBLE);
        accessText.setText(accessStatus.getReadable());


        // The FAQ button shows only for Guest and Pending, the statuses that still need access.
        // Every other status hides it.
        if (accessStatus != UserAccount.AccessStatus.Guest && accessStatus != UserAccount.AccessStatus.Pending)
        {
            faqButton.setVisibility(View.GONE);
        }
        else
        {
            faqButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the requests page in a web view
     * @param view The clicked view
     */
    private void onAccessStatusClick(View view)
    {
        openRequestsPage();

    }

    public void openRequestsPage()
    {
        int setId;
        if (Util.hasTargetId())
        {
            setId = Util.getTargetId();
        }else
        {
            // With no target id there must be an active protocol; otherwise requireNonNull throws.
            setId = Objects.requireNonNull(Util.getActiveProtocol()).protocolId;
        }
        // The address is the portal base URL plus "requests?setMeta=" and the id. For set 12 it
        // ends in "requests?setMeta=12".
        loadUrl(AppState.getInstance().portalUrl + "requests?setMeta=" + setId);
    }

    /**
     * Binds all of the views
     * @param view The account view
     */
    public void bindViews(View view)
    {
        // Each update looks up its own views inside the given view, so calling this again after a
        // change redraws everything in place.
        updateAccessStatus(view);
        updateProtocolStatus(view);
        updateMissingContent(view);

        view.findViewById(R.id.signoutButton).setOnClickListener(this::onSignOutClick);
        // The label comes from the accountView field, not from the parameter, so both must be the
        // same view.
        TextView nameLabel = accountView.findViewById(R.id.nameLabel);

        UserAccount account = UserAccount.getInstance();
        // Uses the full name only when both parts are present. If either is null, it falls back to
        // the username.
        if (account._firstName != null && account._lastName != null)
        {
            nameLabel.setText(String.format("%s %s", account._firstName, account._lastName));
        }
        else
        {
            nameLabel.setText(UserAccount.getUsername());
        }
    }

    private void onSignOutClick(View view)
    {
        confirmSignOut();
    }

    /**
     * Updates the missing content view
     * @param view The account view
     */
    public void updateMissingContent(View view)
    {
        TextView missingContent = view.findViewById(R.id.missingContentText);
        View missingContentView = view.findViewById(R.id.missingContentView);
        ProtocolSet set = Util.getActiveProtocol();
        // Shows text only for a set whose restricted data was stripped. Guest and Pending users
        // are told the content is restricted, and QA and Verified users are told to download it.
        if (set != null && set.isDataStripped)
        {
            switch(UserAccount.getAccessStatus(set.protocolId))
            {
                case Guest:
                case Pending:
                    missingContent.setText(R.string.missingContentRestricted);
                    break;
                case QA:
                case Verified:
                    missingContent.setText(R.string.missingContentDownload);
                    break;
            }
        }
        else
        {
            missingContentView.setVisibility(View.GONE);
        }
    }

    private void onProtocolDownloadClick(View view)
    {
        // The panel closes before the settings fragment starts the download.
        dismiss();
        AppState.getInstance().settingsFragment.startProtocolDownload();
    }

    private void onProtocolUpdateClick(ProtocolSet set, View view)
    {
        dismiss();
        AppState.getInstance().settingsFragment.showUpdateDialog(set);
    }

    private void refreshProtocolStatus(View view, Boolean isOK)
    {
        // The acknowledgment result is not used; the status is simply recomputed from the current
        // account data.
        updateProtocolStatus(view);
    }

    private void onAcknowledgeClick(ProtocolSet set, View fragmentRoot, View view)
    {
        dismiss();
        // The refresh targets the account view captured when the status was bound, not the one
        // current when the callback arrives.
        UserAccount.acknowledgeReceipt(set, acknowledged -> refreshProtocolStatus(fragmentRoot, acknowledged));
    }



    /**
     * Updates the protocol status
     * @param view The account view
     */
    public void updateProtocolStatus(View view)
    {
        TextView protocolStatusText = view.findViewById(R.id.protocolStatusText);
        ImageButton protocolDetailButton = view.findViewById(R.id.protocolStatusButton);

        ProtocolSet set = Util.getActiveProtocol();
        // The statuses are checked in order: no set, update available, acknowledgment needed,
        // downloaded. A set that both has an update and needs acknowledgment therefore shows only
        // the update.
        if (set == null)
        {
            if(Util.hasTargetId())
            {
                // Only an app with a fixed target set offers a download here; the button then
                // starts it from the settings fragment.
                protocolStatusText.setText(R.string.downloadRequired);
                protocolDetailButton.setOnClickListener(this::onProtocolDownloadClick);
            }
            else
            {
                protocolStatusText.setText(R.string.noProtocolSelected);
                protocolDetailButton.setVisibility(View.GONE);
                protocolDetailButton.setEnabled(false);
            }
            protocolStatusText.setTextColor(Util.getColor(R.color.red));
        }
        else if (set.updateAvailable)
        {
            protocolStatusText.setText(R.string.updateAvailableSubject);
            protocolStatusText.setTextColor(Util.getColor(R.color.red));
            protocolDetailButton.setOnClickListener((v) ->this.onProtocolUpdateClick(set, v));

        }
        else if (UserAccount.needsAcknowledgment(set))
        {
            protocolStatusText.setText(R.string.acknowledgmentRequired);
            protocolStatusText.setTextColor(Util.getColor(R.color.red));
            protocolDetailButton.setOnClickListener((v)-> this.onAcknowledgeClick(set, view, v));
            // Only this branch changes the button icon and description, to show a forward chevron
            // for acknowledging receipt.
            protocolDetailButton.setImageDrawable(AppCompatResources.getDrawable(view.getContext(), R.drawable.ic_baseline_chevron_right_24));
            protocolDetailButton.setContentDescription(Util.formatString(R.string.acknowledgeReceipt));
        }
        else
        {
            protocolDetailButton.setEnabled(false);
            protocolDetailButton.setVisibility(View.INVISIBLE);
            // A redraw of the same view drops the red of an earlier status.
            protocolStatusText.setTextColor(((TextView) view.findViewById(R.id.accessStatusText)).getTextColors());
            // The version line needs majorVersion; minor and revision are passed as they are.
            if (set.majorVersion != null)
            {
                protocolStatusText.setText(Util.formatString(R.string.downloadedMmr, set.majorVersion, set.minorVersion, set.revisionVersion));
            }
            else
            {
                protocolStatusText.setText(R.string.downloaded);
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // The account view is placed inside a separate container, so onConfigurationChanged can
        // swap it without replacing the fragment's root view.
        this.container = new FrameLayout(requireActivity());
        this.accountView = View.inflate(inflater.getContext(), R.layout.user_account, null);
        bindViews(this.accountView);
        this.container.addView(this.accountView);
        return this.container;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Inflates the layout again so the variant for the new configuration is used, then rebinds
        // it. The field is updated before bindViews because bindViews reads it.
        container.removeAllViews();
        accountView = View.inflate(requireContext(), R.layout.user_account , null);
        bindViews(accountView);
        container.addView(accountView);
    }
}
