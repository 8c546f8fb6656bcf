/*
 * Represents one protocol set: its catalog fields, its download state, and the lazily loaded table
 * of contents (fileIndex) with per-entry search text. A set is built from a property-list map and
 * written back through toPropertyList, using the same keys. isValid drives loading:
 * validateAndLoad calls readIndex to parse toc.dat or toc.xml, then moveStorageLocation, then
 * checks the app and Android version requirements. loadExtractedText then either reads
 * extracted_text.dat or starts extractText on a background thread, which writes that file through
 * saveExtractedText. extractText and removeDownload synchronize on the instance, so files are not
 * deleted while a PDF is being opened. Methods that read fileIndex or userData need a successful
 * load first.
 */
package com.draritia.pppbase;

import android.annotation.SuppressLint;
import android.os.Build;
import android.widget.Toast;

import com.draritia.PPPLakesRegionEMSGuidelines.R;
import com.draritia.pppbase.Util.StorageLocation;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.SimpleTextExtractionStrategy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Ordering comes from compareTo. toPropertyList writes the keys that the constructor and applyMap
 * read back, so a saved set can be rebuilt from its own map.
 */
public class ProtocolSet implements Comparable<ProtocolSet>, PropertyListConvertible {

    /**
     * Identifies the set in queued messages, and is zero-padded into the custom data path.
     */
    int protocolId;

    String category;
    /**
     * Compared as a plain string in compareTo, checkUpdate and isAcknowledged, and used in the
     * fallback directory name.
     */
    String date;
    String display;
    boolean discontinued;
    int totalSize;
    String offlineReason;
    String updateInformation;
    int acknowledgmentSetId;
    int pubLevel;
    String majorVersion;
    String minorVersion;
    String revisionVersion;
    /**
     * A nonzero pk selects the "sets/<pk>/" and "tmp/<pk>/" paths and takes priority over
     * directory. Zero means the set has no package key.
     */
    int pk;

    /**
     * The set counts as acknowledged only while this equals date exactly, so a new date makes it
     * unacknowledged again.
     */
    String receiptAcknowledgedDate;
    boolean isDataStripped;

    boolean downloadedToc;

    /**
     * Becomes true only when readIndex succeeds inside validateAndLoad; unloadIndex and the later
     * validation failures reset it.
     */
    boolean loaded;
    /**
     * Null until readIndex succeeds, and null again after unloadIndex. showAlerts and
     * loadExtractedText dereference it without a check.
     */
    public FileIndex fileIndex;
    /**
     * Assigned in readIndex and in moveStorageLocation; saveUserData dereferences it, so it needs
     * one of those to have run first.
     */
    CustomData userData;

    private boolean invisible;
    private boolean agency;
    private String customBundleId;
    private boolean enterprise;
    private String county;
    private boolean offline;
    /**
     * effectiveDate and directory are final and come only from the constructor's first date entry.
     * toPropertyList writes them back only when they are non-null.
     */
    private final String effectiveDate;
    private final String directory;
    /**
     * None means no files are on disk for this set. The enum ordinal is persisted and restored by
     * index, so reordering the StorageLocation constants would remap saved sets.
     */
    StorageLocation storageLocation = StorageLocation.None;
    boolean isOutdated;
    boolean downloaded;
    boolean updateAvailable;
    boolean hasRestrictedData;
    boolean hasRestrictedMd5;
    // Nothing sets these two; they stay false.
    boolean skipLogging;
    boolean unrestricted;

    /**
     * ignoredMessages is persisted by toPropertyList; sessionIgnoredMessages is not, so it starts
     * empty for every new instance.
     */
    private ArrayList<String> ignoredMessages;
    private final ArrayList<String> sessionIgnoredMessages;

