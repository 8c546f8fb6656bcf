package com.draritia.pppbase;

import java.util.ArrayList;

/**
 * The Contacts tab: a chapter list whose group is the active set's contacts group, the group that
 * toc.xml names by its "contacts" UID. A set without one shows an empty list.
 */
public class ContactsFragment extends ChapterFragment {

    /**
     * Runs before the view exists at start-up; setGroup only stores the adapter then. Passing null
     * clears the set and keeps the old list, as ChapterFragment does.
     */
    @Override
    protected void setProtocolSet(ProtocolSet uProtocolSet) {
        super.setProtocolSet(uProtocolSet);

        if (uProtocolSet == null) return;

        // fileIndex is read without a null check, so the set's index must be loaded before this
        // runs.
        ChapterGroup contacts = uProtocolSet.fileIndex.contacts;
        if (contacts == null) {
            // An empty group with UID 0, so the list is cleared instead of keeping the previous
            // set's contacts.
            contacts = new ChapterGroup("Contacts", 0, new ArrayList<Integer>());
        }
        setGroup(contacts);
    }
}
