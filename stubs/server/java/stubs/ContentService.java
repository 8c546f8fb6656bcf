package stubs;

import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfString;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the vendor's content server (not the vendor's): builds index.plist and each set's
 * toc.xml from the data folder stubs/content/ at every request, and serves the sets' files.
 *
 * <pre>
 * content/index.txt            online, TOSVersion, minGlobalAndroidVersionCode, categories
 *                              ["short:long", ...]; [message N] sections are the app messages
 * content/terms.txt            the TermsOfService text
 * content/sets/NAME/set.txt    the set's index entry (date, effectiveDate and directory go into
 *                              its "date" list; totalSize is the sum of its files)
 * content/sets/NAME/toc.txt    toc root keys; [group N], [protocol N], [chapter N] and
 *                              [field ID] (receiptInfo, in file order) sections
 * content/sets/NAME/files/     the set's files: url, md5 hash and size computed from each file,
 *                              a PDF's links from its link annotations
 * content/sets/NAME/extras/    the set's extra files, the same way
 * content/updates/NAME/        newer releases: served instead of the set of the same ID while
 *                              updates are published (StubServers.publishUpdates)
 * </pre>
 * A PDF link annotation whose URI is "uid:N" (or "uid:N#page=P", P counted from 1) targets the
 * protocol or group N of the set; any other URI is a web address.
 */
final class ContentService {
    private static final Pattern UID_LINK = Pattern.compile("uid:(\\d+)(?:#page=(\\d+))?");

    /** One set folder: its index properties and the folder holding toc.txt and its files. */
    static final class SetFolder {
        final File dir;
        final DataFile set;

        SetFolder(File dir) throws IOException {
            this.dir = dir;
            this.set = new DataFile(new File(dir, "set.txt"));
        }

        int id() {
            return (Integer) set.top.get("ID");
        }

        int pk() {
            Object pk = set.top.get("pk");
            return pk == null ? 0 : (Integer) pk;
        }

        DataFile toc() throws IOException {
            return new DataFile(new File(dir, "toc.txt"));
        }
    }

    private final File root;

    ContentService(File root) {
        this.root = root;
    }

    /** The sets the index lists now: sets/*, each replaced by updates/* of its ID when published. */
    List<SetFolder> currentSets() throws IOException {
        LinkedHashMap<Integer, SetFolder> byId = new LinkedHashMap<>();
        for (SetFolder folder : folders("sets"))
            byId.put(folder.id(), folder);
        if (StubServers.updatesPublished())
            for (SetFolder folder : folders("updates"))
                byId.put(folder.id(), folder);
        return new ArrayList<>(byId.values());
    }

    SetFolder currentSet(int id) throws IOException {
        for (SetFolder folder : currentSets())
            if (folder.id() == id)
                return folder;
        return null;
    }

    /** Any release, current or not, with this pk: a toc stays downloadable by its pk. */
    SetFolder releaseByPk(int pk) throws IOException {
        List<SetFolder> all = new ArrayList<>(folders("sets"));
        all.addAll(folders("updates"));
        for (SetFolder folder : all)
            if (pk != 0 && folder.pk() == pk)
                return folder;
        return null;
    }

    private List<SetFolder> folders(String name) throws IOException {
        List<SetFolder> found = new ArrayList<>();
        File[] dirs = new File(root, name).listFiles(dir -> new File(dir, "set.txt").isFile());
        if (dirs == null)
            return found;
        Arrays.sort(dirs);
        for (File dir : dirs)
            found.add(new SetFolder(dir));
        return found;
    }

    String index() throws IOException {
        DataFile index = new DataFile(new File(root, "index.txt"));
        LinkedHashMap<String, Object> plist = new LinkedHashMap<>(index.top);
        plist.put("TermsOfService", new String(Files.readAllBytes(new File(root, "terms.txt").toPath()), StandardCharsets.UTF_8).trim());
        ArrayList<Object> messages = new ArrayList<>();
        for (DataFile.Section message : index.sections("message"))
            messages.add(message.values);
        plist.put("messages", messages);

        ArrayList<Object> protocolList = new ArrayList<>();
        for (SetFolder folder : currentSets()) {
            LinkedHashMap<String, Object> entry = new LinkedHashMap<>(folder.set.top);
            LinkedHashMap<String, Object> date = new LinkedHashMap<>();
            for (String key : new String[] {"date", "effectiveDate", "directory"}) {
                Object value = entry.remove(key);
                if (value != null)
                    date.put(key, value.toString());
            }
            entry.put("date", new ArrayList<Object>(List.of(date)));
            long totalSize = 0;
            for (File file : listFiles(folder, "files"))
                totalSize += file.length();
            for (File file : listFiles(folder, "extras"))
                totalSize += file.length();
            entry.put("totalSize", (int) totalSize);
            protocolList.add(entry);
        }
        plist.put("protocolList", protocolList);
        return Plist.write(plist);
    }

