package com.draritia.pppbase;

import java.util.HashMap;

// An OrderedEntry is one node of the table of contents' ordered chapter list. Util.buildSortedEntries
// sorts them by sortKey.
class OrderedEntry {
    /**
     * -1 when the node has no "sortKey"; buildSortedEntries then numbers it in iteration order.
     */
    int sortKey = -1;
    boolean restricted;
    boolean dataStripped;

    /**
     * Built from one parsed node. Absent flags stay false; values of the wrong type throw
     * ClassCastException.
     */
    OrderedEntry(HashMap<String, Object> entryNode) {
        if (entryNode.get("sortKey") != null) {
            // A stored sortKey of -1 cannot be told apart from an absent one.
            sortKey = (int) entryNode.get("sortKey");
        }

        if (entryNode.get("restricted") != null) {
            // An Integer or other non-Boolean value throws here instead of being read as a flag.
            restricted = (boolean) entryNode.get("restricted");
        }

        if (entryNode.get("isStripped") != null) {
            dataStripped = (boolean) entryNode.get("isStripped");
        }
    }
}
