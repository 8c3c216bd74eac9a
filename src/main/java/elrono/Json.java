/*
 * Minimal JSON for server replies: write turns maps, collections and strings into JSON text and
 * any other value into its toString; parse splits text into tokens with a regex and rebuilds maps,
 * lists, strings, BigDecimal, Boolean and null.
 */
package elrono;

import java.math.BigDecimal;
import java.util.*;
import java.util.regex.*;
import java.util.stream.Collectors;

final class Json {
    static Map<String, Object> obj(Object... kv) { Map<String, Object> m = new LinkedHashMap<>(); for (int i = 0; i < kv.length; ) m.put((String) kv[i++], kv[i++]); return m; }
    static String write(Object o) {
        if (o instanceof Map) return ((Map<?, ?>) o).entrySet().stream().map(e -> write("" + e.getKey()) + ":" + write(e.getValue())).collect(Collectors.joining(",", "{", "}"));
        if (o instanceof Collection) return ((Collection<?>) o).stream().map(Json::write).collect(Collectors.joining(",", "[", "]"));
        if (!(o instanceof String)) return "" + o;
        String r = "\""; for (char c : ((String) o).toCharArray()) r += c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : c; return r + "\"";
    }
    /**
     * Colons, commas and spaces never match, so find skips them.
     */
    static Object parse(String s) { return value(Pattern.compile("\"[^\"\\\\]*(\\\\.[^\"\\\\]*)*\"|[\\w.+-]+|[{}\\[\\]]").matcher(s)); }
    static Object value(Matcher m) {
        m.find(); String t = m.group(), r = "";
        // The matcher itself is returned as the end marker, compared by identity.
        if ("}]".contains(t)) return m; // the end of an object or array
        if ("{[".contains(t)) { Map<String, Object> o = new LinkedHashMap<>(); List<Object> l = new ArrayList<>(); for (Object v; (v = value(m)) != m; ) if (t.equals("{")) o.put((String) v, value(m)); else l.add(v); return t.equals("{") ? o : l; }
        // Numbers come back as BigDecimal, so 2.5 writes back as 2.5.
        if (!t.startsWith("\"")) return t.equals("null") ? null : t.matches("true|false") ? (Object) Boolean.valueOf(t) : new BigDecimal(t);
        // Escapes other than bfnrtu keep the escaped character, so an escaped quote or backslash
        // yields just that character.
        for (int i = 1, k; i < t.length() - 1; ) { char c = t.charAt(i++); if (c == '\\' && (k = "bfnrtu".indexOf(c = t.charAt(i++))) >= 0) c = k < 5 ? "\b\f\n\r\t".charAt(k) : (char) Integer.parseInt(t.substring(i, i += 4), 16); r += c; }
        return r;
    }
}
