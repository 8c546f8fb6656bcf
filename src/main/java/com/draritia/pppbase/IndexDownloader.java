package com.draritia.pppbase;

import android.os.AsyncTask;

import java.io.File;

/**
 * Parses a downloaded index.plist off the UI thread and hands the result to the listener. The
 * handler is null when the file could not be read or parsed.
 */
public class IndexDownloader extends AsyncTask<File, Void, PropertyListHandler> {

    /**
     * Called on the UI thread when parsing ends. A cancelled task does not call it.
     */
    public interface Listener {
        void onIndexLoaded(IndexDownloader task, PropertyListHandler handler);
    }

    private final Listener listener;

    IndexDownloader(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected PropertyListHandler doInBackground(File... files) {
        // A new handler for each run, so no parse state is shared between runs.
        PropertyListHandler handler = new PropertyListHandler(null);
        // Only the first file is parsed; any other arguments are ignored.
        if (!handler.parse(files[0])) {
            Util.logDebugMessage("Failed to parse " + files[0]);
            // A null result is how the listener learns that the parse failed.
            return null;
        }
        return handler;
    }

    @Override
    protected void onPostExecute(PropertyListHandler handler) {
        // The task is passed along so a listener with several runs can tell which one finished.
        this.listener.onIndexLoaded(this, handler);
    }
}
