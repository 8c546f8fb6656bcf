package com.draritia.pppbase;

import androidx.core.util.AtomicFile;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParserFactory;

/**
 * Reads an Apple XML property list. dict becomes HashMap&lt;String, Object&gt;, array ArrayList,
 * string String, integer Integer and true/false Boolean. The single value inside &lt;plist&gt;
 * (or the document's top element when there is no &lt;plist&gt;) becomes root. Any other element
 * fails the parse.
 */
public class PropertyListHandler extends DefaultHandler {

    /**
     * The parsed top value; null until a parse succeeds.
     */
    Object root;

    // Parse state: the open dicts and arrays (each with the key of its enclosing dict that was
    // waiting when it opened), the key waiting for its value, and the text of the key, string or
    // integer being read (null outside those).
    private ArrayList<Object> containers;
    /**
     * Runs parallel to containers: both always have the same size, and entry i is the key that was
     * pending when container i opened.
     */
    private ArrayList<String> outerKeys;
    private String pendingKey;
    private StringBuilder text;
    private Object value;
    /**
     * haveValue, not a null test, marks that the top value has been set.
     */
    private boolean haveValue;

    /**
     * The argument is not used.
     */
    PropertyListHandler(Object ignored) {
    }

    /**
     * Returns false, and leaves root as it was, when the file is missing or is not a property list
     * of the supported types. Never throws.
     */
    boolean parse(File file) {
        if (file == null)
            return false;
        InputStream stream = null;
        try {
            // The stream is closed in finally, on success and on failure alike.
            stream = new FileInputStream(file);
            return parse(stream);
        } catch (Exception e) {
            Util.logDebugMessage("Unable to parse property list " + file + ": " + e);
            return false;
        } finally {
            closeQuietly(stream);
        }
    }

    /**
     * Reads the file's committed contents, as AtomicFile.openRead gives them.
     */
    boolean parse(AtomicFile file) {
        if (file == null)
            return false;
        InputStream stream = null;
        try {
            // openRead throws FileNotFoundException when neither the file nor its backup exists.
            // That exception is caught below.
            stream = file.openRead();
            return parse(stream);
        } catch (Exception e) {
            Util.logDebugMessage("Unable to parse property list " + file.getBaseFile() + ": " + e);
            return false;
        } finally {
            closeQuietly(stream);
        }
    }

    private boolean parse(InputStream stream) throws Exception {
        // All state is reset, so one handler can parse more than once. root is assigned only after
        // a complete parse, so a failed parse keeps the previous root.
        containers = new ArrayList<>();
        outerKeys = new ArrayList<>();
        pendingKey = null;
        text = null;
        value = null;
        haveValue = false;

        // The encoding is taken from the XML declaration (UTF-8 by default).
        SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(stream), this);

        // An empty <plist/> yields no value and counts as a failure.
        if (!haveValue)
            return false;
        root = value;
        return true;
    }

    /**
     * The DOCTYPE names Apple's DTD by URL; it is never fetched.
     */
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        // Returning an empty source instead of null stops the parser from resolving the system ID
        // itself.
        return new InputSource(new StringReader(""));
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // key, string and integer hold text only, so nested markup is rejected.
        if (text != null)
            throw new SAXException("Element <" + qName + "> inside a text value");
        switch (qName) {
            case "plist":
                // <plist> is allowed only as the outer wrapper, before any value.
                if (!containers.isEmpty() || haveValue)
                    throw new SAXException("Misplaced <plist>");
                break;
            case "dict":
                openContainer(new HashMap<String, Object>());
                break;
            case "array":
                openContainer(new ArrayList<Object>());
                break;
            case "key":
            case "string":
            case "integer":
                // A non-null text tells characters() to collect.
                text = new StringBuilder();
                break;
            case "true":
            case "false":
                // true and false carry no text. Their value is added when the element ends.
                break;
            default:
                throw new SAXException("Unsupported property list element <" + qName + ">");
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        switch (qName) {
            case "dict":
                // A dict that ends on a key whose value never came is rejected.
                if (pendingKey != null)
                    throw new SAXException("No value for key " + pendingKey);
                closeContainer();
                break;
            case "array":
                closeContainer();
                break;
            case "key":
                // A key is accepted only directly inside a dict, and never twice in a row.
                if (containers.isEmpty() || !(containers.get(containers.size() - 1) instanceof HashMap) || pendingKey != null)
                    throw new SAXException("Misplaced <key>");
                // Key and string text is kept untrimmed; only integers are trimmed.
                pendingKey = text.toString();
                text = null;
                break;
            case "string": {
                String string = text.toString();
                text = null;
                addValue(string);
                break;
            }
            case "integer": {
                String integer = text.toString().trim();
                text = null;
                try {
                    // Integer.valueOf accepts an optional sign, but values beyond 32 bits fail as
                    // bad integers. Example: 2147483648.
                    addValue(Integer.valueOf(integer));
                } catch (NumberFormatException e) {
                    throw new SAXException("Bad integer " + integer);
                }
                break;
            }
            case "true":
                addValue(Boolean.TRUE);
                break;
            case "false":
                addValue(Boolean.FALSE);
                break;
            // The closing </plist> needs no action.
            default:
                break;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // SAX may split one text run over several calls, so the text is appended.
        if (text != null) {
            text.append(ch, start, length);
            return;
        }
        // Whitespace between elements, such as indentation, is allowed. Any other stray text fails
        // the parse.
        for (int i = start; i < start + length; i++) {
            if (!Character.isWhitespace(ch[i]))
                throw new SAXException("Text outside a value");
        }
    }

    private void openContainer(Object container) {
        containers.add(container);
        // The enclosing dict's pending key is saved, so the new container starts with no key of
        // its own. closeContainer restores it and stores the container under it.
        outerKeys.add(pendingKey);
        pendingKey = null;
    }

    private void closeContainer() throws SAXException {
        Object container = containers.remove(containers.size() - 1);
        pendingKey = outerKeys.remove(outerKeys.size() - 1);
        addValue(container);
    }

    @SuppressWarnings("unchecked")
    private void addValue(Object newValue) throws SAXException {
        if (containers.isEmpty()) {
            // A document holds only one top value, so a second one fails.
            if (haveValue)
                throw new SAXException("More than one top value");
            value = newValue;
            haveValue = true;
            return;
        }
        Object container = containers.get(containers.size() - 1);
        if (container instanceof HashMap) {
            // A dict value needs a preceding key. A duplicate key overwrites the earlier entry, so
            // the later value wins.
            if (pendingKey == null)
                throw new SAXException("Dictionary value without a key");
            ((HashMap<String, Object>) container).put(pendingKey, newValue);
            // Cleared so that the next value needs its own key.
            pendingKey = null;
        } else {
            ((ArrayList<Object>) container).add(newValue);
        }
    }

    private static void closeQuietly(InputStream stream) {
        // Errors on close are ignored, because the parse result is already decided.
        if (stream == null)
            return;
        try {
            stream.close();
        } catch (IOException ignored) {
        }
    }
}
