/*
 * Shows one page of a protocol set as a list of group and protocol entries, with a header and
 * footer describing the set, a search box, and a long-press menu for favorites and notes. A page
 * gets its content either from a "group" UID in its arguments, resolved in onStart against the
 * active protocol set, or from setGroup called by the page that creates it. Tapping an entry,
 * opening a subgroup or submitting a search builds a new fragment and pushes it onto the same tab
 * stack named by tabKey. Favorites and notes live in protocolSet.userData and are saved after each
 * change. The scroll position is written into the arguments bundle on pause and restored on
 * resume.
 */
package com.draritia.pppbase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.draritia.PPPLakesRegionEMSGuidelines.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class ChapterFragment extends ListFragment
        implements SettingsCallbacks, SearchView.OnQueryTextListener,
        View.OnFocusChangeListener {
    /**
     * Assigned in onCreateView; it stays null until the view exists, which is why clearSearch
     * checks it.
     */
    protected SearchView searchView;
    /**
     * Filled in onStart from Util.getActiveProtocol when a group UID is passed, by setProtocolSet,
     * or directly by a parent page for a search result page; when it is still null after onStart,
     * the Settings tab is selected.
     */
    public ProtocolSet protocolSet;

    /**
     * Names the tab whose stack this page belongs to; every child page it creates gets the same
     * key, so all of them push onto one stack.
     */
    private String tabKey;

    /**
     * Supplies the adapter's UIDs; list positions index straight into group.chapterIds in the
     * context menu handlers.
     */
    public ChapterGroup group;

    /**
     * Writes to the active protocol's userData rather than to protocolSet, then saves it and
     * refreshes the list so the rows reflect the edit.
     */
    private void saveNote(String uText, Integer uUID) {
        HashMap<Integer, String> noteMap = Util.getActiveProtocol().userData.notes;
        // Empty text deletes the entry instead of storing an empty string, so clearing a note in
        // the editor removes it.
        if (uText.length() > 0) {
            noteMap.put(uUID, uText);
        } else {
            noteMap.remove(uUID);
        }
        Util.getActiveProtocol().saveUserData();
        ((ChapterListAdapter) getListAdapter()).notifyDataSetChanged();
    }

    /**
     * Each theme color is looked up by name and is optional: getIdentifier returns 0 when the
     * resource is absent, and the layout default is then kept. Returns early when getView() is null.
     */
    private void applyTheme() {
        if (getView() == null) return;

        LinearLayout linearLayout = getView().findViewById(R.id.chapterHeaderLinearLayout);
        TextView header = getView().findViewById(R.id.chapterHeader);
        TextView footer = getView().findViewById(R.id.chapterFooter);

        // Removing both background resources first means a missing theme color leaves these two
        // views with no background at all, while a missing text color keeps the layout's value.
        footer.setBackgroundResource(0);
        linearLayout.setBackgroundResource(0);

        int headerBackgroundColorId =
                Util.getAppResources().getIdentifier("header_background", "color", Util.getContext().getPackageName());
        if (headerBackgroundColorId != 0) linearLayout.setBackgroundColor(Util.getColor(headerBackgroundColorId));

        int headerTextColorId =
                Util.getAppResources().getIdentifier("header_text", "color", Util.getContext().getPackageName());
        if (headerTextColorId != 0) header.setTextColor(Util.getColor(headerTextColorId));

        int footerBackgroundColorId =
                Util.getAppResources().getIdentifier("footer_background", "color", Util.getContext().getPackageName());
        if (footerBackgroundColorId != 0) footer.setBackgroundColor(Util.getColor(footerBackgroundColorId));

        int footerTextColorId =
                Util.getAppResources().getIdentifier("footer_text", "color", Util.getContext().getPackageName());
        if (footerTextColorId != 0) footer.setTextColor(Util.getColor(footerTextColorId));

        // The list background depends on the configured server: each of three known servers gets
        // its own color, and any other server gets the normal chapter background.
        if (AppState.getInstance().serverUrl.equals("https://api.dev.example/")) {
            getListView().setBackgroundResource(R.color.yellow);
        } else if (AppState.getInstance().serverUrl.equals("https://production-bluegreen.example/")) {
            getListView().setBackgroundResource(R.color.blue);
        } else if (AppState.getInstance().serverUrl.equals("http://10.0.2.2:8000/")) {
            getListView().setBackgroundResource(R.color.orange);
        } else {
            getListView().setBackgroundResource(R.color.chapter_background);
        }

        getListView().setDivider(new ColorDrawable(Util.getColor(R.color.chapter_divider)));

        // One pixel, drawn in the chapter_divider color.
        getListView().setDividerHeight(1);

        // Set footer background for special protocols
        if (protocolSet != null) {
            // This runs after the theme colors, so a discontinued, updatable or outdated set
            // overrides the themed footer with red on black; a QA set changes only the background
            // to orange and keeps the themed text color.
            if (protocolSet.discontinued || protocolSet.updateAvailable || protocolSet.isOutdated) {
                footer.setBackgroundColor(Util.getColor(R.color.lightred));
                footer.setTextColor(Util.getColor(R.color.black));
            } else if (protocolSet.pubLevel == ProtocolSet.PubLevel.QA.getValue()) {
                footer.setBackgroundColor(Util.getColor(R.color.orange));
            }
        }
    }

    /**
     * Only the position is used; the adapter item at that position carries the UID.
     */
    private void onItemClicked(AdapterView parent,
                               View view, int position,
                               long id) {
        openItem(position);
    }

    private void openItem(int position) {
        // The adapter's items are UIDs, which are looked up in groups first and then in entries,
        // so a UID present in both maps opens as a group.
        Integer tUID = (Integer) getListAdapter().getItem(position);
        ChapterGroup group = protocolSet.fileIndex.groups.get(tUID);
        ProtocolEntry protocol = protocolSet.fileIndex.entries.get(tUID);
        boolean isRestricted = false;

        if (group != null) isRestricted = group.restricted;
        else if (protocol != null) isRestricted = protocol.restricted;

        // A restricted item opens only when the password prompt succeeds; otherwise nothing is
        // pushed and the search box is left as it is.
        if (isRestricted) {
            if (!Util.promptRestrictedPassword(R.string.restrictedContentPrompt)) {
                return;
            }
        }

        if (group != null) {
            Bundle args = new Bundle();
            args.putInt("group", tUID);
            // Uses getClass() rather than ChapterFragment, so a subclass opens its subgroups as
            // the same subclass; the child resolves the "group" UID in its own onStart.
            ChapterFragment chapter = (ChapterFragment)
                    Fragment.instantiate(getActivity().getApplicationContext(),
                            getClass().getName(), args);
            chapter.setTabKey(tabKey);
            // The search is cleared before the push so the box is collapsed and empty when the
            // user returns to this page.
            clearSearch();
            ((TabsFragmentActivity) getActivity()).pushTabFragment(chapter, tabKey);
        } else if (protocol != null) {
            Bundle args = new Bundle();
            // ProtocolFragment receives the UID under the "protocol" key.
            args.putInt("protocol", tUID);
            ProtocolFragment protocolFragment = (ProtocolFragment)
                    Fragment.instantiate(getActivity().getApplicationContext(),
                            ProtocolFragment.class.getName(), args);
            protocolFragment.setTabKey(tabKey);
            clearSearch();
            ((TabsFragmentActivity) getActivity()).pushTabFragment(protocolFragment, tabKey);
        } else {
            // A UID found in neither map is only logged, and the tap does nothing.
            Util.logError("UID " + tUID + " not found in groups or protocols.");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (group != null) {
            ListAdapter adapter = getListAdapter();
            if (adapter != null) {
                // Sets the existing adapter on the list again, which re-binds it to the list view.
                setListAdapter(adapter);
            }
        }

        Bundle args = getArguments();
        // onPause always writes selectedIndex and selectedTop together, so checking one key is enough.
        if (args != null && args.containsKey("selectedIndex")) {
            getListView().setSelectionFromTop(args.getInt("selectedIndex"),
                    args.getInt("selectedTop"));
        }

        // Refreshing here lets rows show favorite or note changes made while this page was in the
        // back stack.
        if (getListAdapter() == null) {
            Util.logDebug("Null list adapter.");
        } else {
            ((ChapterListAdapter) getListAdapter()).notifyDataSetChanged();
        }
    }

    // Sets up the list and loads the group passed in the arguments.
    @Override
    public void onStart() {
        super.onStart();

        ListView chapterList = getListView();
        // Long presses on the list then reach onCreateContextMenu and onContextItemSelected.
        registerForContextMenu(chapterList);
        // Filtering is done through the search box instead of the list's own type-to-filter.
        chapterList.setTextFilterEnabled(false);

        chapterList.setOnItemClickListener(
            (parent, view, position, id) -> {
                onItemClicked(parent, view, position, id);
            });

        // Check if we've been passed a group
        Bundle args = getArguments();
        if (args != null && args.containsKey("group")) {
            int groupUID = args.getInt("group");
            Util.logDebugMessage("group in extras is " + groupUID);

            // Takes the active protocol set, replacing any set given to this page earlier.
            protocolSet = Util.getActiveProtocol();
            if (protocolSet == null) {
                Util.logFatalError("ProtocolSet is null");
            } else if (protocolSet.fileIndex.groups.get(groupUID) == null) {
                Util.logFatalError("Passed group UID " + groupUID +
                        " to new ChapterFragment but there is no such group.");
            }
            // setGroup builds the adapter from the group's chapterIds and updates the footer.
            setGroup(protocolSet.fileIndex.groups.get(groupUID));
        }

        // No protocol set means nothing can be listed, so the user is sent to the Settings tab.
        if (protocolSet == null) {
            ((TabsFragmentActivity) getActivity()).selectTab("Settings");
        }

        // Both calls need the view, which exists once onCreateView has run; they return early
        // without it.
        applyTheme();

        updateFooter();
    }


    void clearSearch() {
        if (searchView != null) {
            // false empties the box without submitting, so onQueryTextSubmit is not triggered;
            // setIconified(true) then collapses it.
            searchView.setQuery("", false);
            searchView.setIconified(true);
        }
    }

    // Creates a new list adapter based on the group passed in.
    protected void setGroup(ChapterGroup group) {
        this.group = group;
        // Without a context no adapter is built here; onAttach builds one later from the stored
        // group.
        if (Util.getContext() != null) {
            ChapterListAdapter adapter =
                    new ChapterListAdapter(Util.getContext(),
                            R.id.listItemTextView, this.group.chapterIds);
            setListAdapter(adapter);
        }
        // On a page that is not attached yet this returns at once because there is no view;
        // onStart calls it again.
        updateFooter();
    }

    protected void setProtocolSet(ProtocolSet uProtocolSet) {
        if (Util.getTabsActivity() != null) {
            // Clears this tab's stack first so pages from the previous set are gone; a null set
            // stops after that, with no theme change.
            Util.getTabsActivity().clearTabStack(tabKey);
        }

        protocolSet = uProtocolSet;

        if (protocolSet == null) return;

        // An unloaded set is logged but still stored, and the theme is still applied.
        if (!protocolSet.loaded) {
            Util.logFatalError("Attempted to set unloaded protocol.");
        }

        applyTheme();
    }

    /**
     * The header shows the set's display name, and the footer shows a status part plus an optional
     * bracketed suffix. For example, a versioned set with no update gives the versionMmr text
     * followed by " [" + the updatedDate text + "]", while a discontinued set with an update
     * available gives the discontinued text followed by " [" + the update-available text + "]".
     */
    public void updateFooter() {
        if (getView() == null) return;
        TextView header = getView().findViewById(R.id.chapterHeader);
        TextView footer = getView().findViewById(R.id.chapterFooter);

        // With no set only the header text changes; the footer keeps whatever text it had.
        if (protocolSet == null) {
            header.setText(R.string.noProtocolSelectedFooter);
            return;
        }

        header.setText(protocolSet.display);

        StringBuilder footerString = new StringBuilder();

        if (protocolSet.discontinued) {
            footerString.append(Util.formatString(R.string.discontinuedProtocolFooter));
        } else if (protocolSet.majorVersion != null) {
            // The version string uses the QA format when pubLevel is QA and the plain format
            // otherwise.
            int resId = R.string.versionMmr;
            if (protocolSet.pubLevel == ProtocolSet.PubLevel.QA.getValue()) {
                resId = R.string.versionMmrQA;
            }
            footerString.append(Util.formatString(resId,
                    protocolSet.majorVersion,
                    protocolSet.minorVersion,
                    protocolSet.revisionVersion));
        } else {
            // An unversioned set shows its date here, so the date suffix below is added only for
            // versioned sets.
            footerString.append(Util.formatString(R.string.updatedDate, protocolSet.date));
        }

        if (protocolSet.updateAvailable) {
            footerString.append(" [").
                    append(Util.formatString(R.string.updateAvailableFooter))
                    .append("]");
        } else if (protocolSet.majorVersion != null) {
            footerString.append(" [")
                    .append(Util.formatString(R.string.updatedDate, protocolSet.date))
                    .append("]");
        }

        footer.setText(footerString.toString());
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 is the notes editor.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            String uText = data.getStringExtra("note");
            // -1 is used when the editor returns no UID; saveNote then stores or removes the note
            // under that key.
            int uUID = data.getIntExtra("UID", -1);
            saveNote(uText, uUID);
        }
    }

    // Rebuilds the list adapter with the attached context.
    @Override
    public void onAttach(Context context) {
        Util.logDebugMessage("context = " + ((context == null) ? "null" : "not null"));
        super.onAttach(context);

        // A group assigned before attach (setGroup with no context) gets its adapter here, built
        // with the context now attached.
        if (group != null) {
            setListAdapter(new ChapterListAdapter(context,
                    R.id.listItemTextView, group.chapterIds));
        }
    }

    @Override
    public boolean canShowTab() {
        // Both a set and a group are needed; otherwise a toast is shown and false is returned.
        if (protocolSet == null || group == null) {
            Toast.makeText(Util.getContext(), "No protocol selected.", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int listPosition = info.position;
        // The position maps straight into group.chapterIds, the same list the adapter shows, so
        // the menu acts on the long-pressed row.
        Integer idAtPosition = group.chapterIds.get(listPosition);

        if (item.getItemId() == R.id.context_chapter_addToFavorites) {
            protocolSet.userData.favorites.add(idAtPosition);
        } else if (item.getItemId() == R.id.context_chapter_removeFromFavorites) {
            // Unlike an add, a removal also refreshes the list right away.
            protocolSet.userData.favorites.remove(idAtPosition);
            ((ChapterListAdapter) getListAdapter()).notifyDataSetChanged();
        } else if (item.getItemId() == R.id.context_chapter_notes) {
            // The editor gets the UID and the current note text, which is null when there is no
            // note; the result comes back through onActivityResult.
            Intent intent = new Intent(Util.getContext(), NotesActivity.class);
            intent.putExtra("UID", idAtPosition);
            intent.putExtra("text", protocolSet.userData.notes.get(idAtPosition));
            // Request code 0 must match the check in onActivityResult, which saves the edited note.
            startActivityForResult(intent, 0);
        } else {
            // Unknown items are passed to the superclass and skip the save below.
            return super.onContextItemSelected(item);
        }

        // Runs for all three handled items, including notes, where it saves before the editor has
        // returned.
        protocolSet.saveUserData();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only logs the caller before the standard fragment creation.
        Util.logCallerMethod();
        super.onCreate(savedInstanceState);
    }

    // Required by SettingsCallbacks
    @Override
    public void setTabKey(String key) {
        tabKey = key;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                   ViewGroup container,
                   Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.chapter,
                container, false);
        // This fragment handles both the query events and the focus changes of the search box.
        searchView = view.findViewById(R.id.chapterSearch);
        searchView.setOnQueryTextListener(this);
        searchView.setOnQueryTextFocusChangeListener(this);
        return view;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        Integer idAtPosition = 0;
        // The menu is built only for the list; for any other view only the superclass entries are
        // added.
        if (view == getListView()) {
            inflater.inflate(R.menu.chapter_context, menu);
            AdapterView.AdapterContextMenuInfo info =
                    (AdapterView.AdapterContextMenuInfo) menuInfo;
            int listPosition = info.position;
            idAtPosition = group.chapterIds.get(listPosition);

            // Exactly one of add or remove is offered, depending on whether the row's UID is
            // already a favorite; the item IDs match those handled in onContextItemSelected.
            if (protocolSet.userData.favorites.contains(idAtPosition)) {
                menu.add(0, R.id.context_chapter_removeFromFavorites, 0, R.string.RemoveFromFavorites);
            } else {
                menu.add(0, R.id.context_chapter_addToFavorites, 0, R.string.AddToFavorites);
            }
        }
    }

    @Override
    public void onFocusChange(View search, boolean hasFocus) {
        if (search == searchView) {
            if (getView() == null) return;

            TextView header = getView().findViewById(R.id.chapterHeader);
            // The header is hidden while the search box has focus; losing focus shows it again and
            // empties the box.
            if (hasFocus) {
                header.setVisibility(View.GONE);
            } else {
                header.setVisibility(View.VISIBLE);
                clearSearch();
            }
        }
    }

    // Raised by search box when user hits "okay" on the keyboard.
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Searching needs each entry's extracted text, so until it is ready a toast is shown and
        // the submit is reported as handled.
        if (!protocolSet.hasExtractedText()) {
            Util.showToast("Search is still indexing. Please try again.", Toast.LENGTH_SHORT);
            return true;
        }
        Bundle args = new Bundle();
        // Results keep the iteration order of fileIndex.entries.values().
        ArrayList<Integer> chapterIds = new ArrayList<Integer>();

        // contains() is case-sensitive and extractedText is not lowered, so only lowercase text in
        // extractedText can match.
        query = query.toLowerCase();

        // Match the query against each protocol's search text and title,
        // skipping restricted protocols unless the access code matches.
        Collection<ProtocolEntry> allProtocols =
                protocolSet.fileIndex.entries.values();
        Iterator<ProtocolEntry> protocolIter = allProtocols.iterator();
        while (protocolIter.hasNext()) {
            ProtocolEntry protocol = protocolIter.next();
            String protocolText =
                    protocol.extractedText;
            // Restricted protocols are searched only when the stored access code equals the
            // md5 of the index, ignoring case. userData.passwordHash must be non-null.
            if ((!protocol.restricted) ||
                    (protocolSet.userData.passwordHash).equalsIgnoreCase(protocolSet.fileIndex.md5)) {

                // A text match skips the title check, so each protocol is added at most once.
                if (protocolText.contains(query)) {
                    chapterIds.add(protocol.uid);
                    continue;
                }

                // Fall back to the title.
                String protocolTitle = protocol.title.toLowerCase();
                if (protocolTitle.contains(query)) {
                    chapterIds.add(protocol.uid);
                    continue;
                }
            }
        }

        // With no matches no page is pushed; the user stays here with a toast.
        if (chapterIds.size() == 0) {
            Util.showToast("No results found.", Toast.LENGTH_SHORT);
            return true;
        }

        // args is empty, so the new page's onStart skips group loading and onPause can later write
        // the scroll keys into it.
        ChapterFragment searchResultFragment =
                (ChapterFragment)
                        Fragment.instantiate(getActivity().getApplicationContext(),
                                ChapterFragment.class.getName(), args);
        // The page title shows the lowercased query, for example "Search: cpr".
        ChapterGroup searchResultGroup =
                new ChapterGroup("Search: " + query,
                        0xA0000000,
                        chapterIds);
        searchResultFragment.setTabKey(tabKey);
        // The result page gets the set directly because its args hold no "group" key, so its
        // onStart does not look one up.
        searchResultFragment.protocolSet = protocolSet;

        // Builds the result page's adapter now, when a context is available, before the page is
        // pushed.
        searchResultFragment.setGroup(searchResultGroup);
        clearSearch();

        ((TabsFragmentActivity) getActivity()).pushTabFragment(searchResultFragment, tabKey);
        return true;
    }

    /**
     * Required by SettingsCallbacks; nothing happens when the tab is hidden.
     */
    @Override
    public void onTabHidden() {
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves typing to SearchView's default handling; searching happens only
        // on submit.
        return false;
    }

    @Override
    public void onPause() {
        // Emptying the search box on pause means a half-typed query is gone when the page returns.
        clearSearch();

        // Save scroll position so it can be restored in onResume.
        try {
            ListView lv = getListView();
            Bundle args = getArguments();
            int lvIndex = lv.getFirstVisiblePosition();
            // With an empty list there is no child at index 0 and nothing is saved, so onResume
            // keeps the previous position, if any.
            View v = lv.getChildAt(0);
            if (v != null) {
                args.putInt("selectedIndex", lvIndex);
                // For example, if row 5 is first visible, its top is at -20 and the top padding is
                // 8, this saves 5 and -28, and onResume calls setSelectionFromTop(5, -28).
                args.putInt("selectedTop", v.getTop() - lv.getPaddingTop());
            }
        } catch (IllegalStateException ignored) {
        }
        super.onPause();
    }
}
