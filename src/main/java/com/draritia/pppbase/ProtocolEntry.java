package com.draritia.pppbase;

import com.draritia.PPPLakesRegionEMSGuidelines.R;

import java.util.HashMap;

// A ProtocolEntry is one protocol document of a set's table of contents: a PDF file with the
// title and icon it is listed under.
class ProtocolEntry {
    /**
     * 0 when the node has no UID.
     */
    int uid;
    String fileName;
    String title;
    String icon;
    boolean restricted;
    boolean dataStripped;
    /**
     * Evaluated for every instance, so Util.getColor must be usable whenever an entry is built.
     */
    int textColor = Util.getColor(R.color.chapter_text);
    /**
     * Lowercased text of the PDF, filled by the set's text extraction; null until then.
     */
    String extractedText;

    /**
     * Built from one parsed node, with the same keys a ChapterGroup reads: "long" supplies the
     * title, "isStripped" the stripped flag, and absent flags stay false. Values of the wrong type
     * throw ClassCastException.
     */
    ProtocolEntry(HashMap<String, Object> entryNode) {
        // title, icon and fileName stay null when their keys are absent.
        title = (String) entryNode.get("long");
        icon = (String) entryNode.get("icon");
        fileName = (String) entryNode.get("fileName");

        // A missing UID is logged, and uid stays 0, so all such entries share UID 0.
        if (entryNode.get("UID") != null) {
            uid = (int) entryNode.get("UID");
        } else {
            Util.logError("Protocol without UID: " + title);
        }

        if (entryNode.get("restricted") != null) {
            restricted = (boolean) entryNode.get("restricted");
        }

        if (entryNode.get("isStripped") != null) {
            dataStripped = (boolean) entryNode.get("isStripped");
        }

        if (entryNode.get("textColor") != null) {
            // Replaces the chapter_text default only when the node has a color. The value is used
            // as a color int exactly as stored.
            textColor = (int) entryNode.get("textColor");
        }
    }
}
