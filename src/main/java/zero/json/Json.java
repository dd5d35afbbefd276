/*
 * Converts between JSON text and plain Java values. Decoding reads the whole source into one
 * string and hands it to a recursive-descent Parser, which walks the text with a single shared
 * position and picks a map, list, string, literal or number by the next character. Encoding
 * recurses through write, which picks an output form by the value's type in a fixed order. write
 * also threads an indent string through the recursion: null for compact output, or a newline plus
 * spaces for pretty output.
 */
package zero.json;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The JSON codec: decode gives maps, lists, strings, numbers (Integer, Long or Double), booleans
 * and null; encode writes those, arrays, dates (ISO 8601 text in UTC, the form of Atom dates), the
 * result of an object's toJson() and the readable properties of beans. Malformed input fails with an IOException.
 */
public class Json {

    /** Decodes a String, Reader or InputStream (UTF-8), keeping the order of object keys. */
    public static Object decode(Object source) throws IOException {
        return decode(source, true);
    }

    /** Decodes a String, Reader or InputStream (UTF-8); ordered keeps the order of object keys. */
    public static Object decode(Object source, boolean ordered) throws IOException {
        Reader reader;
        // The source's type chooses the reader, and any other type, null included, fails before
        // anything is read.
        if (source instanceof String) {
            reader = new StringReader((String) source);
        } else if (source instanceof Reader) {
            reader = (Reader) source;
        } else if (source instanceof InputStream) {
            reader = new InputStreamReader((InputStream) source, StandardCharsets.UTF_8);
        } else {
            throw new IOException("Cannot read JSON from " + source);
        }
        // The whole input is buffered before parsing so that the parser can look ahead with
        // startsWith and index freely. A Reader passed in is read to its end but not closed here.
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[8192];
        for (int n; (n = reader.read(buffer)) > 0;) {
            text.append(buffer, 0, n);
        }
        Parser parser = new Parser(text.toString(), ordered);
        Object result = parser.value();
        // After one complete value only whitespace may remain: for "1 2" the number stops at
        // position 1, skipSpace moves to 2, and since 2 is below the length 3 the error is thrown.
        parser.skipSpace();
        if (parser.pos < parser.text.length()) {
            throw parser.error("unexpected text after the value");
        }
        return result;
    }

    /**
     * Compact form with no newlines or padding, e.g. a map holding a list of 1 and 2 becomes
     * {"a":[1,2]}.
     */
    public static String encode(Object value) throws IOException, IllegalAccessException, IntrospectionException, InvocationTargetException {
        StringWriter writer = new StringWriter();
        encode(value, writer, false);
        return writer.toString();
    }

    public static void encode(Object value, Writer writer, boolean pretty) throws IOException, IllegalAccessException, IntrospectionException, InvocationTargetException {
        // A newline as the starting indent switches on pretty output, and each nested level
        // appends two spaces to it. A null indent keeps everything on one line.
        write(value, writer, pretty ? "\n" : null);
        writer.flush();
    }