    /**
     * Requires "ID" to hold an Integer and "date" to hold a list with at least one map. A missing
     * or empty list throws. Only the first date entry is used.
     */
    ProtocolSet(HashMap<String, Object> data) {
        loaded = false;
        protocolId = (int)data.get("ID");
        @SuppressWarnings("unchecked")
        ArrayList<HashMap<String, String>> dateList = (ArrayList<HashMap<String, String>>) data.get("date");
        this.date = dateList.get(0).get("date");
        this.effectiveDate = dateList.get(0).get("effectiveDate");
        this.directory = dateList.get(0).get("directory");

        // The local download-state fields are read only here. updateFrom copies none of them, so
        // refreshing catalog data keeps what is on the device.
        downloaded = Util.getBooleanFromMap(data, "downloaded");
        downloadedToc = Util.getBooleanFromMap(data, "downloadedToc");
        updateAvailable = Util.getBooleanFromMap(data, "updateAvailable");
        receiptAcknowledgedDate = (String) data.get("receiptAcknowledgedDate");
        hasRestrictedData = Util.getBooleanFromMap(data, "hasRestrictedData");
        hasRestrictedMd5 = Util.getBooleanFromMap(data, "hasRestrictedMD5");
        pk = Util.getIntFromMap(data, "pk");
        // The stored value is an ordinal index into StorageLocation.values(); an index out of
        // range throws.
        if (data.containsKey("storageLocation"))
            storageLocation = StorageLocation.values()[(int) data.get("storageLocation")];
        isDataStripped = Util.getBooleanFromMap(data, "isDataStripped");
        @SuppressWarnings("unchecked")
        ArrayList<String> tempIgnoredMessages = (ArrayList<String>) data.get("ignoredMessages");
        ignoredMessages = tempIgnoredMessages;
        // Null is replaced so that recordMessage, isMessageIgnored and clearIgnored can use the
        // list without a check.
        if (ignoredMessages == null)
            ignoredMessages = new ArrayList<>();
        sessionIgnoredMessages = new ArrayList<>();

        // Runs last because it derives a default display from county and category.
        applyMap(data);
    }

    /**
     * Each check runs only when the previous ones pass. Checks after a successful readIndex call
     * unloadIndex on failure, so a rejected set has no fileIndex and loaded is false. Example:
     * appVersionCode 40 with minAppVersion 42 shows the update dialog and returns false.
     */
    private boolean validateAndLoad(boolean inTemp) {
        if (loaded)
            return true;

        if (!downloadedToc) {
            Util.logError("Protocol is corrupted. Please delete it and downloaded again.\nERROR: downloadToc is false.");
            return false;
        }

        // External locations cannot be read while external storage is unavailable, so loading
        // stops before any file access.
        if ((storageLocation == StorageLocation.LegacyExternal
                || storageLocation == StorageLocation.External)
                && !Util.externalStorageAvailable) {
            Util.showToast("External storage is unavailable.", Toast.LENGTH_LONG);
            return false;
        }

        // In debug mode, exceptions from readIndex propagate to the caller. Otherwise they are
        // logged and loading fails.
        if (Util.getDebugMode() == Util.getDebugModeDebug())
            loaded = readIndex(inTemp);
        else {
            try {
                loaded = readIndex(inTemp);
            } catch (Exception e) {
                Util.logException(e);
                return false;
            }
        }

        if (!loaded)
            return false;

        // moveStorageLocation builds CustomData from fileIndex, so it must run after readIndex has
        // set it.
        if (!moveStorageLocation()) {
            Util.queueMessageResource(R.string.storageLocationSubject,
                    R.string.storageLocationMoveFailed, protocolId,
                    false, false, false, false);
            unloadIndex();
            return false;
        }

        // The dialog wording depends on whether the build has a target id. The county-specific
        // message is used only without one.
        if (AppState.getInstance().appVersionCode < fileIndex.minAppVersion) {
            if (Util.hasTargetId()) {
                Util.showGooglePlayDialog(R.string.appUpdateRequiredSubject,
                        Util.formatString(R.string.appUpdateRequiredGlobalMessage, Util.getAppFriendlyName()),
                        "https://appvendor.example/customAppDownload.php?platform=android&bundleID=" + Util.getPackageSuffix());
            } else {
                Util.showGooglePlayDialog(R.string.appUpdateRequiredSubject,
                        Util.formatString(R.string.appUpdateRequiredMessage, county, Util.getAppFriendlyName()),
                        "https://appvendor.example/customAppDownload.php?platform=android&bundleID=" + Util.getPackageSuffix());
            }
            unloadIndex();
            return false;
        }

        // Example: a device on SDK 28 with minAndroidVersion 29 gets a queued message and the
        // index is unloaded.
        if (Build.VERSION.SDK_INT < fileIndex.minAndroidVersion) {
            Util.queueMessage(R.string.androidUpdateRequiredSubject,
                    Util.formatString(R.string.androidUpdateRequiredMessage, county, fileIndex.minAndroidVersion),
                    protocolId, false, false, false, false);
            unloadIndex();
            return false;
        }

        return true;
    }

