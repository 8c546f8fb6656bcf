package com.draritia.pppbase;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Pair;

import androidx.core.util.AtomicFile;

import com.draritia.PPPLakesRegionEMSGuidelines.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Holds the application state and saves it to and loads it from disk.
 */
public class AppState
{
    /**
     * Stores the single static instance of the app state
     */

    private static AppState instance = null;
    /**
     * Stores the protocolSets of the app
     */
    private ArrayList<ProtocolSet> protocolSets;

    /**
     * Stores the messages the user wants to ignore for this session
     */
    private final ArrayList<String> sessionIgnored;

    /**
     * Stores the messages the user wants to ignore
     */
    private ArrayList<String> ignoredMessages;

    /**
     * Stores the categories list for all of the chapters
     */
    ArrayList<String> categories;

    /**
     * Stores the categoriesLong list for all of the chapters
     */
    ArrayList<String> categoriesLong;

    /**
     * Stores the time of the last check
     */
    Calendar lastCheck;

    /**
     * Stores whether or not the user has reported their OS version.
     */
    boolean reportedOs;

    /**
     * Stores the version code of the installed app
     */
    int appVersionCode;

    /**
     * Stores the TOS version
     */
    String tosVersion;

    /**
     * Stores the TOS text
     */
    String tosText;

    /**
     * The minimum global Android version code.
     */
    int minGlobalAndroidVersionCode;

    /**
     * Stores the currently accepted TOS version
     */
    String acceptedTosVersion;
    /**
     * Stores the user messages associated with this app
     */
    ArrayList<HashMap<String, Object>> messages;

    boolean pendingUpdate = false;

    /**
     * The density of the current screen in dpi
     */
    int densityDpi;

    /**
     * Whether protocol pages are drawn with debug gridlines. Toggled from the debug menu and not saved.
     */
    boolean showGridlines = false;

    /**
     * Set when the target set's entry in the protocol list asks for the database ("useDB"). Not saved.
     */
    boolean useDatabase = false;

    static ServiceOverride serviceOverride;


    /**
     * Throws until create has run. Every caller that reaches the state statically depends on this.
     */
    public static AppState getInstance()
    {
        if (instance == null)
        {
            throw new IllegalStateException("No root set for AppState");
        }
        return instance;
    }


    /**
     * Replaces any earlier instance. Nothing is read from disk until load is called.
     */
    public static AppState create(TabsFragmentActivity activity)
    {
        instance = new AppState(activity);
        return instance;
    }

