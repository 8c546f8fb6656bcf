/*
 * Holds the content of one list page: a title, icon, display flags and the ordered UIDs of child
 * groups and protocols. One constructor reads these from a parsed key/value node and takes each
 * flag only when its key is present; the other builds a group directly from a title and a UID
 * list, as the search result page does.
 */
package com.draritia.pppbase;

import com.draritia.PPPLakesRegionEMSGuidelines.R;

import java.util.ArrayList;
import java.util.HashMap;

// A ChapterGroup is a named list of group and protocol UIDs that can be
// displayed on a page.
class ChapterGroup {
    String icon;
    String title;
    /**
     * Starts as the chapter_text color; the node constructor replaces it only when the node has a
     * "textColor" value.
     */
    int textColor = Util.getColor(R.color.chapter_text);
    boolean main;
    boolean restricted;
    boolean stripped;
    ArrayList<Integer> chapterIds;

    ChapterGroup(HashMap<String, Object> chapterNode) {
        title = (String) chapterNode.get("long");
        icon = (String) chapterNode.get("icon");
        // The cast keeps the node's own list, so changes to chapterIds also show in the node.
        chapterIds = (ArrayList<Integer>) chapterNode.get("list");

        if (chapterNode.get("UID") != null) {
            int UID = (int) chapterNode.get("UID");
        } else {
            // A group without a UID is logged but still built.
            Util.logError("Group without UID: " + title);
        }

        if (chapterNode.get("isMain") != null) {
            main = (boolean) chapterNode.get("isMain");
        }

        if (chapterNode.get("restricted") != null) {
            restricted = (boolean) chapterNode.get("restricted");
        }

        if (chapterNode.get("isStripped") != null) {
            stripped = (boolean) chapterNode.get("isStripped");
        }

        if (chapterNode.get("textColor") != null) {
            textColor = (int) chapterNode.get("textColor");
        }
    }

    ChapterGroup(String uTitle, int uTextColor, ArrayList<Integer> uChapterIds) {
        title = uTitle;
        chapterIds = uChapterIds;
    }
}