    /** The set's toc.xml, with file URLs under baseUrl (e.g. "https://www.vendor.example"). */
    String toc(SetFolder folder, String baseUrl) throws IOException {
        DataFile toc = folder.toc();
        LinkedHashMap<String, Object> plist = new LinkedHashMap<>(toc.top);
        plist.put("protocols", keyedSections(toc, "protocol"));
        plist.put("groups", keyedSections(toc, "group"));
        plist.put("chapters", keyedSections(toc, "chapter"));
        ArrayList<Object> fields = new ArrayList<>();
        for (DataFile.Section field : toc.sections("field")) {
            LinkedHashMap<String, Object> item = new LinkedHashMap<>();
            item.put("ID", field.id);
            item.putAll(field.values);
            fields.add(item);
        }
        if (!fields.isEmpty())
            plist.put("receiptInfo", fields);
        plist.put("files", fileEntries(folder, "files", baseUrl));
        plist.put("extras", fileEntries(folder, "extras", baseUrl));
        return Plist.write(plist);
    }

    /** The receipt fields of the set's current release, or null for an unknown set. */
    List<DataFile.Section> receiptFields(int id) throws IOException {
        SetFolder folder = currentSet(id);
        return folder == null ? null : folder.toc().sections("field");
    }

    /** A file of a set (content/{sets,updates}/NAME/{files,extras}/FILE), or null. */
    File file(String relativePath) {
        String[] parts = relativePath.split("/");
        if (parts.length != 4 || !(parts[0].equals("sets") || parts[0].equals("updates"))
                || !(parts[2].equals("files") || parts[2].equals("extras")))
            return null;
        for (String part : parts)
            if (part.isEmpty() || part.startsWith("."))
                return null;
        File file = new File(root, relativePath);
        return file.isFile() ? file : null;
    }

    private static LinkedHashMap<String, Object> keyedSections(DataFile toc, String kind) {
        LinkedHashMap<String, Object> nodes = new LinkedHashMap<>();
        for (DataFile.Section section : toc.sections(kind)) {
            LinkedHashMap<String, Object> node = new LinkedHashMap<>();
            node.put("UID", Integer.valueOf(section.id));
            node.putAll(section.values);
            nodes.put(section.id, node);
        }
        return nodes;
    }

    private LinkedHashMap<String, Object> fileEntries(SetFolder folder, String kind, String baseUrl) throws IOException {
        LinkedHashMap<String, Object> entries = new LinkedHashMap<>();
        String prefix = root.toPath().relativize(folder.dir.toPath()).toString().replace(File.separatorChar, '/');
        for (File file : listFiles(folder, kind)) {
            LinkedHashMap<String, Object> entry = new LinkedHashMap<>();
            entry.put("url", baseUrl + "/content/" + prefix + "/" + kind + "/" + file.getName());
            byte[] bytes = Files.readAllBytes(file.toPath());
            entry.put("hash", md5(bytes));
            entry.put("size", bytes.length);
            if (file.getName().toLowerCase().endsWith(".pdf")) {
                ArrayList<ArrayList<Map<String, Object>>> links = links(bytes);
                if (links != null)
                    entry.put("links", links);
            }
            entries.put(file.getName(), entry);
        }
        return entries;
    }

    private static List<File> listFiles(SetFolder folder, String kind) {
        File[] files = new File(folder.dir, kind).listFiles(File::isFile);
        if (files == null)
            return List.of();
        Arrays.sort(files);
        return Arrays.asList(files);
    }

    static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * One list per page of the PDF's link annotations: "rect" as "{{x, y}, {width, height}}" in
     * page points (lower left corner), and targetUID (+ targetUIDPage) or targetURI. Null when
     * the PDF has no link.
     */
    static ArrayList<ArrayList<Map<String, Object>>> links(byte[] pdf) throws IOException {
        PdfReader reader = new PdfReader(pdf);
        try {
            ArrayList<ArrayList<Map<String, Object>>> pages = new ArrayList<>();
            boolean any = false;
            for (int page = 1; page <= reader.getNumberOfPages(); page++) {
                ArrayList<Map<String, Object>> links = new ArrayList<>();
                PdfArray annots = reader.getPageN(page).getAsArray(PdfName.ANNOTS);
                for (int i = 0; annots != null && i < annots.size(); i++) {
                    PdfDictionary annot = annots.getAsDict(i);
                    if (annot == null || !PdfName.LINK.equals(annot.getAsName(PdfName.SUBTYPE)))
                        continue;
                    PdfDictionary action = annot.getAsDict(PdfName.A);
                    PdfArray rect = annot.getAsArray(PdfName.RECT);
                    if (action == null || rect == null || !PdfName.URI.equals(action.getAsName(PdfName.S)))
                        continue;
                    PdfString uri = action.getAsString(PdfName.URI);
                    HashMap<String, Object> link = new LinkedHashMap<>();
                    float x1 = rect.getAsNumber(0).floatValue(), y1 = rect.getAsNumber(1).floatValue();
                    float x2 = rect.getAsNumber(2).floatValue(), y2 = rect.getAsNumber(3).floatValue();
                    link.put("rect", "{{" + number(Math.min(x1, x2)) + ", " + number(Math.min(y1, y2)) + "}, {"
                            + number(Math.abs(x2 - x1)) + ", " + number(Math.abs(y2 - y1)) + "}}");
                    Matcher target = UID_LINK.matcher(uri.toUnicodeString());
                    if (target.matches()) {
                        link.put("targetUID", Integer.valueOf(target.group(1)));
                        if (target.group(2) != null)
                            link.put("targetUIDPage", Integer.valueOf(target.group(2)));
                    } else {
                        link.put("targetURI", uri.toUnicodeString());
                    }
                    links.add(link);
                    any = true;
                }
                pages.add(links);
            }
            return any ? pages : null;
        } finally {
            reader.close();
        }
    }

    private static String number(float value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }
}
