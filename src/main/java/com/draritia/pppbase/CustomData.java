package com.draritia.pppbase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

// CustomData is what the user adds to a set: notes and favorites by UID, and the hash of the
// restricted content password that was entered. It is kept apart from the downloaded files (in
// custom/<id>/custom.dat) so it survives a new download of the set.
class CustomData {
    HashMap<Integer, String> notes = new HashMap<>();
    ArrayList<Integer> favorites = new ArrayList<>();
    String passwordHash = "";

    /**
     * Reads the saved data, a serialized map like the other .dat files. A missing or unreadable
     * file leaves the defaults. Favorites whose UID is no longer a protocol or group of the index
     * are dropped, because the list could not show them.
     */
    CustomData(File fromFile, FileIndex fileIndex) {
        // A null stream means there is nothing to read, and the defaults stay.
        FileInputStream dataInFile = Util.openInputStream(fromFile);
        if (dataInFile != null) {
            try {
                ObjectInputStream dataInStream = new ObjectInputStream(dataInFile);
                @SuppressWarnings("unchecked")
                HashMap<String, Object> data = (HashMap<String, Object>) dataInStream.readObject();
                dataInStream.close();

                @SuppressWarnings("unchecked")
                HashMap<Integer, String> savedNotes = (HashMap<Integer, String>) data.get("notes");
                // Each key is read on its own, so a file saved without one of them keeps that
                // field's default.
                if (savedNotes != null)
                    notes = savedNotes;
                @SuppressWarnings("unchecked")
                ArrayList<Integer> savedFavorites = (ArrayList<Integer>) data.get("favorites");
                if (savedFavorites != null)
                    favorites = savedFavorites;
                if (data.get("passwordHash") != null)
                    passwordHash = (String) data.get("passwordHash");
            } catch (Exception e) {
                // A file that is not a serialized map lands here. Fields assigned before the
                // failure keep their loaded values.
                Util.logDebugMessage("Exception loading custom data: " + e.getMessage());
            }
        }

        // Without an index, the favorites are kept as saved.
        if (fileIndex != null) {
            // Walks backwards so that removing an item does not shift the indexes still to be
            // visited. i is an int, so the call is remove(index), not remove(Object).
            for (int i = favorites.size() - 1; i >= 0; i--) {
                Integer uid = favorites.get(i);
                if (fileIndex.entries.get(uid) == null && fileIndex.groups.get(uid) == null)
                    favorites.remove(i);
            }
        }
    }

    /**
     * Writes the same three keys the constructor reads. A failure is only logged, and the method
     * returns normally.
     */
    void save(File toFile) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("notes", notes);
        data.put("favorites", favorites);
        data.put("passwordHash", passwordHash);
        try {
            FileOutputStream dataOutFile = Util.createOutputStream(toFile);
            ObjectOutputStream dataOutStream = new ObjectOutputStream(dataOutFile);
            dataOutStream.writeObject(data);
            dataOutStream.close();
        } catch (Exception e) {
            Util.logError("Unable to save custom data: " + e.getMessage());
        }
    }
}