    /**
     * Reads from the temp path when inTemp is set, otherwise from the set's own path. A serialized
     * toc.dat map is preferred, with toc.xml parsed as the fallback. Either source must produce a
     * map that passes the error and dataVersion checks before fileIndex and userData are built.
     */
    private boolean readIndex(boolean inTemp) {
        String filePath;
        if (inTemp)
            filePath = getTempPath();
        else
            filePath = getPath();

        FileInputStream dataInFile = null;
        // With no storage location there is no toc.dat to open, so the XML branch runs against
        // Internal storage.
        if (storageLocation != StorageLocation.None)
            dataInFile = Util.openInputFile(filePath + "toc.dat", storageLocation);
        @SuppressWarnings("unchecked")
        HashMap<String, Object> data;
        if (dataInFile != null) {
            try (FileInputStream in = dataInFile; ObjectInputStream fullDataStream = new ObjectInputStream(in)) {
                data = (HashMap<String, Object>) fullDataStream.readObject();
                Util.logError("dataInFile exists, but code to read it in is untested");
            } catch (Exception e) {
                Util.logError("Error processing serialized data for protocol "
                        + display + ". Please delete it and download again.");
                return false;
            }
        } else {
            // toc.xml is read from LegacyExternal only for legacy sets. Every other location,
            // External included, reads it from Internal storage.
            StorageLocation localStorage = storageLocation;
            if (localStorage == StorageLocation.LegacyExternal)
                localStorage = StorageLocation.LegacyExternal;
            else
                localStorage = StorageLocation.Internal;
            PropertyListHandler handler = new PropertyListHandler(null);
            if (!handler.parse(Util.resolveFile(filePath + "toc.xml", localStorage))) {
                Util.logErrorForProtocol("Error processing table of contents for protocol "
                        + display + ". Please delete it and download again.", protocolId);
                return false;
            }
            data = (HashMap<String, Object>) handler.root;
        }

        // A single error is shown as is; several are shown in the list's toString form, such as
        // "[a, b]". The set then stays unloaded.
        if (data.get("errors") != null) {
            @SuppressWarnings("unchecked")
            ArrayList<String> errors = (ArrayList<String>) data.get("errors");
            String errorString;
            if (errors.size() == 1)
                errorString = errors.get(0);
            else
                errorString = errors.toString();
            Util.queueMessage(R.string.protocolErrorSubject,
                    errorString + "\nProtocol: " + display + "\n",
                    null, true,
                    false, false, false);
            if (data.get("debug") != null)
                Util.logDebug(data.get("debug").toString() + "\nProtocol: " + display + "\n");
            return false;
        } else {
            if (data.get("debug") != null)
                Util.logDebug(data.get("debug").toString() + "\nProtocol: " + display + "\n");
        }

        // A missing dataVersion counts as 0 and is rejected as too old.
        int dataVersion = 0;
        if (data.get("dataVersion") != null)
            dataVersion = ((Integer)(data.get("dataVersion"))).intValue();
        if (dataVersion == 0) {
            Util.queueMessageResource(R.string.protocolTooOldSubject,
                    R.string.protocolTooOldMessage,
                    protocolId, false, false, false, false);
            return false;
        } else {
            fileIndex = new FileIndex(data);

            // The three loops only ever set hasRestrictedData and isDataStripped to true. Only
            // removeDownload clears them.
            for (ProtocolEntry tocEntry : fileIndex.entries.values()) {
                if (tocEntry.restricted)
                    hasRestrictedData = true;
                if (tocEntry.dataStripped)
                    isDataStripped = true;
            }

            for (ChapterGroup tocChapterGroup : fileIndex.groups.values()) {
                if (tocChapterGroup.restricted)
                    hasRestrictedData = true;
                if (tocChapterGroup.stripped)
                    isDataStripped = true;
            }

            for (OrderedEntry tocChapter : fileIndex.orderedEntries) {
                if (tocChapter.restricted)
                    hasRestrictedData = true;
                if (tocChapter.dataStripped)
                    isDataStripped = true;
            }

            if (fileIndex.md5 != null)
                hasRestrictedMd5 = true;
            // Custom user data is always read from Internal storage, whatever storageLocation
            // holds.
            userData = new CustomData(Util.resolveFile(getCustomDataPath(), StorageLocation.Internal), fileIndex);

            return true;
        }
    }

    private boolean moveStorageLocation() {
        // Only legacy external storage needs to be migrated
        if (storageLocation != StorageLocation.LegacyExternal)
            return true;

        // Read the custom data from legacy storage and save it internally
        userData = new CustomData(Util.resolveFile(getCustomDataPath(), StorageLocation.LegacyExternal), fileIndex);
        saveUserData();

        // Copy data - temporarily accept we'll have two copies of data
        // when we complete this operation
        File externalPath = Util.resolveFile(getPath(), StorageLocation.LegacyExternal);
        if (!externalPath.exists()) {
            removeDownload(false, true);
            return false;
        }

        StorageLocation newLocation = Util.chooseStorageLocation(FileUtils.sizeOfDirectory(externalPath));
        if (newLocation == StorageLocation.None) {
            removeDownload(false, true);
            return false;
        }

        try {
            FileUtils.copyDirectory(Util.resolveFile(getPath(), storageLocation),
                    Util.resolveFile(getPath(), newLocation));
        } catch (Exception e) {
            Util.deleteFile(getPath(), newLocation, true);
            removeDownload(false, true);
            return false;
        }

        storageLocation = newLocation;
        AppState.getInstance().save();
        return true;
    }

