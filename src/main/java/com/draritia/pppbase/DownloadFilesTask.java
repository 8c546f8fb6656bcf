/*
 * Downloads a batch of files on a background thread, writing each either to a storage file or,
 * when a task has no file name, to an in-memory buffer handed back to the caller. Before
 * downloading, tasks whose existing file already has the expected hash are copied from the
 * protocol set's directory or skipped. Each remaining file is fetched by downloadFile with one
 * retry and checked against an MD5 hash, while a running byte total drives progress. The failed
 * flag, set during background work, decides in onPostExecute whether the callback cancels or
 * receives the buffer.
 */
package com.draritia.pppbase;

import android.os.AsyncTask;
import android.os.SystemClock;

import com.draritia.PPPLakesRegionEMSGuidelines.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class DownloadFilesTask extends AsyncTask<DownloadManager.DownloadTask, Integer, ByteArrayOutputStream> {
    private DownloadCallbacks callback;
    private Util.StorageLocation location;
    private ProtocolSet protocolSet;
    /**
     * Set by cancellation, a missing network or a failed file, and read in onPostExecute to pick
     * cancelTask over runState.
     */
    private boolean failed;

    DownloadFilesTask(DownloadCallbacks callback, Util.StorageLocation location, ProtocolSet protocolSet) {
        this.callback = callback;
        this.location = location;
        this.protocolSet = protocolSet;
    }

    /**
     * Fetches one file in up to two attempts and returns true only when the transfer ends and any
     * expected hash matches. Bytes go to the output file when one opens, else to the given buffer.
     * progressBase is the size of earlier files, so published progress is cumulative over the
     * batch; findSize sets the progress maximum from this response's content length.
     */
    private boolean downloadFile(
            DownloadManager.DownloadTask downloadTask,
            ByteArrayOutputStream byteArrayOutputStream,
            int progressBase,
            boolean findSize
    ) {
        boolean isRetryable = false;
        String errorMessage = "";
        int errorTitleResource = 0;

        // retries counts down from 1 to 0, giving two attempts; after a caught exception the first
        // attempt waits five seconds and the last one shows an alert.
        for(int retries = 1; retries >= 0; retries--) {
            HttpURLConnection urlConnection = null;
            FileOutputStream fileOutputStream = null;
            try {
                int total = 0;
                Util.logDebugMessage("Downloading " + downloadTask.url);

                MessageDigest md5Digest = MessageDigest.getInstance("MD5");

                urlConnection = (HttpURLConnection) downloadTask.url.openConnection();
                HttpURLConnection.setFollowRedirects(true);
                // The connect wait is capped at 15 seconds and each read at 60; running past
                // either lands in the SocketTimeoutException branch.
                urlConnection.setConnectTimeout(15000);
                urlConnection.setReadTimeout(60000);
                urlConnection.setRequestMethod("GET");

                String token = UserAccount.getDjangoToken();
                if (token != null) {
                    // The server expects the header value in the form: Token <token_string>
                    urlConnection.setRequestProperty("X-Auth-Token", "Token "+token);
                    Util.logDebugMessage("Found token, setting in headers.");
                }
                urlConnection.connect();

                if (findSize) {
                    // getContentLength gives -1 when the response carries no length header.
                    callback.setMaxProgress(urlConnection.getContentLength());
                }
                fileOutputStream = Util.openOutputFile(downloadTask.directory + downloadTask.fileName, location);

                // Without an output file and without a buffer the data cannot be stored.
                if ((fileOutputStream == null) && (byteArrayOutputStream == null)) {
                    callback.logError("Unable to open output file stream for file " + downloadTask.directory + downloadTask.fileName + " in storage location " + location);
                    return false;
                }
                // A retry refills the buffer from the start.
                if (fileOutputStream == null)
                    byteArrayOutputStream.reset();

                BufferedInputStream inputStream = new BufferedInputStream(urlConnection.getInputStream(), 8192);
                byte data[] = new byte[1024];
                int count;
                // Progress continues from earlier files, e.g. after a 1000-byte first file the
                // first 1024-byte chunk of the second publishes 2024.
                total = progressBase;
                while ((count = inputStream.read(data)) != -1) {
                    // Cancellation is checked once per chunk and sets failed directly, so the
                    // caller ends the whole batch.
                    if (isCancelled()) {
                        Util.logDebugMessage("Cancelled.");
                        failed = true;
                        return false;
                    }
                    total += count;
                    if (fileOutputStream != null) {
                        fileOutputStream.write(data, 0, count);
                    } else {
                        byteArrayOutputStream.write(data, 0, count);
                    }
                    // The digest covers exactly the bytes written, whichever destination received
                    // them.
                    md5Digest.update(data, 0, count);

                    // This updates the progress bar:
                    publishProgress(total);
                }

                if (fileOutputStream != null) {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                }
                inputStream.close();
                // The digest is printed as 32 uppercase hex digits with leading zeros kept, and
                // compared ignoring case; a null expected hash skips the check.
                String calculatedMD5 = String.format("%032X", new BigInteger(1, md5Digest.digest()));
                if ((downloadTask.hash != null) && (!calculatedMD5.equalsIgnoreCase(downloadTask.hash))) {
                    String logMessage = "Bad md5 for filename " + downloadTask.fileName + ": " + calculatedMD5 + " received, expecting " + downloadTask.hash;

                    if (retries > 0) {
                        Util.logDebugMessage("Retry due to bad md5 for filename " + downloadTask.fileName + ": " + calculatedMD5 + " received, expecting " + downloadTask.hash);
                        // A bad hash on the first attempt restarts at once, without the
                        // five-second wait that follows exceptions.
                        continue;
                    } else {
                        // On the last attempt a bad hash is only logged in debug builds, while
                        // release builds alert the user; either way false is returned and the
                        // caller decides whether the batch fails.
                        if (Util.isDebugBuild()) {
                            callback.logDebug(logMessage);
                        } else {
                            callback.showAlert(R.string.networkErrorSubject, Util.formatString(R.string.transientNetworkError, "Details: Bad md5 for filename " + downloadTask.fileName), false, true);
                        }
                        return false; // failed download or bad data
                    }
                }
                return true; // successful download
            } catch (UnknownHostException e) {
                errorMessage = Util.formatString(R.string.connectionErrorUnableToResolveHostMessage);
                isRetryable = true;
                errorTitleResource = R.string.connectionErrorSubject;
            } catch (ConnectException e) {
                errorTitleResource = R.string.connectionErrorSubject;
                errorMessage = Util.formatString(R.string.connectionErrorUnknownMessage, "Exception: " + e.getMessage());
                isRetryable = true;
            } catch (FileNotFoundException e) {
                errorTitleResource = R.string.timeoutErrorSubject;
                errorMessage = Util.formatString(R.string.timeoutErrorMessage);
                isRetryable = false;
            } catch (SocketTimeoutException e) {
                errorMessage = Util.formatString(R.string.connectionErrorTimedOutMessage);
                isRetryable = false;
                errorTitleResource = R.string.connectionErrorSubject;
            } catch (IOException e) {
                String message = e.getMessage();
                if (message == null) {
                    message = "";
                }
                // IOException messages are matched as text, so out-of-memory or disk-full failures
                // get the storage alert instead of a connection error.
                if (message.contains("Out of memory") || message.contains("No space left on device")) {
                    isRetryable = false;
                    errorMessage = Util.formatString(R.string.outOfSpaceMessage);
                    errorTitleResource = R.string.outOfSpaceSubject;
                } else {
                    errorMessage = Util.formatString(R.string.connectionErrorUnknownMessage, "IOException: " + e.getMessage());
                    isRetryable = true;
                    errorTitleResource = R.string.connectionErrorSubject;
                }
            } catch (Exception e) {
                // Any other exception is reported and ends the download at once with no retry,
                // unless its message mentions a full device.
                String message = e.getMessage();
                if (message == null) {
                    message = "";
                }
                if (message.contains("No space left on device")) {
                    isRetryable = false;
                    errorMessage = Util.formatString(R.string.outOfSpaceMessage);
                    errorTitleResource = R.string.outOfSpaceSubject;
                } else {
                    callback.reportException(e);
                    return false;
                }
            } finally {
                // Closing here covers paths that return or throw before the explicit close above.
                IOUtils.closeQuietly(fileOutputStream);
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            // Failed:
            if (retries > 0) {
                Util.logDebugMessage("Failed due to an exception: " + errorMessage + ". Will retry in 5 seconds...");
                SystemClock.sleep(5000);
            } else {
                Util.logDebugMessage("Failed due to an exception: " + errorMessage + ". Out of retries.");
                callback.showAlert(errorTitleResource, errorMessage, false, isRetryable);
            }
        }
        // Reached only after both attempts ended in exceptions handled above.
        failed = true;
        return false;
    }

    @Override
    protected ByteArrayOutputStream doInBackground(DownloadManager.DownloadTask... downloadTasks) {
        // With no network the whole batch fails at once and the user is told why.
        if (!Util.isNetworkConnected()) {
            callback.showAlertResource(R.string.noNetworkConnectionSubject, R.string.noNetworkConnectionMessage, false, false);
            failed = true;
            return null;
        }

        // Without a protocol set the prefix stays null and every task is downloaded.
        String protocolPrefix = null;
        if (protocolSet != null) {
            protocolPrefix = protocolSet.getPath();
        }
        ArrayList<DownloadManager.DownloadTask> downloadTodoTasks = new ArrayList<>();
        for(DownloadManager.DownloadTask downloadTask: downloadTasks) {
            if (protocolPrefix != null) {
                if (isCancelled()) {
                    failed = true;
                    return null;
                }
                // A task whose existing file already carries the expected hash is not fetched: it
                // is copied from the protocol set's folder when the target directory or storage
                // location differs, and skipped when both match. A failed copy falls through to a
                // download.
                if ((downloadTask.existingFile != null) &&
                        (downloadTask.existingFile.hash != null) &&
                        (downloadTask.existingFile.hash.equalsIgnoreCase(downloadTask.hash))) {
                    if (!protocolPrefix.equals(downloadTask.directory) || this.protocolSet.storageLocation != this.location) {
                        Util.logDebugMessage("Copying: " + downloadTask.fileName);
                        try {
                            FileUtils.copyFileToDirectory(
                                    Util.resolveFile(protocolPrefix + downloadTask.fileName, this.protocolSet.storageLocation),
                                    Util.resolveFile(downloadTask.directory, this.location));
                            continue;
                        } catch (IOException e) {
                            Util.logDebugMessage("Missing file for copy, downloading instead: " + downloadTask.fileName);
                        }
                    } else {
                        Util.logDebugMessage("Skipping copy due to same location: " + downloadTask.fileName);
                        continue;
                    }
                }
            }
            downloadTodoTasks.add(downloadTask);
        }

        // Declared sizes are summed, but one task of size 0 resets the total to 0 and stops, e.g.
        // sizes 100, 0 and 50 give 0; each download then sets the maximum from its own response.
        int totalLength = 0;
        int progressBase = 0;
        DownloadManager.DownloadTask[] downloadTodoTasksArray = downloadTodoTasks.toArray(new DownloadManager.DownloadTask[0]);
        int count = downloadTodoTasksArray.length;
        for(DownloadManager.DownloadTask downloadTask: downloadTodoTasksArray) {
            int progressSize = downloadTask.size;
            if (progressSize == 0) {
                totalLength = 0;
                break;
            }
            totalLength += progressSize;
        }
        if (totalLength > 0) {
            callback.setMaxProgress(totalLength);
        }
        ByteArrayOutputStream byteArrayOutputStream = null;
        boolean hasErrors = false;
        for(int i = 0; i < count; i++) {
            // Publishes bytes so far, the file index and the file count; onProgressUpdate forwards
            // all three to the callback.
            publishProgress(progressBase, i, count);
            // A null file name sends the data to a new buffer; each such task makes a fresh one,
            // and the buffer returned is the last one made.
            if (downloadTodoTasksArray[i].fileName == null) {
                callback.logDebug("null filename for DownloadFilesTask");
                if (count > 1) {
                    callback.logError("Expecting buffered output with more than one file.");
                }
                byteArrayOutputStream = new ByteArrayOutputStream(50);
            }
            // Without a known total size, each download reports its own size.
            hasErrors = (!downloadFile(downloadTodoTasksArray[i], byteArrayOutputStream, progressBase, totalLength == 0)) || hasErrors;
            // Release builds stop at the first failed file; debug builds keep downloading and fail
            // at the end, unless downloadFile set failed itself.
            if (hasErrors && !Util.isDebugBuild()) {
                failed = true;
            }
            if (failed) {
                return null;
            }
            // The base advances by the declared size, not by the bytes actually read.
            progressBase += downloadTodoTasksArray[i].size;
        }

        if (hasErrors) {
            failed = true;
            return null;
        }
        // When every task wrote to a file, this is null, and runState receives null on success.
        return byteArrayOutputStream;
    }

    @Override
    protected void onPostExecute(ByteArrayOutputStream byteArrayOutputStream) {
        Util.logDebugMessage("Failed = " + failed);
        if (failed) {
            // Runs on the main thread once doInBackground returns, so the callback may touch the
            // UI.
            callback.cancelTask();
        } else {
            callback.runState(byteArrayOutputStream);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        callback.updateProgress(progress);
    }

    @Override
    protected void onCancelled() {
        // When the task is cancelled, AsyncTask calls this instead of onPostExecute, so cancelTask
        // is not reached on that path.
        Util.logCallerMethod();
    }
}
