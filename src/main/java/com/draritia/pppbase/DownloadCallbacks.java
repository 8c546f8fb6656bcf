package com.draritia.pppbase;

import java.io.ByteArrayOutputStream;

/**
 * What a DownloadFilesTask reports back to the object that started it (the DownloadManager).
 * Messages are queued by the receiver and delivered when the operation finishes.
 */
public interface DownloadCallbacks {
    /**
     * Queues a debug line.
     */
    void logDebug(String message);

    /**
     * Queues an error.
     */
    void logError(String message);

    /**
     * Queues an error describing an unexpected exception.
     */
    void reportException(Exception e);

    /**
     * Queues an alert for the user.
     * @param subjectResId The string resource to use for the subject.
     * @param message The body of the alert.
     * @param sendAsEmail Specifies whether the message should be sent by email.
     * @param prependProtocolName Specifies whether the name of the protocol should be added to the message.
     */
    void showAlert(int subjectResId, String message, boolean sendAsEmail, boolean prependProtocolName);

    /**
     * Queues an alert whose body is taken from a string resource.
     */
    void showAlertResource(int subjectResId, int messageResId, boolean sendAsEmail, boolean prependProtocolName);

    /**
     * Called when the task failed or was stopped; ends the operation.
     */
    void cancelTask();

    /**
     * Called when the task succeeded, with the in-memory buffer or null; moves on to the next step.
     */
    void runState(ByteArrayOutputStream outputStream);

    /**
     * Sets the progress maximum, in bytes.
     */
    void setMaxProgress(int maxProgress);

    /**
     * Reports progress: bytes so far, and optionally the zero-based file index and the file count.
     */
    void updateProgress(Integer... progress);
}