    /**
     * Stores a map from entry uid to extracted text. The finally block closes the underlying file
     * stream even when building the ObjectOutputStream fails. Running out of memory produces a
     * toast instead of a log line.
     */
    private void saveExtractedText(FileIndex fileIndex) {
        HashMap<Integer, String> extractedText;

        File toFile = Util.resolveFile(getPath() + "extracted_text.dat", storageLocation);
        FileOutputStream dataOutFile = null;
        try {
            extractedText = new HashMap<>();
            for (ProtocolEntry tocEntry : fileIndex.entries.values()) {
                extractedText.put(tocEntry.uid, tocEntry.extractedText);
            }

            dataOutFile = Util.createOutputStream(toFile);
            ObjectOutputStream dataOutStream = new ObjectOutputStream(dataOutFile);
            dataOutStream.writeObject(extractedText);
            dataOutStream.close();
        } catch (OutOfMemoryError e) {
            Util.showToast("Ran out of space attempting to save extracted text data. Search will not work. Please free up more space.", Toast.LENGTH_LONG);
        } catch (Exception e) {
            Util.logError("Unable to save extracted text: " + e.getMessage());
        } finally {
            IOUtils.closeQuietly(dataOutFile);
        }

        Util.logDebugMessage("Saved extracted text.");
    }

    /**
     * Runs on the executor thread from loadExtractedText at minimum priority. fileIndex is copied
     * to a local, so an unloadIndex during extraction does not null it midway. Any exception other
     * than an iText page error aborts the whole run without saving.
     */
    private void extractText() {
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        Util.logDebugMessage("Initiating text extraction.");
        FileIndex fileIndex = this.fileIndex;
        if (fileIndex == null) {
            Util.logDebugMessage("Terminating text extraction due to unloading.");
            return;
        }
        StringBuilder iTextExceptions = new StringBuilder();

        for (ProtocolEntry tocEntry : fileIndex.entries.values()) {
            Thread.yield();
            PdfReader pdfReader;
            // The downloaded check and opening the PDF share removeDownload's lock, so files
            // cannot be deleted between the check and the open.
            synchronized (this) {
                if (!downloaded) {
                    Util.logDebugMessage("Terminating text extraction due to deletion.");
                    return;
                }
                final File fromFile = Util.resolveFile(getPath() + tocEntry.fileName, storageLocation);
                try {
                    pdfReader = new PdfReader(fromFile.getAbsolutePath());
                } catch (Exception e) {
                    Util.logDebug(e.getMessage());
                    Util.queueMessage(R.string.textExtractionSubject,
                            Util.formatString(R.string.textExtraction, tocEntry.title, tocEntry.fileName),
                            protocolId, true, false, true,
                            false);
                    return;
                }
            }
            PdfReaderContentParser parser = new PdfReaderContentParser(pdfReader);

            StringBuilder contentBuilder = new StringBuilder();
            // PDF pages are numbered from 1. Text is lowercased, and runs of two or more
            // whitespace characters become one space. For example, "Dose:\n\n  5 mg" becomes
            // "dose: 5 mg".
            for (int i = 1; i <= pdfReader.getNumberOfPages(); ++i) {
                try {
                    SimpleTextExtractionStrategy strategy = new SimpleTextExtractionStrategy();
                    parser.processContent(i, strategy);
                    contentBuilder.append(strategy.getResultantText().toLowerCase().replaceAll("\\s{2,}", " "));
                } catch (ExceptionConverter e) {
                    Util.logDebugMessage("iText exception caught: " + e.getMessage());
                    Util.logDebugMessage("PDF is " + tocEntry.title + " (UID " + tocEntry.uid + ")");
                    iTextExceptions.append(tocEntry.title).append("; ");
                } catch (Exception e) {
                    pdfReader.close();
                    if (!downloaded) {
                        Util.logDebugMessage("Terminating text extraction due to deletion.");
                        return;
                    }
                    Util.logException(e);
                    return;
                }
            }

            pdfReader.close();
            tocEntry.extractedText = contentBuilder.toString();
        }

        // Entries with failed pages appear as "title; " items and are reported only in debug
        // builds.
        String iTextExceptionsFilesString = iTextExceptions.toString();
        if (!iTextExceptionsFilesString.isEmpty() && Util.isDebugBuild())
            Util.logDebug("iTextExceptions detected in protocol "
                + iTextExceptionsFilesString + ".");

        // Reached only when every entry's PDF opened. An early return saves nothing, so the next
        // loadExtractedText extracts again.
        saveExtractedText(fileIndex);
        Util.logDebugMessage("Completed search indexing.");
    }