    /**
     * Sets defaults only; loadState overwrites them from the saved file. appVersionCode falls back
     * to 0 when the package lookup fails.
     */
    protected AppState(TabsFragmentActivity activity)
    {
        super();
        tabsActivity = activity;
        protocolSets = new ArrayList<>();
        ignoredMessages = new ArrayList<>();
        sessionIgnored = new ArrayList<>();
        categories = new ArrayList<>();
        categoriesLong = new ArrayList<>();

        try
        {
            appVersionCode = tabsActivity.getPackageManager().getPackageInfo(tabsActivity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e)
        {
            Util.logException(e);
            appVersionCode = 0;
        }
        minGlobalAndroidVersionCode = 1;

        acceptedTosVersion = "0001-01-01";

        densityDpi = tabsActivity.getResources().getDisplayMetrics().densityDpi;

        //Default API endpoints; the saved state may override them.
        serverUrl = "https://api.vendor.example/";
        // Paths are appended straight after these URLs, so both defaults end with a slash.
        portalUrl = "https://portal.vendor.example/";
    }

    TabsFragmentActivity tabsActivity;

    //Fragments that need to be accessible
    ChapterFragment chapterFragment;
    FavoritesFragment favoritesFragment;
    ContactsFragment contactsFragment;
    SettingsFragment settingsFragment;
    Activity activity;

    boolean showUserAccount = false;

    String serverUrl;
    String portalUrl;

    /**
     * Loads the application state from the disk. If there in an error the application is reset.
     */
    private void loadState()
    {
        boolean reset = false;
        PropertyListHandler handler = new PropertyListHandler(null);

        if (!handler.parse(new AtomicFile(Util.resolveFile("state.plist", Util.StorageLocation.Internal))))
        {
            Util.logError("State is corrupted. Resetting app data.");
            //if this is the case... then we are abandoning all changes and just going with the auto loaded protocol
            reset = true;
        }

        // On a failed parse, the in-memory defaults are written over the file and parsed again,
        // discarding all saved data. This uses the static instance, so create must have run. A
        // second failure stops loading.
        if (reset)
        {
            instance.save();
            AtomicFile atomicFile = new AtomicFile(Util.resolveFile("state.plist", Util.StorageLocation.Internal));
            handler = new PropertyListHandler(null);

            //For this reason the app can't reset twice in a row.
            if (!handler.parse(atomicFile))
            {
                Util.logFatalError("Unable to reset app state. Please reinstall app.");
                return;
            }
        }
        HashMap<String, Object> state;
        int chosenProtocol;
        // The root must be a dictionary; the casts below throw on any other shape.
        state = (HashMap<String, Object>) handler.root;

        protocolSets = Util.parseProtocolList(handler);

        //Loading the properties list
        if (state.get("categories") != null)
        {
            categories = (ArrayList<String>) state.get("categories");
        }

        if (state.get("categoriesLong") != null)
        {
            categoriesLong = (ArrayList<String>) state.get("categoriesLong");
        }

        reportedOs = state.get("reportedOS") != null && (boolean) state.get("reportedOS");

        if (state.get("ignoredMessages") != null)
         {
            ignoredMessages = (ArrayList<String>) state.get("ignoredMessages");
        }

        if (state.get("messages") != null)
        {
            messages = (ArrayList<HashMap<String, Object>>) state.get("messages");
        }

        if (state.get("TOSVersion") != null)
        {
            tosVersion = (String) state.get("TOSVersion");
        }

        if (state.get("TOS") != null)
        {
            tosText = (String) state.get("TOS");
        }

        if (state.get("acceptedTOSVersion") != null)
        {
            acceptedTosVersion = (String) state.get("acceptedTOSVersion");
        }

        if (state.get("useServer") != null)
        {
            serverUrl = (String) state.get("useServer");
        }

        if (state.get("usePortal") != null)
        {
            portalUrl = (String) state.get("usePortal");
        }

        showUserAccount = state.get("showUserAccount") != null && (boolean)state.get("showUserAccount");

        if (state.get("appVersionCode") != null)
        {
            appVersionCode = (int) state.get("appVersionCode");
        }

        if (state.get("minGlobalAndroidVersionCode") != null)
        {
            minGlobalAndroidVersionCode = (int) state.get("minGlobalAndroidVersionCode");
        }

        // Unboxing throws if "chosen" is missing. save always writes it, with -1 for no selection.
        chosenProtocol = (int) state.get("chosen");
        // Moves a previously chosen set onto the fixed set id when the app has a fixed set: the
        // moved set leaves its own place in the list and takes the fixed set's.
        if (Util.hasTargetId() && Util.getTargetId() != chosenProtocol && chosenProtocol != -1)
        {
            ProtocolSet protocolSet;
            protocolSet = Util.getProtocolSetById(chosenProtocol);
            ProtocolSet fixedSet = Util.getProtocolSetById(Util.getTargetId());
            if (fixedSet != null && protocolSet != null && protocolSet.isValid())
            {
                chosenProtocol = Util.getTargetId();
                protocolSet.protocolId = Util.getTargetId();
                protocolSet.saveUserData();
                protocolSet.loadExtractedText();
                AppState.getInstance().protocolSets.remove(protocolSet);
                AppState.getInstance().protocolSets.set(AppState.getInstance().protocolSets.indexOf(fixedSet), protocolSet);
                save();
            } else
            {
                // Nothing is opened when the move is not possible.
                chosenProtocol = -1;
            }
        }

        if (state.get("appVersion") != null)
        {
            // A file with the old "appVersion" key gets code 20, so the upgrade switch below runs
            // from its first case.
            appVersionCode = 20;
            int version = (int) state.get("appVersion");
            if (version == 10000 || version == 10100 || version == 10400 || version == 10500 || version == 10600 || version == 10300 || version == 10301)
            {
                //Sets downloaded by these versions use the legacy external storage location
                if (version == 10000 || version == 10100 || version == 10300 || version == 10301)
                {
                    for (ProtocolSet set : getProtocolSets())
                    {
                        if (set.downloaded)
                        {
                            set.storageLocation = Util.StorageLocation.LegacyExternal;
                        }
                    }
                }
                // The stored restricted checksum moves onto the chosen set, but only when that set
                // is found and valid.
                if (chosenProtocol > -1)
                {
                    ProtocolSet chosenProtocolSet = Util.findProtocolInList(chosenProtocol, AppState.getInstance().protocolSets);
                    if (state.get("restrictedMD5") != null && chosenProtocolSet != null && chosenProtocolSet.isValid())
                    {
                        chosenProtocolSet.userData.passwordHash = (String) state.get("restrictedMD5");
                        chosenProtocolSet.saveUserData();
                        chosenProtocolSet.loadExtractedText();
                    }
                }
            }
        }
        // Runs once per version change. Afterwards appVersionCode matches the installed package
        // and is saved.
        if (appVersionCode != Util.getPackageInfo().versionCode)
        {
            // Cases fall through. 20 and 22 to 25 reset the accepted TOS version, and every listed
            // code from 20 to 37 deletes account.dat and restores the default portal URL. Codes
            // not listed skip all migrations but are still updated.
            switch(appVersionCode)
            {
                case 20:
                    acceptedTosVersion = "0001-01-01";
                    //purposeful fall through here
                case 22:
                case 23:
                case 24:
                case 25:
                    acceptedTosVersion = "0001-01-01";
                    //purposeful fall through here
                case 26:
                case 27:

                case 28:
                case 30:
                case 34:
                case 35:
                case 36:
                case 37:
                    Util.deleteFile("account.dat", Util.StorageLocation.Internal, true);
                    portalUrl = "https://portal.vendor.example/";
                    break;
            }
            appVersionCode = Util.getPackageInfo().versionCode;
            save();
        }

        if (chosenProtocol > -1)
        {
            final ProtocolSet protocolSet = Util.findProtocolInList(chosenProtocol, AppState.getInstance().protocolSets);
            save();

            /*If the above calls screw up the chosen protocol then the protocol set can be null*/
            if (protocolSet != null && protocolSet.isValid())
            {
                protocolSet.showAlerts();
                // Requires the chapter, favorites and contacts fragments to be set already.
                setActiveProtocol(protocolSet, false);
                save();
            }
        }
        checkMessages();
    }

    /**
     * Sets the current protocolSet Object
     *
     * @param protocolSets The new protocolSets
     */
    private void setProtocolSets(ArrayList<ProtocolSet> protocolSets)
    {
        this.protocolSets = protocolSets;
    }

    /**
     * Determines whether or not enough time has passed since the last time things were checked
     *
     * @return True if enough time has passed
     */
    boolean needsIndexRefresh()
    {

        if ((lastCheck == null))
        {
            return true;
        }
        // True only when more than 300000 ms (5 minutes) have passed; exactly five minutes is not
        // enough. A state that was never touched always refreshes.
        return !(Calendar.getInstance().getTimeInMillis() - lastCheck.getTimeInMillis() <= 60000 * 5);

    }

    /**
     * Checks to see if access has been removed to any of the active protocols
     * @param displayMessage A flag controlling whether a warning is displayed to the user
     */
    public void setLoggedIn(boolean displayMessage)
    {
        /*Check access*/
        for (ProtocolSet set : getProtocolSets()){
            // A set is removed only when it is installed, restricted, without access, not missing
            // content and not exempt. settingsFragment must already be set.
            if (set.downloaded && !UserAccount.hasPrivilegedAccess(set) && set.hasRestrictedData && !set.isDataStripped && !set.hasRestrictedMd5)
            {
                if (displayMessage)
                {
                    Util.queueMessage(R.string.accessRevokedSubject, Util.formatString(R.string.accessRevoked, set.display), null, false, false, false, false);
                }
                settingsFragment.deleteProtocol(set);
            }
        }
        settingsFragment.refreshList();
    }

    /**
     * Returns the protocol sets of the app
     *
     * @return The protocol sets
     */
    public ArrayList<ProtocolSet> getProtocolSets()
    {
        return protocolSets;
    }

    /**
     * Determines if the passed protocol is already set to ignore the passed message type
     *
     * @param protocolId The ID of the protocol
     * @param id         The ID of the message
     * @return True if the message is ignored
     */
    boolean isMessageIgnored(int protocolId, String id)
    {
        // The key is the message id followed by the protocol id; "update" and 7 give "update7".
        id = id + protocolId;
        // The session list is never saved; only ignoredMessages reaches disk.
        return ignoredMessages.contains(id) || sessionIgnored.contains(id);
    }

    /**
     * Loads the data from disk and performs required updates from the previous version
     */
    void load()
    {
        Util.logCallerMethod();
        if ((Util.fileExists("state.plist", Util.StorageLocation.Internal)))
        {
            // In the unguarded mode, exceptions from loadState propagate. Otherwise any failure
            // overwrites the file with the current state and ends with a fatal error.
            if (Util.getOriginalDebugMode() == Util.getDebugModeDebug())
            {
                loadState();
            } else
            {
                try
                {
                    loadState();
                } catch (Exception e)
                {
                    instance.save();
                    Util.logException(e);
                    Util.logFatalError("State is corrupted. Resetting app data. Please re-launch.");
                }
            }
        }
        // Recorded even when loading failed or no state file existed.
        Util.setDebugMode(Util.getOriginalDebugMode());
    }

    /**
     * Clears the ignored and session ignored message lists
     */
    void clearSession()
    {
        // Clears the persisted list too, so the next save writes it empty.
        ignoredMessages.clear();
        sessionIgnored.clear();
    }

    /**
     * Saves the state, including the protocol list, to disk.
     */
    void save()
    {
        Util.logCallerMethod();

        //Saving the properties list
        HashMap<String, Object> xmlMap = new HashMap<>();
        // These keys are always written, so loadState finds them in any file this method produced.
        // TOS and messages are written only when set.
        xmlMap.put("protocolList", protocolSets);
        xmlMap.put("categories", categories);
        xmlMap.put("categoriesLong", categoriesLong);
        xmlMap.put("ignoredMessages", ignoredMessages);
        xmlMap.put("reportedOS", reportedOs);
        xmlMap.put("appVersionCode", appVersionCode);
        xmlMap.put("acceptedTOSVersion", acceptedTosVersion);
        xmlMap.put("useServer", serverUrl);
        xmlMap.put("usePortal", portalUrl);
        xmlMap.put("showUserAccount", showUserAccount);
        xmlMap.put("minGlobalAndroidVersionCode", minGlobalAndroidVersionCode);
        if (tosVersion != null)
        {
            xmlMap.put("TOSVersion", tosVersion);
        }
        if (tosText != null)
        {
            xmlMap.put("TOS", tosText);
        }
        if (messages != null)
        {
            xmlMap.put("messages", messages);
        }
        // The chosen id comes from the chapter fragment, or -1 when none is shown. loadState reads
        // it back unconditionally.
        if (chapterFragment != null && chapterFragment.protocolSet != null)
        {
            xmlMap.put("chosen", chapterFragment.protocolSet.protocolId);
        } else
        {
            xmlMap.put("chosen", -1);
        }

        //Write to File System
        AtomicFile stateFile = new AtomicFile(Util.resolveFile("state.plist", Util.StorageLocation.Internal));

        FileOutputStream stream = null;


        try
        {
            Util.logDebugMessage("Starting write for state AtomicFile");
            stream = stateFile.startWrite();
        } catch (IOException e)
        {
            Util.logDebugMessage("FAILED write for state AtomicFile");
            Util.logException(e);
        }
        PropertyListWriter.write(xmlMap, stream);
        stateFile.finishWrite(stream);

        Util.logDebugMessage("Finished write for state AtomicFile");
    }

    /**
     * Saves the set's own user data (notes, favorites and password hash) to its custom data file.
     *
     * @param protocolSet The protocol set whose user data is saved
     * @param saveState   True to save the application state as well
     */
    void saveProtocol(ProtocolSet protocolSet, boolean saveState)
    {
        protocolSet.saveUserData();
        if (saveState)
        {
            save();
        }
    }

    /**
     * Sets the current ignore state for a particular protocol and message type
     *
     * @param protocolId The integer protocolId
     * @param id         The ID of the message
     * @param ignore     True if we want to ignore this message
     * @param ignoreForSessionOnly True to ignore the message only for this session
     */
    void recordMessage(int protocolId, String id, boolean ignore, boolean ignoreForSessionOnly)
    {
        ArrayList<String> ignoreList;
        if (ignoreForSessionOnly)
        {
            ignoreList = this.sessionIgnored;
        } else
        {
            ignoreList = this.ignoredMessages;
        }
        // Adding does not check for an existing entry, and remove drops only one copy.
        if (ignore)
        {
            ignoreList.add(id + protocolId);
        } else
        {
            ignoreList.remove(id + protocolId);
        }
    }

    /**
     * Shows the given protocol set in the fragments.
     *
     * @param protocolSet The protocol set that has been updated
     * @param downloading Whether or not the set is being downloaded
     */
    void setActiveProtocol(ProtocolSet protocolSet, boolean downloading)
    {
        // The fragments are set even for null, which clears them, before the null return. All
        // three must exist.
        chapterFragment.setProtocolSet(protocolSet);
        favoritesFragment.setProtocolSet(protocolSet);
        contactsFragment.setProtocolSet(protocolSet);

        if (protocolSet == null)
        {
            return;
        }
        chapterFragment.setGroup(protocolSet.fileIndex.chapters);
        if (protocolSet.discontinued)
        {
            protocolSet.showDiscontinued(false);
        }
        // The update notice is held back while the set is downloading.
        if (protocolSet.updateAvailable && !downloading)
        {
            protocolSet.showUpdateAvailable(false);
        }
        if (protocolSet.isOutdated)
        {
            protocolSet.showOutdated(false);
        }


    }

    /**
     * Resets the last check time to the current value
     */
    void touch()
    {
        this.lastCheck = Calendar.getInstance();

    }

    /**
     * Shows the stored messages that currently apply to this app
     */
    void checkMessages()
    {
        if (messages == null || messages.size() == 0)
        {
            return;
        }

        for (HashMap<String, Object> message : messages)
        {
            // Dates are compared as strings, so they must share the format of Util.getDateString.
            // A message shows from its date up to, but not on, its expiry date.
            if (((String) message.get("date")).compareTo(Util.getDateString()) > 0 || ((String) message.get("expiredate")).compareTo(Util.getDateString()) <= 0)
            {
                continue;
            }

            if (!Util.isForPlatform(message, "android"))
                continue;

            Integer minVer = (Integer) message.get("minVersionCodeForAndroid");

            Integer maxVer = (Integer) message.get("maxVersionCodeForAndroid");

            // Both version bounds are inclusive, and a missing bound leaves that side open.
            if ((minVer != null && appVersionCode < minVer) || (maxVer != null && appVersionCode > maxVer))
                continue;

            // A message with a target set shows only when that set is downloaded.
            ProtocolSet targetSet = message.get("targetSet") == null ? null : Util.getProtocolSetById((Integer) message.get("targetSet"));
            if (message.get("targetSet") == null || targetSet != null && targetSet.downloaded)
            {
                Util.queueMessage(R.string.appMessageSubject, (String) message.get("message"), null, false, false, true, false);
            }
        }
    }

    /**
     * Block that applies the list of protocols and changed categories.
     *
     * @param newProtocolSets The new list of protocol sets
     * @param newCategories  The new categories as short and long name pairs
     * @param protocolSet    The protocol set whose local state is refreshed instead of replaced
     */
    void applyIndex(ArrayList<ProtocolSet> newProtocolSets, ArrayList<Pair<String, String>> newCategories, ProtocolSet protocolSet)
    {

        for (int i = 0; i < newProtocolSets.size(); i++)
        {
            ProtocolSet set = newProtocolSets.get(i);
            ProtocolSet local = Util.getProtocolSetById(set.protocolId);
            if (local != null && local.downloaded)
            {
                // This is an identity comparison. Only the exact object passed in is refreshed in
                // place, and the incoming object stays in the list. The first argument is true
                // when the versions match.
                if (set == protocolSet)
                {
                    local.removeDownload(set.getPath().equals(local.getPath()), false);
                } else
                {
                    // Other installed sets keep their local object, updated from the incoming one,
                    // so references to it stay valid.
                    local.checkUpdate(set);
                    local.updateFrom(set);
                    newProtocolSets.set(i, local);
                }
            }
        }


        /*Keeps downloaded sets that are missing from the new list*/

        for (int i = 0; i < getProtocolSets().size(); i++)
        {

            ProtocolSet local = getProtocolSets().get(i);
            // Downloaded sets the new list no longer contains are kept, flagged removed and
            // appended at the end.
            if (Util.findProtocolInList(local.protocolId, newProtocolSets) == null && local.downloaded)
            {
                local.showDiscontinued(false);
                local.discontinued = true;
                newProtocolSets.add(local);
            }
        }

        // Rebuilt as parallel lists: the short and long name of a category share an index.
        categories = new ArrayList<>();
        categoriesLong = new ArrayList<>();
        for (Pair<String, String> category : newCategories)
        {
            categories.add(category.first);
            categoriesLong.add(category.second);
        }
        // The list is swapped and saved only after both passes.
        setProtocolSets(newProtocolSets);
        save();
    }


}