    private static void write(Object value, Writer out, String indent) throws IOException, IllegalAccessException, IntrospectionException, InvocationTargetException {
        // The type checks run in order and the first match wins: Character and Enum are written as
        // strings, Date comes before Map, and Map before Collection. An object's toJson() is tried
        // only when no built-in form applies.
        if (value == null) {
            out.write("null");
        } else if (value instanceof String || value instanceof Character || value instanceof Enum) {
            writeString(value.toString(), out);
        } else if (value instanceof Number || value instanceof Boolean) {
            out.write(value.toString());
        } else if (value instanceof java.util.Date) {
            // Dates are formatted by DateUtil.fromatRFC3339 and written as a JSON string.
            writeString(zero.assemble.flow.util.DateUtil.fromatRFC3339((java.util.Date) value), out);
        } else if (value instanceof Map) {
            out.write('{');
            // Each entry starts on a new line one level deeper, so pretty output turns {a=1} into
            // an opening brace, newline, two spaces, "a": 1, newline and a closing brace. An empty
            // map stays {} because the closing indent is written only after at least one entry.
            String inner = indent == null ? null : indent + "  ";
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.write(first ? "" : ",");
                first = false;
                if (inner != null) {
                    out.write(inner);
                }
                // Keys go through String.valueOf, so a non-string key is written as its text, e.g.
                // the key 7 becomes "7", and a null key becomes "null".
                writeString(String.valueOf(entry.getKey()), out);
                out.write(inner == null ? ":" : ": ");
                write(entry.getValue(), out, inner);
            }
            if (indent != null && !first) {
                out.write(indent);
            }
            out.write('}');
        } else if (value instanceof Collection || value.getClass().isArray()) {
            // Collections and arrays of any component type, primitive ones included through
            // reflection, are copied into one list so that both share the same writing loop.
            List<Object> items = new ArrayList<Object>();
            if (value instanceof Collection) {
                items.addAll((Collection<?>) value);
            } else {
                for (int i = 0; i < Array.getLength(value); i++) {
                    items.add(Array.get(value, i));
                }
            }
            out.write('[');
            String inner = indent == null ? null : indent + "  ";
            for (int i = 0; i < items.size(); i++) {
                out.write(i == 0 ? "" : ",");
                if (inner != null) {
                    out.write(inner);
                }
                write(items.get(i), out, inner);
            }
            if (indent != null && !items.isEmpty()) {
                out.write(indent);
            }
            out.write(']');
        } else if (toJsonMethod(value) != null) {
            // The value returned by toJson() is passed back through write, so it may itself be a
            // map, list, string or another object.
            write(toJsonMethod(value).invoke(value), out, indent);
        } else {
            // Bean fallback: every property with a getter becomes a map entry, read by calling
            // that getter, and the map is then written like any other. Introspection stops at
            // Object, so getClass does not show up as a "class" property.
            Map<String, Object> properties = new LinkedHashMap<String, Object>();
            BeanInfo info = Introspector.getBeanInfo(value.getClass(), Object.class);
            for (PropertyDescriptor property : info.getPropertyDescriptors()) {
                if (property.getReadMethod() != null) {
                    properties.put(property.getName(), property.getReadMethod().invoke(value));
                }
            }
            write(properties, out, indent);
        }
    }

    /** An object's public no-argument toJson(), which gives the value it is written as; or null. */
    private static java.lang.reflect.Method toJsonMethod(Object value) {
        // getMethod finds only public methods, inherited ones included, and a missing method is
        // reported as null rather than as an exception.
        try {
            return value.getClass().getMethod("toJson");
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static void writeString(String s, Writer out) throws IOException {
        out.write('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Quotes, backslashes and the named control characters get their short escapes. Any
            // other character below 0x20 is written as a backslash, the letter u and four hex
            // digits, and everything else, non-ASCII included, is written unchanged.
            switch (c) {
            case '"': out.write("\\\""); break;
            case '\\': out.write("\\\\"); break;
            case '\n': out.write("\\n"); break;
            case '\r': out.write("\\r"); break;
            case '\t': out.write("\\t"); break;
            case '\b': out.write("\\b"); break;
            case '\f': out.write("\\f"); break;
            default:
                if (c < 0x20) {
                    out.write(String.format("\\u%04x", (int) c));
                } else {
                    out.write(c);
                }
            }
        }
        out.write('"');
    }

    /**
     * Holds the parser state: the complete text, whether objects keep key order, and pos, the
     * index of the next unread character, which every method reads and advances.
     */
    private static class Parser {
        final String text;
        final boolean ordered;
        int pos;

        Parser(String text, boolean ordered) {
            this.text = text;
            this.ordered = ordered;
        }

        /**
         * The reported position is pos at the time of the call, so callers that want to point
         * elsewhere must move pos first.
         */
        IOException error(String what) {
            return new IOException("Malformed JSON at position " + pos + ": " + what);
        }

        void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        /**
         * Dispatches on the first non-space character. Anything that is not a bracket, a quote or
         * a literal falls through to number(), which also reports stray characters.
         */
        Object value() throws IOException {
            skipSpace();
            if (pos >= text.length()) {
                throw error("unexpected end of input");
            }
            char c = text.charAt(pos);
            if (c == '{') {
                // Unordered parsing uses a HashMap, so key order is lost. In either kind of map a
                // repeated key keeps only its last value.
                Map<String, Object> map = ordered ? new LinkedHashMap<String, Object>() : new HashMap<String, Object>();
                pos++;
                skipSpace();
                // An immediate closing brace gives the empty object. Otherwise pairs are read
                // until no comma follows, and then the closing brace is required.
                if (peek('}')) {
                    return map;
                }
                do {
                    skipSpace();
                    // A trailing comma such as {"a":1,} fails here, because after the comma the
                    // next character is the brace, not a quote.
                    if (pos >= text.length() || text.charAt(pos) != '"') {
                        throw error("expected a string key");
                    }
                    String key = string();
                    skipSpace();
                    expect(':');
                    map.put(key, value());
                    skipSpace();
                } while (peek(','));
                expect('}');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<Object>();
                pos++;
                skipSpace();
                // A trailing comma in an array, as in [1,], reaches value() on the bracket, which
                // falls through to number() and fails as an unexpected character.
                if (peek(']')) {
                    return list;
                }
                do {
                    list.add(value());
                    skipSpace();
                } while (peek(','));
                expect(']');
                return list;
            }
            if (c == '"') {
                return string();
            }
            // Literals are matched by their exact spelling at pos, and pos then moves past them.
            if (text.startsWith("true", pos)) {
                pos += 4;
                return Boolean.TRUE;
            }
            if (text.startsWith("false", pos)) {
                pos += 5;
                return Boolean.FALSE;
            }
            if (text.startsWith("null", pos)) {
                pos += 4;
                return null;
            }
            return number();
        }

        /**
         * Consumes c only when it is next, so callers use it both to test for a separator and to
         * skip it.
         */
        boolean peek(char c) {
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        void expect(char c) throws IOException {
            if (!peek(c)) {
                throw error("expected '" + c + "'");
            }
        }

        /**
         * Called with pos on the opening quote, which the increment skips, and returns with pos
         * just past the closing quote.
         */
        String string() throws IOException {
            StringBuilder sb = new StringBuilder();
            pos++;
            while (pos < text.length()) {
                char c = text.charAt(pos++);
                if (c == '"') {
                    return sb.toString();
                }
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                // A backslash as the last character ends the loop, and the input is then reported
                // as an unterminated string.
                if (pos >= text.length()) {
                    break;
                }
                char e = text.charAt(pos++);
                switch (e) {
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                // A u escape takes exactly the next four characters as hex, e.g. 0041 gives 'A'.
                // It fails when fewer than four characters remain or when one of them is not a hex
                // digit.
                case 'u':
                    if (pos + 4 > text.length()) {
                        throw error("bad unicode escape");
                    }
                    try {
                        sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                    } catch (NumberFormatException ex) {
                        throw error("bad unicode escape");
                    }
                    pos += 4;
                    break;
                // Any other escaped character stands for itself, so an escaped slash gives a plain
                // slash.
                default: sb.append(e);
                }
            }
            throw error("unterminated string");
        }

        Object number() throws IOException {
            int start = pos;
            // Collects the longest run of sign, digit, point and exponent characters and leaves
            // the number parsers to judge whether it is valid.
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
            String n = text.substring(start, pos);
            // An empty run means the character at pos starts no value. pos is still below the
            // length here because value() already checked for the end of input.
            if (n.isEmpty()) {
                throw error("unexpected character '" + text.charAt(pos) + "'");
            }
            try {
                // A point or an exponent makes a Double. Otherwise the text is parsed as a long
                // and narrowed to Integer when it fits, e.g. 42 gives Integer 42 and 3000000000
                // gives Long 3000000000.
                if (n.indexOf('.') >= 0 || n.indexOf('e') >= 0 || n.indexOf('E') >= 0) {
                    return Double.valueOf(n);
                }
                long l = Long.parseLong(n);
                return l == (int) l ? (Object) Integer.valueOf((int) l) : (Object) Long.valueOf(l);
            } catch (NumberFormatException e) {
                // pos goes back to where the number began, so the message points at its start.
                pos = start;
                throw error("bad number '" + n + "'");
            }
        }
    }
}
