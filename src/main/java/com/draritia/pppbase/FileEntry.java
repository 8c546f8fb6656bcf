package com.draritia.pppbase;

import java.util.ArrayList;
import java.util.HashMap;

// A FileEntry is one file of a set's table of contents: where to download it and how to check it.
class FileEntry {
    /**
     * The name the file is listed under, which is also its path inside the set's directory.
     */
    String fileName;
    /**
     * The download location, taken as given in the node.
     */
    String url;
    /**
     * MD5 of the file as hex, compared ignoring case; null when the file is not checked.
     */
    String hash;
    /**
     * Size in bytes, 0 when absent.
     */
    int size;
    /**
     * One list of link nodes per page, or null when the file has no links.
     */
    ArrayList<ArrayList<HashMap<String, Object>>> links;

    /**
     * An absent "url", "hash" or "links" stays null. The node itself must not be null.
     */
    FileEntry(String name, HashMap<String, Object> fileNode) {
        fileName = name;
        url = (String) fileNode.get("url");
        hash = (String) fileNode.get("hash");
        size = Util.getIntFromMap(fileNode, "size");
        @SuppressWarnings("unchecked")
        ArrayList<ArrayList<HashMap<String, Object>>> pageLinks = (ArrayList<ArrayList<HashMap<String, Object>>>) fileNode.get("links");
        links = pageLinks;
    }
}
