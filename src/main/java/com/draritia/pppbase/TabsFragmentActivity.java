/*
 * Hosts four tabs in a FragmentTabHost and manages their fragments by hand: each tab gets an empty
 * placeholder view, while its real fragments are added to the shared tabcontent container and
 * shown or hidden. tabFragmentStacks keeps, per tab, a root fragment followed by pushed fragments,
 * and this list is kept in step with the fragment manager back stack by pushTabFragment, the
 * back-stack listener and onTabChanged. On a tab switch the whole back stack is popped and the new
 * tab's saved pushes are replayed. The lifecycle methods set screen orientation from the
 * auto-rotate setting, restore the selected tab, sync account state and save app state.
 */
package com.draritia.pppbase;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTabHost;
import androidx.fragment.app.FragmentTransaction;

import com.draritia.PPPLakesRegionEMSGuidelines.R;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("Registered")
public class TabsFragmentActivity extends FragmentActivity implements TabHost.OnTabChangeListener {

    /**
     * Filled by initTabs and keyed by tab tag; onPause walks every entry.
     */
    private HashMap<String, TabInfo> tabInfos = new HashMap<>();
    public FragmentTabHost tabHost;
    /**
     * Stays null until the first onTabChanged and is compared by identity with entries of
     * tabInfos.
     */
    private TabInfo currentTab = null;
    /**
     * Index 0 holds the tab's root fragment and later indices hold pushed fragments in push order,
     * so the back-stack entry count equals the index of the visible fragment.
     */
    private HashMap<String, ArrayList<Fragment>> tabFragmentStacks = new HashMap<>();

    /**
     * Set only while onTabChanged pops the back stack, so the back-stack listener leaves the
     * per-tab lists untouched and they can be replayed later.
     */
    private boolean suppressTabChange;

    /**
     * fragment is the one currently visible for the tab, which may be a pushed fragment rather
     * than the root.
     */
    private class TabInfo {
        private String tag;
        private Class clazz;
        private Bundle args;
        private Fragment fragment;

        TabInfo(String tag, Class clazz, Bundle args) {
            this.tag = tag;
            this.clazz = clazz;
            this.args = args;
        }
    }

    /**
     * Gives the TabHost a zero-size view for every tab, because the visible content is the
     * fragments this activity adds and hides itself.
     */
    class EmptyTabContentFactory implements TabHost.TabContentFactory {
        private final Context context;

        EmptyTabContentFactory(Context context) {
            this.context = context;
        }

        public View createTabContent(String tag) {
            View v = new View(context);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }

    /**
     * Reuses a fragment already registered under the tag or instantiates one, and hides it unless
     * show is set. The transaction runs at once so the fragment exists before it is cast to
     * SettingsCallbacks, which throws if the class does not implement it. The tab's stack is then
     * reset to just that root.
     */
    private static void attachTab(
            TabsFragmentActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo tabInfo, boolean show
    ) {
        tabSpec.setContent(activity.new EmptyTabContentFactory(activity));
        String tag = tabSpec.getTag();

        // Initialize the fragment and attach it to the tab, reusing a fragment
        // already registered under this tag if there is one.
        tabInfo.fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        if (tabInfo.fragment == null) {
            tabInfo.fragment = Fragment.instantiate(activity, tabInfo.clazz.getName(), tabInfo.args);

            ft.add(android.R.id.tabcontent, tabInfo.fragment, tabInfo.tag);
            if (!show) {
                ft.hide(tabInfo.fragment);
            }
        }
        else if (!show && !tabInfo.fragment.isHidden()) {
            ft.hide(tabInfo.fragment);
        }
        else if (show && tabInfo.fragment.isHidden()) {
            ft.show(tabInfo.fragment);
        }
        ft.commit();

        activity.getSupportFragmentManager().executePendingTransactions();

        ((SettingsCallbacks) tabInfo.fragment).setTabKey(tabInfo.tag);
        activity.tabFragmentStacks.put(tag, new ArrayList<>());
        activity.tabFragmentStacks.get(tag).add(tabInfo.fragment);

        tabHost.addTab(tabSpec);
    }

    private void initTabs(Bundle savedInstanceState) {
        tabHost = findViewById(android.R.id.tabhost);
        tabHost.setup(
                this, getSupportFragmentManager(), android.R.id.tabcontent
        );

        if (savedInstanceState == null) {
            savedInstanceState = new Bundle();
        }

        ActionBar actionBar = Util.getTabsActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.appFriendlyName);
        }

