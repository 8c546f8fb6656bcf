package com.draritia.pppbase;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes an Apple XML property list that PropertyListHandler reads back: a Map becomes dict (keys
 * in sorted order), a List array, a String string, an Integer (or other whole number) integer and a
 * Boolean true/false. A PropertyListConvertible is written as the value its toPropertyList returns.
 * Null values are left out, since a property list has no null.
 */
public class PropertyListWriter {

    /**
     * Flushes but does not close the stream, so the caller can still finish or sync it.
     */
    static void write(Map<String, ?> map, OutputStream stream) {
        // An IOException is only logged, and the method returns normally even after a partial
        // write.
        try {
            // The writer is never closed, since that would close the stream. The final flush
            // pushes the buffered text through.
            Writer writer = new BufferedWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8));
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            // PropertyListHandler's resolveEntity never fetches this DTD.
            writer.write("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n");
            writer.write("<plist version=\"1.0\">\n");
            writeValue(writer, map, 0);
            writer.write("</plist>\n");
            writer.flush();
        } catch (IOException e) {
            Util.logException(e);
        }
    }

    private static void writeValue(Writer writer, Object value, int depth) throws IOException {
        // After unwrapping, the result is written as a plain value.
        if (value instanceof PropertyListConvertible)
            value = ((PropertyListConvertible) value).toPropertyList();

        // Every value starts on its own indented line, and nested values go one tab deeper.
        indent(writer, depth);
        if (value instanceof Map) {
            // Keys are written in sorted order, which keeps the output the same from run to run.
            TreeMap<String, Object> sorted = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (entry.getValue() != null)
                    sorted.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            // A map holding only null values is written as <dict/>.
            if (sorted.isEmpty()) {
                writer.write("<dict/>\n");
                return;
            }
            writer.write("<dict>\n");
            for (Map.Entry<String, Object> entry : sorted.entrySet()) {
                indent(writer, depth + 1);
                writer.write("<key>");
                writeText(writer, entry.getKey());
                writer.write("</key>\n");
                writeValue(writer, entry.getValue(), depth + 1);
            }
            indent(writer, depth);
            writer.write("</dict>\n");
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            if (list.isEmpty()) {
                writer.write("<array/>\n");
                return;
            }
            writer.write("<array>\n");
            for (Object item : list) {
                // Null items are dropped, which shifts the indexes of the items after them.
                if (item != null)
                    writeValue(writer, item, depth + 1);
            }
            indent(writer, depth);
            writer.write("</array>\n");
        } else if (value instanceof String) {
            writer.write("<string>");
            writeText(writer, (String) value);
            writer.write("</string>\n");
        } else if (value instanceof Integer || value instanceof Long
                || value instanceof Short || value instanceof Byte) {
            // PropertyListHandler reads integers as Integer, so only values within int range read
            // back.
            writer.write("<integer>" + value + "</integer>\n");
        } else if (value instanceof Boolean) {
            writer.write((Boolean) value ? "<true/>\n" : "<false/>\n");
        } else {
            // Any other type is written as its toString text and reads back as a String.
            Util.logError("Unsupported property list value: " + value.getClass().getName());
            writer.write("<string>");
            writeText(writer, value.toString());
            writer.write("</string>\n");
        }
    }

    private static void indent(Writer writer, int depth) throws IOException {
        for (int i = 0; i < depth; i++)
            writer.write('\t');
    }

    /**
     * Escapes the XML markup characters. Carriage returns are written as a character reference so
     * the reader keeps them; characters XML 1.0 cannot hold at all are left out.
     */
    private static void writeText(Writer writer, String text) throws IOException {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    writer.write("&amp;");
                    break;
                case '<':
                    writer.write("&lt;");
                    break;
                case '>':
                    writer.write("&gt;");
                    break;
                case '\r':
                    writer.write("&#13;");
                    break;
                default:
                    // Control characters other than tab and newline, and U+FFFE and U+FFFF, are
                    // dropped. Surrogate pairs pass through as two chars.
                    if (c < 0x20 && c != '\t' && c != '\n' || c == 0xFFFE || c == 0xFFFF)
                        break;
                    writer.write(c);
            }
        }
    }
}
