package com.draritia.pppbase;

import java.util.ArrayList;
import java.util.HashMap;

// A FileIndex is a set's parsed table of contents (toc.xml): its protocols, groups, files and the
// settings that come with them.
class FileIndex {
    HashMap<Integer, ProtocolEntry> entries;
    HashMap<Integer, ChapterGroup> groups;
    ArrayList<OrderedEntry> orderedEntries;
    HashMap<String, FileEntry> files;
    HashMap<String, FileEntry> extras;
    ArrayList<String> alerts;
    /**
     * MD5 hex of the restricted content password, or null when nothing needs a password.
     */
    String md5;
    int minAppVersion;
    int minAndroidVersion;
    String acknowledgmentText;
    /**
     * The receipt dialog's fields, or null when the set asks for no receipt.
     */
    ArrayList<HashMap<String, Object>> fields;
    /**
     * The group marked isMain, shown as the set's first page.
     */
    ChapterGroup chapters;
    /**
     * The group named by the "contacts" UID, or null when there is none.
     */
    ChapterGroup contacts;

    /**
     * Built from the parsed toc root. The "protocols", "groups", "chapters", "files" and "extras"
     * dictionaries must be present, because readers iterate them without a null check. Values of
     * the wrong type throw ClassCastException.
     */
    @SuppressWarnings("unchecked")
    FileIndex(HashMap<String, Object> toc) {
        // These casts check only the HashMap class. A missing dictionary reaches the Util builders
        // as null.
        entries = Util.toChapterLinkMap((HashMap<String, HashMap<String, Object>>) toc.get("protocols"));
        groups = Util.toChapterGroupMap((HashMap<String, HashMap<String, Object>>) toc.get("groups"));
        orderedEntries = Util.buildSortedEntries((HashMap<String, HashMap<String, Object>>) toc.get("chapters"));
        files = Util.toKeyedEntryMap((HashMap<String, HashMap<String, Object>>) toc.get("files"));
        extras = Util.toKeyedEntryMap((HashMap<String, HashMap<String, Object>>) toc.get("extras"));
        // alerts, md5, acknowledgmentText and fields stay null when their keys are absent.
        alerts = (ArrayList<String>) toc.get("alerts");
        md5 = (String) toc.get("restrictedMD5");
        minAppVersion = Util.getIntFromMap(toc, "minAppVersion");
        minAndroidVersion = Util.getIntFromMap(toc, "minAndroidVersion");
        acknowledgmentText = (String) toc.get("acknowledgmentText");
        fields = (ArrayList<HashMap<String, Object>>) toc.get("receiptInfo");

        // With several main groups, the one with the lowest UID is used.
        int mainUid = Integer.MAX_VALUE;
        for (Integer uid : groups.keySet()) {
            if (groups.get(uid).main && uid <= mainUid) {
                chapters = groups.get(uid);
                mainUid = uid;
            }
        }
        // Construction still succeeds, and chapters stays null.
        if (chapters == null)
            Util.logError("Table of contents without a main group.");

        // The value must be an Integer. A UID that is not in groups leaves contacts null.
        if (toc.get("contacts") != null)
            contacts = groups.get((Integer) toc.get("contacts"));
    }
}