    /**
     * Leaving keys out of the map makes a null value read back as absent rather than as a stored
     * null.
     */
    private void putIfNotNull(HashMap<String, Object> map, String key, Object value) {
        if (value != null)
            map.put(key, value);
    }

    @SuppressLint("DefaultLocale")
    private String getCustomDataPath() {
        // Example: protocolId 42 gives "custom/000042/custom.dat". The null locale applies no
        // localization to the digits.
        return String.format((Locale) null, "custom/%06d/custom.dat", protocolId);
    }

    /**
     * Returns null when the running app can open this set. Otherwise it returns where to get an
     * app that can. Examples: an agency build with an agency set, or a global build with a set
     * that has no customBundleId, both return null. A target-id build with a set lacking
     * customBundleId falls through to a store page link.
     */
    private String getDownloadUrl() {
        boolean agencyOrEnterpriseProtocol = enterprise || agency;

        boolean targetIsGlobal
                = !Util.hasTargetId() && !Util.isAgency() && !Util.isEnterprise();

        if ((Util.hasTargetId() && customBundleId != null)
                || (Util.isAgency() && agency)
                || (Util.isEnterprise() && agencyOrEnterpriseProtocol)
                || (targetIsGlobal && (customBundleId == null || agency)))
            return null;

        // Debug global builds accept every set, including those needing a custom app.
        if (targetIsGlobal && Util.isDebugBuild())
            return null;

        if (customBundleId != null) {
            return "https://appvendor.example/customAppDownload.php?platform=android&bundleID="
                    + customBundleId;
        }

        // The store link is built for an app from the set's agency flag alone.
        String url = "https://play.google.com/store/apps/details?id=";
        if (agency)
            url += "com.draritia.paramedicprotocolprovider.agency";
        else
            url += "com.draritia.paramedicprotocolprovider";
        return url;
    }

    /**
     * getValue returns the numeric code from 1 to 6, which differs from the zero-based ordinal.
     */
    enum PubLevel {
        Published(1),
        QA(2),
        Retired(3),
        Edit(4),
        Deleted(5),
        Importing(6);

        private final int _value;
        PubLevel(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }
    }

    /**
     * Applies the catalog fields that the server can change, then fills defaults and resolves
     * conflicting flags. Example: with county "A" and category "B" and no display, display becomes
     * "A, B". An empty customBundleID is treated as absent.
     */
    private void applyMap(HashMap<String, Object> data) {
        county = (String) data.get("county");
        category = (String) data.get("category");
        display = (String) data.get("display");
        totalSize = Util.getIntFromMap(data, "totalSize");
        agency = Util.getBooleanFromMap(data, "agency");
        customBundleId = (String) data.get("customBundleID");
        discontinued = Util.getBooleanFromMap(data, "discontinued");
        enterprise = Util.getBooleanFromMap(data, "enterprise");
        invisible = Util.getBooleanFromMap(data, "invisible");
        isOutdated = Util.getBooleanFromMap(data, "isOutdated");
        offline = Util.getBooleanFromMap(data, "offline");
        offlineReason = (String) data.get("offlineReason");
        updateInformation = (String) data.get("updateInformation");
        acknowledgmentSetId = Util.getIntFromMap(data, "acknowledgmentSetID");
        pubLevel = Util.getIntFromMap(data, "pubLevel");
        // Version strings are replaced only when the key is present, so a map without them leaves
        // the current values.
        if (data.containsKey("majorVersion"))
            majorVersion = (String) data.get("majorVersion");
        if (data.containsKey("minorVersion"))
            minorVersion = (String) data.get("minorVersion");
        if (data.containsKey("revisionVersion"))
            revisionVersion = (String) data.get("revisionVersion");

        if (display == null)
            display = county + ", " + category;
        if (offlineReason == null)
            offlineReason = Util.formatString(R.string.protocolUnavailableDefaultReason);
        if (customBundleId != null && customBundleId.length() == 0)
            customBundleId = null;

        // Order matters: customBundleId first clears enterprise, and only then are agency and
        // enterprise compared. With all three set, enterprise is dropped and agency is kept.
        if (customBundleId != null && enterprise) {
            Util.logDebug("Enterprise and customBundleID both set. Unsetting Enterprise option.");
            enterprise = false;
        }
        if (agency && enterprise) {
            Util.logDebug("Both agency and enterprise set. Keeping more restrictive enterprise option.");
            agency = false;
        }
    }

    /**
     * Loads from the temp directory and, unlike isValid, does not load or extract search text.
     */
    boolean loadFromTemp() {
        return validateAndLoad(true);
    }