        // Every tab receives the same bundle (the saved state, or an empty one) as fragment
        // arguments; only Protocols is attached visible.
        final TabInfo chapterTab = new TabInfo("Protocols", ChapterFragment.class, savedInstanceState);
        attachTab(
            this, tabHost,
            tabHost.newTabSpec(
                    "Protocols"
            ).setIndicator("", getResources().getDrawable(R.drawable.protocols_tab)),
            chapterTab, true
        );
        tabInfos.put(chapterTab.tag, chapterTab);
        // Child 0 is Protocols because tabs are added in a fixed order. Touching it while it is
        // already selected pops all pushed fragments back to its root; returning false lets the
        // tab widget still handle the touch.
        tabHost.getTabWidget().getChildAt(0).setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        FragmentManager fragMan = getSupportFragmentManager();
                        if (currentTab == chapterTab && fragMan.getBackStackEntryCount() > 0) {
                            fragMan.popBackStack(
                                    fragMan.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE
                            );
                        }
                        return false;
                    }
                }
        );

        // AppState keeps a typed reference to each root fragment; the casts depend on the classes
        // passed to TabInfo.
        AppState appState = AppState.getInstance();

        appState.chapterFragment = (ChapterFragment) chapterTab.fragment;

        Util.setCurrentActivity(this);
        Util.registerStorageReceiver();

        final TabInfo favoritesTab = new TabInfo("Favorites", FavoritesFragment.class, savedInstanceState);
        attachTab(
            this, tabHost,
            tabHost.newTabSpec(
                    "Favorites"
            ).setIndicator("", getResources().getDrawable(R.drawable.favorites_tab)),
            favoritesTab, false
        );
        tabInfos.put(favoritesTab.tag, favoritesTab);
        // Child 1 is Favorites; same pop-to-root behaviour as the Protocols tab.
        tabHost.getTabWidget().getChildAt(1).setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        FragmentManager fragMan = getSupportFragmentManager();
                        if (currentTab == favoritesTab && fragMan.getBackStackEntryCount() > 0) {
                            fragMan.popBackStack(
                                    fragMan.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE
                            );
                        }
                        return false;
                    }
                }
        );

        appState.favoritesFragment = (FavoritesFragment) favoritesTab.fragment;

        TabHost.TabSpec contactsSpec = tabHost.newTabSpec(
                "Contacts"
        ).setIndicator("", getResources().getDrawable(R.drawable.contacts_tab));
        TabInfo contactsTab = new TabInfo("Contacts", ContactsFragment.class, savedInstanceState);
        attachTab(this, tabHost, contactsSpec, contactsTab, false);
        tabInfos.put(contactsTab.tag, contactsTab);

        appState.contactsFragment = (ContactsFragment) contactsTab.fragment;

        TabHost.TabSpec settingsSpec = tabHost.newTabSpec(
                "Settings"
        ).setIndicator("", getResources().getDrawable(R.drawable.settings_tab));
        TabInfo settingsTab = new TabInfo("Settings", SettingsFragment.class, savedInstanceState);
        attachTab(this, tabHost, settingsSpec, settingsTab, false);
        tabInfos.put(settingsTab.tag, settingsTab);

        appState.settingsFragment = (SettingsFragment) settingsTab.fragment;

        // Installed only after all four tabs exist, so the addTab calls above never reach
        // onTabChanged.
        tabHost.setOnTabChangedListener(this);

        // Loaded after every fragment is registered in AppState.
        appState.load();

        // Default to first tab
        onTabChanged("Protocols");
    }

    /**
     * The result argument does not affect anything; the index download always starts on the UI
     * thread.
     */
    private void refreshFragment(final TabInfo settingsTab, Boolean result) {
        runOnUiThread(
                () -> {
                    ((SettingsFragment) settingsTab.fragment).startBackgroundIndexDownload();
                }
        );
    }

    /**
     * A successful sync with an active protocol acknowledges receipt first and starts the download
     * from that callback; every other case starts the download straight away. Both paths end on
     * the UI thread.
     */
    private void refreshAfterSync(final ProtocolSet protocol, final TabInfo settingsTab, final Boolean result, String message) {
        if (result && protocol != null) {
            UserAccount.acknowledgeReceipt(
                    protocol,
                    (r) -> {
                        refreshFragment(settingsTab, r);
                    }
            );
        }
        else {
            runOnUiThread(
                    () -> {
                        ((SettingsFragment) settingsTab.fragment).startBackgroundIndexDownload();
                    }
            );
        }
    }

    /**
     * Removes entries from the end until indices 0..newSize remain. Example: size 4, newSize 1
     * removes two entries, leaving 2; a list already at size newSize + 1 or smaller is unchanged.
     */
    private static void trimStack(ArrayList stack, int newSize) {
        while (stack.size() - 1 > newSize) {
            stack.remove(stack.size() - 1);
        }
    }

    /**
     * Called from onCreate and onRestart, so it runs on creation and on each return from the
     * stopped state.
     */
    private void syncAccountState() {
        AppState appState = AppState.getInstance();
        final TabInfo settingsTab = tabInfos.get("Settings");
        final ProtocolSet protocol = Util.getActiveProtocol();

        // If you're logged in and there's an active protocol, send the download log.
        if (UserAccount.isLoggedIn() && protocol != null) {
            UserAccount.sendDownloadLog(protocol, false, null);
        }

        // Once the index is due for a refresh, refresh the protocol and account state
        // and start the download.
        if (appState.needsIndexRefresh()) {
            if (protocol != null) {
                protocol.clearSessionIgnored();
            }
            if (UserAccount.isLoggedIn()) {
                UserAccount.fetchMyInfo(
                        (result, message) -> {
                            refreshAfterSync(protocol, settingsTab, result, message);
                        }
                );
            }
            else {
                // When logged out, the receipt dialog is shown for an unacknowledged protocol and
                // the download starts immediately on the calling thread.
                if (protocol != null && !protocol.isAcknowledged()) {
                    new ReceiptDialog(protocol).show();
                }
                ((SettingsFragment) settingsTab.fragment).startBackgroundIndexDownload();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // AppState is created before super.onCreate so restored fragments can use it.
        AppState.create(this);

        // A value of 1 means auto-rotate is on; if the setting cannot be read the default 0
        // selects the no-sensor orientation.
        if (Settings.System.getInt(
                getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0
        ) == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }

        // Re-applies the same rule whenever the setting changes; the observer is kept so onDestroy
        // can unregister it.
        this.getContentResolver().registerContentObserver(
                Settings.System
                        .getUriFor(Settings.System.ACCELEROMETER_ROTATION), true,
                rotationObserver = new ContentObserver(new Handler()) {
                    public void onChange(boolean selfChange) {
                        if (Settings.System.getInt(
                                getContentResolver(),
                                Settings.System.ACCELEROMETER_ROTATION, 0
                        ) == 1) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                        }
                        else {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                        }
                    }
                }
        );

        Util.logCallerMethod();
        super.onCreate(savedInstanceState);
        // An instance that is not the root of its task closes at once and leaves the existing one
        // in place.
        if (!isTaskRoot()) {
            finish();
            return;
        }

        setContentView(R.layout.tabs_layout);

        initTabs(savedInstanceState);

        // After a pop, the entry count left is the index of the now visible fragment in the
        // current tab's list. Example: list [root, A, B] with count 2; Back leaves count 1, so A
        // becomes current and B is trimmed. After a push the list is already one longer than the
        // count, so nothing is trimmed.
        getSupportFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        if (suppressTabChange) {
                            return;
                        }
                        int count = getSupportFragmentManager().getBackStackEntryCount();
                        ArrayList<Fragment> fragStack = tabFragmentStacks.get(currentTab.tag);
                        currentTab.fragment = fragStack.get(count);
                        trimStack(fragStack, count);
                        Util.logDebugMessage("Set fragment to that at index " + count);
                    }
                }
        );

        // Selecting by tag fires onTabChanged through the listener. A fresh start on API level N
        // opens Settings, and a restore reopens the saved tab.
        String tabTag = null;
        if (savedInstanceState == null) {
            Util.logDebugMessage("savedInstanceState is null");
            if (Util.getSdkVersion() == Build.VERSION_CODES.N) {
                tabHost.setCurrentTabByTag("Settings");
            }
        }
        else {
            tabTag = savedInstanceState.getString("tab");
            Util.logDebugMessage("savedInstanceState: tab = " + tabTag);
            tabHost.setCurrentTabByTag(tabTag);
        }

        syncAccountState();
    }

    private ContentObserver rotationObserver;

    @Override
    protected void onDestroy() {
        Util.logCallerMethod();
        Util.unregisterStorageReceiver();
        getContentResolver().unregisterContentObserver(rotationObserver);
        super.onDestroy();
    }

    /**
     * Clears the current activity, tells each of the four tab fragments it is hidden, and saves
     * AppState.
     */
    @Override
    public void onPause() {
        super.onPause();
        Util.logCallerMethod();
        Util.setCurrentActivity(null);

        for (TabInfo tabInfo : tabInfos.values()) {
            ((SettingsCallbacks) tabInfo.fragment).onTabHidden();
        }

        AppState.getInstance().save();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Util.logCallerMethod();
        Util.setCurrentActivity(this);
        syncAccountState();
    }

    /**
     * The terms are shown whenever a terms version is set and differs from the accepted one; a
     * null version shows nothing.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Util.logCallerMethod();

        AppState appState = AppState.getInstance();
        Util.setCurrentActivity(this);

        String version = appState.tosVersion;
        if (version != null && !version.equals(appState.acceptedTosVersion)) {
            Util.showTermsOfService(null, null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Util.logDebugMessage("Saving tab with tag " + tabHost.getCurrentTabTag());
        // Read back under the same "tab" key in onCreate.
        outState.putString("tab", tabHost.getCurrentTabTag());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onTabChanged(String tabId) {
        TabInfo newTab = tabInfos.get(tabId);
        FragmentManager fragMan = getSupportFragmentManager();

        // Reselecting the current tab does nothing, which also ends the re-entry caused by
        // selectTab below.
        if (currentTab == newTab) {
            return;
        }

        // Popping inclusively from the first entry drops every pushed fragment, whichever tab
        // pushed it, and the pop runs at once while the flag is set.
        int count = fragMan.getBackStackEntryCount();
        if (count > 0) {
            suppressTabChange = true;
            // Popping inclusively from the first entry drops every pushed fragment, whichever tab
            // pushed it, so only root fragments remain. The pop runs at once, while the flag is set.
            fragMan.popBackStackImmediate(
                    fragMan.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE
            );
            suppressTabChange = false;

            // The outgoing tab shows its root again; its list still holds its pushes for replay on
            // return.
            if (currentTab != null) {
                currentTab.fragment = tabFragmentStacks.get(currentTab.tag).get(0);
            }
            else {
                newTab.fragment = tabFragmentStacks.get(tabId).get(0);
            }
        }

        FragmentTransaction ft = fragMan.beginTransaction();

        if (currentTab != null && currentTab.fragment != null) {
            ft.hide(currentTab.fragment);
        }

        if (newTab.fragment == null) {
            newTab.fragment = Fragment.instantiate(this, newTab.clazz.getName(), newTab.args);
            ft.add(android.R.id.tabcontent, newTab.fragment, newTab.tag);
            Util.logDebugMessage("Added fragment " + newTab.fragment);
        }
        else {
            ft.show(newTab.fragment);
        }

        // A fragment that refuses to be shown keeps the previous tab selected.
        if (currentTab != null && !((SettingsCallbacks) newTab.fragment).canShowTab()) {
            selectTab(currentTab.tag);
            return;
        }

        // Must be set before the replay because pushTabFragment hides currentTab.fragment.
        currentTab = newTab;

        ft.commit();
        // An IllegalStateException while executing is logged and ignored, and the method carries
        // on.
        try {
            getSupportFragmentManager().executePendingTransactions();
        }
        catch (IllegalStateException ex) {
            Util.logDebugMessage("Ignoring exception for executing pending transaction: " + ex.getMessage());
        }

        // Rebuilds the back stack for the new tab. Example: Favorites list [root, D, E] is cut to
        // [root], then D and E are pushed again, leaving E visible with a back-stack count of 2.
        ArrayList<Fragment> oldStackCopy = new ArrayList<>();
        oldStackCopy.addAll(tabFragmentStacks.get(newTab.tag));
        clearTabStack(newTab.tag);
        for (int i = 1; i < oldStackCopy.size(); ++i) {
            Fragment frag = oldStackCopy.get(i);
            pushTabFragment(frag, newTab.tag);
        }

        // Runs each time Settings becomes the active tab.
        if (newTab.fragment == AppState.getInstance().settingsFragment) {
            ((SettingsFragment) newTab.fragment).promptAddProtocol();
        }
    }

    /**
     * Only shortens the list to the root; the fragment manager is not touched.
     */
    public void clearTabStack(String tabKey) {
        ArrayList<Fragment> stack = tabFragmentStacks.get(tabKey);
        trimStack(stack, 0);
    }

    /**
     * Needs currentTab to be set and tabKey to have a stack. The new fragment's tag is the key
     * plus its index, for example "Protocols1" for the first push. It is appended to the list
     * before the commit, so the back-stack listener finds it at index count, and the back-stack
     * entry lets Back undo the push.
     */
    public void pushTabFragment(Fragment fragment, String tabKey) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        ft.hide(currentTab.fragment);

        ft.add(android.R.id.tabcontent, fragment, tabKey + tabFragmentStacks.get(tabKey).size());

        ft.show(fragment);
        ft.addToBackStack(null);

        tabFragmentStacks.get(tabKey).add(fragment);
        ft.commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Goes through the TabHost, so onTabChanged runs whenever the tag differs from the current
     * tab.
     */
    public void selectTab(String tab) {
        tabHost.setCurrentTabByTag(tab);
    }
}
