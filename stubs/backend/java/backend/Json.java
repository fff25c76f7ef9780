/*
 * Parsing is a recursive descent that moves one shared cursor over the text: value() picks a
 * branch from the first non-space character and calls string() for keys and quoted text. Writing
 * recurses the other way, putting out maps, lists, numbers, booleans and null as JSON and quoting
 * everything else through quote().
 */
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tiny JSON reader/writer for the backend stand-in (the plain JDK has no org.json). Reading gives
 * Map, List, String, Boolean or null, numbers as their text. Writing escapes '|' and non-ASCII as
 * \\uXXXX: the app splits answers on '|' and reads them in its default charset.
 */
final class Json {
    private final String s;
    private int i;

    private Json(String s) { this.s = s; }

    static Object parse(String text) { return new Json(text).value(); }

    private Object value() {
        ws();
        char c = s.charAt(i);
        if (c == '{' || c == '[') {
            i++;
            Map<String, Object> m = new LinkedHashMap<>();
            List<Object> l = new ArrayList<>();
            ws();
            if (s.charAt(i) == '}' || s.charAt(i) == ']') i++;
            else do {
                ws();
                if (c == '[') {
                    l.add(value());
                } else {
                    String k = string();
                    ws();
                    i++; // ':'
                    m.put(k, value());
                }
                ws();
            } while (s.charAt(i++) == ','); // also steps over the closing bracket
            return c == '{' ? m : l;
        }
        if (c == '"') return string();
        int start = i;
        while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
        String t = s.substring(start, i);
        return t.equals("true") ? Boolean.TRUE : t.equals("false") ? Boolean.FALSE : t.equals("null") ? null : t;
    }

    private String string() {
        StringBuilder b = new StringBuilder();
        for (char c = s.charAt(++i); c != '"'; c = s.charAt(++i)) {
            if (c == '\\') {
                c = s.charAt(++i);
                int u = "btnfru".indexOf(c);
                if (u == 5) {
                    c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                    i += 4;
                } else if (u >= 0) {
                    c = "\b\t\n\f\r".charAt(u);
                }
            }
            b.append(c);
        }
        i++;
        return b.toString();
    }

    private void ws() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    static String write(Object v) {
        StringBuilder b = new StringBuilder();
        write(b, v);
        return b.toString();
    }

    private static void write(StringBuilder b, Object v) {
        if (v instanceof Map) {
            b.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                b.append(sep);
                sep = ",";
                quote(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
            }
            b.append('}');
        } else if (v instanceof List) {
            b.append('[');
            String sep = "";
            for (Object o : (List<?>) v) {
                b.append(sep);
                sep = ",";
                write(b, o);
            }
            b.append(']');
        } else if (v instanceof Number || v instanceof Boolean) {
            b.append(v);
        } else if (v == null) {
            b.append("null");
        } else {
            quote(b, v.toString());
        }
    }

    private static void quote(StringBuilder b, String s) {
        b.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e || c == '|') b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        b.append('"');
    }

    /** An ordered object from key, value pairs. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }
}