    /**
     * The old path is captured before county, category and display change. The directory moves
     * only when the path actually changes, which happens only for sets with pk 0 and no directory.
     * Publication and version fields are copied only when both sets share the same nonzero pk.
     */
    void updateFrom(ProtocolSet set) {
        String oldPath = getPath();
        county = set.county;
        category = set.category;
        display = set.display;
        if (!oldPath.equals(getPath())) {
            if (!Util.moveFile(oldPath, storageLocation, getPath(), storageLocation))
                Util.logError("Failed to rename directory after path change. Please delete and re-download the protocol.");
        }
        totalSize = set.totalSize;
        agency = set.agency;
        customBundleId = set.customBundleId;
        discontinued = set.discontinued;
        enterprise = set.enterprise;
        invisible = set.invisible;
        isOutdated = set.isOutdated;
        offline = set.offline;
        offlineReason = set.offlineReason;
        updateInformation = set.updateInformation;
        if (pk != 0 && pk == set.pk) {
            acknowledgmentSetId = set.acknowledgmentSetId;
            pubLevel = set.pubLevel;
            majorVersion = set.majorVersion;
            minorVersion = set.minorVersion;
            revisionVersion = set.revisionVersion;
        }
    }

    void clearIgnored() {
        ignoredMessages.clear();
        sessionIgnoredMessages.clear();
    }

    void clearSessionIgnored() {
        sessionIgnoredMessages.clear();
    }

    void saveUserData() {
        userData.save(Util.resolveFile(getCustomDataPath(), StorageLocation.Internal));
    }

    /**
     * The key is messageType followed by id; for example "alert" and 7 give "alert7". Adding twice
     * stores it twice, and removing takes out only one occurrence.
     */
    void recordMessage(int id, String messageType, boolean ignore, boolean ignoreForSessionOnly) {
        ArrayList<String> ignoreMessageList;
        if (ignoreForSessionOnly)
            ignoreMessageList = sessionIgnoredMessages;
        else
            ignoreMessageList = ignoredMessages;

        if (ignore)
            ignoreMessageList.add(messageType + id);
        else
            ignoreMessageList.remove(messageType + id);
    }

    /**
     * Leaves userData and on-disk files alone; only the in-memory index and the loaded flag are
     * dropped.
     */
    void unloadIndex() {
        fileIndex = null;
        loaded = false;
    }

    /**
     * Boolean flags are written only when true, so false flags are absent from the map. The
     * storage location is stored as an ordinal, and session-only ignores are not saved.
     */
    @Override
    public Object toPropertyList() {
        HashMap<String, Object> data = new HashMap<>();
        data.put("ID", protocolId);
        data.put("county", county);
        data.put("category", category);
        // A single date entry is written, matching the constructor's read of the first entry.
        ArrayList<HashMap<String, Object>> fullDateList = new ArrayList<>();
        {
            HashMap<String, Object> dateEntry = new HashMap<>();
            dateEntry.put("date", date);
            putIfNotNull(dateEntry, "effectiveDate", effectiveDate);
            putIfNotNull(dateEntry, "directory", directory);

            fullDateList.add(dateEntry);
        }
        data.put("date", fullDateList);
        data.put("ignoredMessages", ignoredMessages);
        if (discontinued)
            data.put("discontinued", true);
        if (isOutdated)
            data.put("isOutdated", isOutdated);

        putIfNotNull(data, "display", display);
        putIfNotNull(data, "updateInformation", updateInformation);
        data.put("totalSize", totalSize);
        if (offline)
            data.put("offline", true);
        if (invisible)
            data.put("invisible", true);
        if (downloaded)
            data.put("downloaded", true);
        if (downloadedToc)
            data.put("downloadedToc", true);
        if (updateAvailable)
            data.put("updateAvailable", true);
        if (receiptAcknowledgedDate != null)
            data.put("receiptAcknowledgedDate", receiptAcknowledgedDate);
        if (hasRestrictedData)
            data.put("hasRestrictedData", true);
        if (hasRestrictedMd5)
            data.put("hasRestrictedMD5", true);
        if (isDataStripped)
            data.put("isDataStripped", true);
        if (agency)
            data.put("agency", true);
        if (enterprise)
            data.put("enterprise", true);
        putIfNotNull(data, "customBundleID", customBundleId);
        putIfNotNull(data, "offlineReason", offlineReason);
        putIfNotNull(data, "majorVersion", majorVersion);
        putIfNotNull(data, "minorVersion", minorVersion);
        putIfNotNull(data, "revisionVersion", revisionVersion);
        data.put("pk", pk);
        data.put("pubLevel", pubLevel);
        data.put("acknowledgmentSetID", acknowledgmentSetId);
        data.put("storageLocation", storageLocation.ordinal());

        return data;
    }

