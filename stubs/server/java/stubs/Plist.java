package stubs;

import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in servers (not the vendor's): writes an Apple XML property list of the
 * types the app reads (dict, array, string, integer, true/false).
 */
final class Plist {
    private Plist() {
    }

    static String write(Object root) {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
                + "<plist version=\"1.0\">\n");
        value(out, root, 0);
        return out.append("</plist>\n").toString();
    }

    private static void value(StringBuilder out, Object value, int depth) {
        String indent = "  ".repeat(depth);
        if (value instanceof Map) {
            out.append(indent).append("<dict>\n");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (entry.getValue() == null)
                    continue;
                out.append(indent).append("  <key>").append(escape(entry.getKey().toString())).append("</key>\n");
                value(out, entry.getValue(), depth + 1);
            }
            out.append(indent).append("</dict>\n");
        } else if (value instanceof List) {
            out.append(indent).append("<array>\n");
            for (Object item : (List<?>) value)
                value(out, item, depth + 1);
            out.append(indent).append("</array>\n");
        } else if (value instanceof Boolean) {
            out.append(indent).append((Boolean) value ? "<true/>" : "<false/>").append('\n');
        } else if (value instanceof Integer || value instanceof Long) {
            out.append(indent).append("<integer>").append(value).append("</integer>\n");
        } else {
            // Any value that is not a map, list, boolean, Integer or Long, such as a double, date
            // or byte array, becomes a string of its toString(), where Apple's property lists have
            // real, date and data elements.
            out.append(indent).append("<string>").append(escape(value.toString())).append("</string>\n");
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
