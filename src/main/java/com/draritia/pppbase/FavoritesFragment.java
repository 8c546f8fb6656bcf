package com.draritia.pppbase;

/**
 * The Favorites tab: a chapter list whose group is the active set's favorites. The group holds the
 * favorites list by reference, so rows added or removed elsewhere show up when the tab is shown
 * again.
 */
public class FavoritesFragment extends ChapterFragment {

    /**
     * Runs before the view exists at start-up; setGroup only stores the adapter then. Passing null
     * clears the set and keeps the old list, as ChapterFragment does.
     */
    @Override
    protected void setProtocolSet(ProtocolSet uProtocolSet) {
        super.setProtocolSet(uProtocolSet);

        if (uProtocolSet == null) return;

        // A new group is built for each set, with UID 0 as in ContactsFragment's empty group.
        setGroup(new ChapterGroup("Favorites", 0, uProtocolSet.userData.favorites));
    }

    // The tabs activity hides and shows the tab fragments, so showing the tab refreshes the list.
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // The adapter is null until setGroup has installed one. The cast assumes that adapter is a
        // ChapterListAdapter.
        if (!hidden && getListAdapter() != null) {
            ((ChapterListAdapter) getListAdapter()).notifyDataSetChanged();
        }
    }
}
