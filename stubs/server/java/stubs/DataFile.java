package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Part of the stand-in servers (not the vendor's): reads the plain text data files under
 * stubs/content/ and stubs/users.txt.
 *
 * <pre>
 * # comment
 * key = value           properties of the file itself, before the first section
 * [kind id]             a section, e.g. [group 1], [protocol 10], [field name]
 * key = value           properties of that section
 * </pre>
 * Values: true / false are booleans, whole numbers are integers, "text" is a string (quotes keep
 * digits or commas as text), [a, b, c] is an array of such values, anything else is a string.
 */
final class DataFile {
    static final class Section {
        final String kind;
        final String id;
        final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

        Section(String kind, String id) {
            this.kind = kind;
            this.id = id;
        }
    }

    /** The properties before the first section. */
    final LinkedHashMap<String, Object> top = new LinkedHashMap<>();
    /** The sections in file order. */
    final List<Section> sections = new ArrayList<>();

    DataFile(File file) throws IOException {
        LinkedHashMap<String, Object> target = top;
        int lineNumber = 0;
        for (String raw : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            lineNumber++;
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            if (line.startsWith("[") && line.endsWith("]")) {
                String[] head = line.substring(1, line.length() - 1).trim().split("\\s+", 2);
                Section section = new Section(head[0], head.length > 1 ? head[1] : "");
                sections.add(section);
                target = section.values;
                continue;
            }
            int eq = line.indexOf('=');
            if (eq < 1)
                throw new IOException(file + ":" + lineNumber + ": expected key = value");
            target.put(line.substring(0, eq).trim(), value(line.substring(eq + 1).trim()));
        }
    }

    List<Section> sections(String kind) {
        List<Section> found = new ArrayList<>();
        for (Section section : sections)
            if (section.kind.equals(kind))
                found.add(section);
        return found;
    }

    static Object value(String text) {
        if (text.equals("true") || text.equals("false"))
            return Boolean.valueOf(text);
        if (text.matches("-?\\d{1,9}"))
            return Integer.valueOf(text);
        if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\""))
            return text.substring(1, text.length() - 1);
        if (text.startsWith("[") && text.endsWith("]")) {
            ArrayList<Object> items = new ArrayList<>();
            String inner = text.substring(1, text.length() - 1).trim();
            if (inner.isEmpty())
                return items;
            StringBuilder item = new StringBuilder();
            boolean quoted = false;
            for (char c : inner.toCharArray()) {
                if (c == '"')
                    quoted = !quoted;
                if (c == ',' && !quoted) {
                    items.add(value(item.toString().trim()));
                    item.setLength(0);
                } else {
                    item.append(c);
                }
            }
            items.add(value(item.toString().trim()));
            return items;
        }
        return text;
    }
}