    /**
     * Discontinued messages are queued with different flag arguments from the outdated and update
     * messages; asNew is passed through unchanged.
     */
    void showDiscontinued(boolean asNew) {
        Util.queueMessage(R.string.discontinuedProtocolSubject,
                Util.formatString(R.string.discontinuedProtocolMessage, display),
                protocolId,
                true, false, true, asNew);
    }

    void showOutdated(boolean asNew) {
        Util.queueMessage(R.string.protocolOutdatedSubject,
                Util.formatString(R.string.protocolOutdatedKnownMessage,
                        display),
                protocolId, false, false, true, asNew);
    }

    void showUpdateAvailable(boolean asNew) {
        Util.queueMessage(R.string.updateAvailableSubject,
                Util.formatString(R.string.updateAvailableMessage,
                        display),
                protocolId, false, false, true, asNew);
    }

    /**
     * Returns true when no other app is needed. Otherwise it shows a dialog whose message is
     * chosen from the returned link: the agency store link, the main store link, or any other
     * link, which selects the custom-app message.
     */
    boolean checkGooglePlay() {
        String downloadUrl = getDownloadUrl();
        if (downloadUrl != null) {
            Util.showGooglePlayDialog(R.string.googlePlayGenericSubject,
                    Util.formatString(
                            switch (downloadUrl) {
                                case "https://play.google.com/store/apps/details?id=com.draritia.paramedicprotocolprovider.agency" ->
                                        R.string.noLongerSupportedAgencyNeeded;
                                case "https://play.google.com/store/apps/details?id=com.draritia.paramedicprotocolprovider" ->
                                        R.string.noLongerSupportedPPPNeeded;
                                default -> R.string.customAppRequired;
                            }, display),
                    downloadUrl);
            return false;
        }
        return true;
    }

    /**
     * Order is category position in categories, then county, then the date string. A category
     * missing from categories has index -1 and sorts before every listed one. county must be
     * non-null.
     */
    @Override
    public int compareTo(ProtocolSet o) {
        // Example: with categories [X, Y], a set in X compared with one in Y gives 0 - 1 = -1.
        int categoryCompare;
        AppState appState = AppState.getInstance();
        categoryCompare = appState.categories.indexOf(category)
                - appState.categories.indexOf(o.category);
        if (categoryCompare != 0)
            return categoryCompare;
        if (!county.equals(o.county))
            return county.compareTo(o.county);
        return date.compareTo(o.date);
    }

    /**
     * Synchronized with extractText's per-entry check, so a running extraction stops at its next
     * entry. External sets also have their Internal copy deleted. With retainExtractedText set,
     * the files and storage location stay, but every download flag is still cleared and state
     * saved.
     */
    void removeDownload(boolean retainExtractedText, boolean showCrashReports) {
        synchronized (this) {
            if (!retainExtractedText && storageLocation != StorageLocation.None) {
                if (storageLocation == StorageLocation.External)
                    Util.deleteFile(getPath(), StorageLocation.Internal, showCrashReports);
                Util.deleteFile(getPath(), storageLocation, showCrashReports);
                storageLocation = StorageLocation.None;
            }
            downloaded = false;
            downloadedToc = false;
            updateAvailable = false;
            receiptAcknowledgedDate = null;
            hasRestrictedData = false;
            hasRestrictedMd5 = false;
            isDataStripped = false;
            AppState.getInstance().save();
        }
    }

    @Override
    public String toString() {
        return category + ": " + county;
    }

    /**
     * Discontinued sets are never usable. Target-id builds ignore invisible, and invisible sets
     * are otherwise usable only in debug builds.
     */
    boolean isUsable() {
        if (discontinued)
            return false;
        if (Util.hasTargetId())
            return true;
        if (invisible)
            return Util.isDebugBuild();
        return true;
    }

    /**
     * A message counts as ignored if either the persistent or the session list holds its key.
     */
    boolean isMessageIgnored(int id, String messageType) {
        return ignoredMessages.contains(messageType + id)
                || sessionIgnoredMessages.contains(messageType + id);
    }

    boolean isAcknowledged() {
        if (receiptAcknowledgedDate == null)
            return false;
        return receiptAcknowledgedDate.equals(date);
    }

    /**
     * Shows the receipt dialog when the set's current date has not been acknowledged yet.
     */
    void autoAcknowledge() {
        if (!isAcknowledged())
            new ReceiptDialog(this).show();
    }

    /**
     * Flags the set as having an update, so the next download fetches it again.
     */
    void markForUpdate() {
        updateAvailable = true;
    }

    /**
     * Deleting the file makes the next loadExtractedText start a fresh extraction.
     */
    void deleteExtractedText() {
        Util.deleteFile(getPath() + "extracted_text.dat", storageLocation, true);
    }

