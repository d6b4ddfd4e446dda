/*
 * Recursive-descent JSON parser over one string, with a single cursor i that every helper reads
 * and moves forward only. parse makes an instance, reads one value, skips trailing whitespace and
 * rejects anything left over. value dispatches on the first non-space character to the object,
 * array, string, keyword or number branches. ws, next and expect move the cursor, and every
 * failure becomes a QuanoLixException that carries the cursor offset. obj, arr and str are casts
 * for callers walking the parsed tree.
 */
package org.quanolix;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Minimal JSON reader for the server's responses, on the JDK alone. */
final class Json {
    private final String s;
    /**
     * Offset of the next unread character.
     */
    private int i;

    private Json(String s) {
        this.s = s;
    }

    /** Parse JSON text to a Map (key order kept), List, String, Boolean, Long/Double or null. */
    static Object parse(String text) {
        Json p = new Json(text);
        Object v = p.value();
        p.ws();
        // For example, "1 2" reads 1, stops at the space, skips it, and fails here with i = 2.
        if (p.i < text.length()) throw p.error("trailing text");
        return v;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object v) {
        return (Map<String, Object>) v;
    }

    @SuppressWarnings("unchecked")
    static List<Object> arr(Object v) {
        return (List<Object>) v;
    }

    static String str(Object v) {
        return (String) v;
    }

    private Object value() {
        ws();
        if (i >= s.length()) throw error("unexpected end");
        char c = s.charAt(i);
        switch (c) {
            case '{' -> {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                ws();
                // "{}" returns here because the loop below always expects a key; a trailing comma,
                // as in {"a":1,}, fails in string() on the '}'.
                if (next('}')) return m;
                do {
                    ws();
                    String k = string();
                    ws();
                    expect(':');
                    // A repeated key overwrites the earlier value but keeps the position where
                    // that key first appeared.
                    m.put(k, value());
                    ws();
                } while (next(','));
                expect('}');
                return m;
            }
            case '[' -> {
                i++;
                List<Object> l = new ArrayList<>();
                ws();
                if (next(']')) return l;
                do {
                    l.add(value());
                    ws();
                } while (next(','));
                expect(']');
                return l;
            }
            case '"' -> {
                return string();
            }
            default -> {
                if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
                if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
                if (s.startsWith("null", i)) { i += 4; return null; }
                // Anything else must be a number; number() reports "unexpected character" when not
                // a single number character is found.
                return number();
            }
        }
    }

    private String string() {
        expect('"');
        StringBuilder out = new StringBuilder();
        while (i < s.length()) {
            char c = s.charAt(i++);
            if (c == '"') return out.toString();
            if (c != '\\') {
                out.append(c);
                continue;
            }
            // A backslash as the last character ends the loop and is reported as an unterminated
            // string.
            if (i >= s.length()) break;
            char e = s.charAt(i++);
            switch (e) {
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'n' -> out.append('\n');
                case 'r' -> out.append('\r');
                case 't' -> out.append('\t');
                case 'u' -> {
                    if (i + 4 > s.length()) throw error("bad \\u escape");
                    out.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    i += 4;
                }
                default -> out.append(e); // \" \\ \/
            }
        }
        throw error("unterminated string");
    }

    private Object number() {
        int start = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
        String n = s.substring(start, i);
        if (n.isEmpty()) throw error("unexpected character");
        try {
            // Only an optional minus followed by digits becomes a Long ("42" gives 42L); "4.2" or
            // "1e3" become Double. A digit run beyond the Long range, such as twenty 9s, throws
            // and is reported as "bad number".
            return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        } catch (NumberFormatException e) {
            throw error("bad number " + n);
        }
    }

    private void ws() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    /**
     * Does not skip whitespace, so callers run ws() before it when spaces may come first.
     */
    private boolean next(char c) {
        if (i < s.length() && s.charAt(i) == c) {
            i++;
            return true;
        }
        return false;
    }

    /**
     * Skips whitespace first, unlike next.
     */
    private void expect(char c) {
        ws();
        if (!next(c)) throw error("expected '" + c + "'");
    }

    private QuanoLixException error(String what) {
        // For example "invalid JSON at 3: expected ':'".
        return new QuanoLixException("invalid JSON at " + i + ": " + what);
    }
}