    /**
     * Removes the temp directory, using the same Internal-plus-External handling as
     * removeDownload, and then sets storageLocation to None.
     */
    void cleanup() {
        if (storageLocation == StorageLocation.None)
            return;

        if (storageLocation == StorageLocation.External)
            Util.deleteFile(getTempPath(), StorageLocation.Internal, true);
        Util.deleteFile(getTempPath(), storageLocation, true);

        storageLocation = StorageLocation.None;
    }

    /**
     * Requires a loaded fileIndex and queues one message for each alert string.
     */
    void showAlerts() {
        if (fileIndex.alerts != null) {
            for (String alert : fileIndex.alerts) {
                Util.queueMessage(R.string.alertSubject, alert, protocolId,
                        false, false, true, false);
            }
        }
    }

    boolean hasExtractedText() {
        return Util.fileExists(getPath() + "extracted_text.dat", storageLocation);
    }

    /**
     * Requires fileIndex to be loaded. An entry whose uid is missing from the saved map gets null
     * text. Any read failure falls through to a new background extraction.
     */
    void loadExtractedText() {
        if (!downloaded)
            return;

        if (hasExtractedText()) {
            File fromFile = Util.resolveFile(getPath() + "extracted_text.dat", storageLocation);
            try (FileInputStream dataInFile = Util.openInputStream(fromFile);
                 ObjectInputStream dataInStream = new ObjectInputStream(dataInFile)) {
                @SuppressWarnings("unchecked")
                HashMap<Integer, String> extractedText = (HashMap<Integer, String>) dataInStream.readObject();

                for (ProtocolEntry tocEntry : fileIndex.entries.values()) {
                    String entryText = extractedText.get(tocEntry.uid);
                    tocEntry.extractedText = entryText;
                }

                Util.logDebugMessage("Successfully loaded saved extracted text.");
                return;
            } catch (Exception e) {
                Util.logDebugMessage("Exception loading extracted text: " + e.getMessage());
            }
        }

        // No usable saved text; extract it in the background
        // shutdown lets the queued extraction finish and then ends the thread.
        ExecutorService extractor = Executors.newSingleThreadExecutor();
        extractor.execute(this::extractText);
        extractor.shutdown();
    }

    /**
     * Debug builds always notify, whatever the flags say.
     */
    boolean shouldNotify() {
        if (Util.isDebugBuild())
            return true;
        return !discontinued && !offline;
    }

    /**
     * pk comes first, then directory, and otherwise a name built from date, county and category.
     * Example: date "v1", county "North-East" and category "X/Y" give "v1_North_East__X_Y/".
     */
    String getPath() {
        if (pk != 0)
            return "sets/" + pk + "/";
        if (directory != null)
            return directory + "/";
        String path = (date + "_" + county + "__" + category);
        path = path.replace(" ", "_");
        path = path.replace(",", "_");
        path = path.replace(":", "_");
        path = path.replace("-", "_");
        path = path.replace("/", "_");
        path = path.replace("|", "_");
        return path + "/";
    }

    /**
     * Every set with pk 0 shares the same "tmp/0/" directory.
     */
    String getTempPath() {
        if (pk != 0)
            return "tmp/" + pk + "/";
        return "tmp/0/";
    }

    /**
     * An update is flagged for a downloaded set when any of these holds: it has pk 0 and newSet
     * has a later date string; the pks differ; or a privileged user holds a stripped set. In every
     * case newSet must allow notification. Example: installed pk 5 against new pk 6 flags an
     * update, and the message is shown only on the false-to-true change.
     */
    public void checkUpdate(ProtocolSet newSet) {
        if (!downloaded)
            return;

        boolean newerDateButSamePackage
                = pk == 0 && date.compareTo(newSet.date) < 0;
        boolean differentPackagesInstalled = pk != newSet.pk;
        boolean patchedProtocol
                = UserAccount.hasPrivilegedAccess(this) && isDataStripped;
        if (!newerDateButSamePackage && !differentPackagesInstalled && !patchedProtocol
                || !newSet.shouldNotify()) {
            updateAvailable = false;
        } else {
            if (!updateAvailable)
                showUpdateAvailable(true);
            updateAvailable = true;
        }

        // Outdated and discontinued messages are shown only when newSet newly has the flag. This
        // set's own flags are not changed here.
        if (!isOutdated && newSet.isOutdated) {
            showOutdated(true);
        }

        if (!discontinued && newSet.discontinued) {
            showDiscontinued(true);
        }
    }

    /**
     * This is the normal load path. Later calls return early through loaded, so search text is
     * loaded or extracted once per load.
     */
    boolean isValid() {
        if (loaded)
            return true;

        if (!validateAndLoad(false))
            return false;

        loadExtractedText();
        return true;
    }
}
