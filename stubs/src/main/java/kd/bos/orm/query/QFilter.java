// Stand-in for the host platform: a filter on entity fields (field op value, joined by and/or),
// translated to SQL by QuerySql.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>(); // {"AND"|"OR", QFilter}

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        this.value = value;
    }

    public QFilter and(QFilter f) {
        if (f != null) nests.add(new Object[] {"AND", f});
        return this;
    }

    public QFilter or(QFilter f) {
        if (f != null) nests.add(new Object[] {"OR", f});
        return this;
    }

    public List<QFilter> getNests(boolean withChildren) {
        List<QFilter> list = new ArrayList<>();
        for (Object[] n : nests) {
            QFilter f = (QFilter) n[1];
            list.add(f);
            if (withChildren) list.addAll(f.getNests(true));
        }
        return list;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public static QFilter of(String expr, Object... params) {
        return new Parser(expr, params).parse();
    }

    /** SQL of this filter; fields are turned into column expressions by col, values go to params. */
    public String toSql(Function<String, String> col, List<Object> params) {
        String s = selfSql(col, params);
        for (Object[] n : nests) {
            s = "(" + s + ") " + n[0] + " (" + ((QFilter) n[1]).toSql(col, params) + ")";
        }
        return s;
    }

    private String selfSql(Function<String, String> col, List<Object> params) {
        if ("not".equals(cp)) return "NOT (" + ((QFilter) value).toSql(col, params) + ")";
        String c = col.apply(property);
        switch (cp) {
            case "is null":
            case "is not null":
                return c + " " + cp.toUpperCase(Locale.ROOT);
            case "in":
            case "not in": {
                List<Object> vs = values(value);
                if (vs.isEmpty()) return "in".equals(cp) ? "1=0" : "1=1";
                StringBuilder sb = new StringBuilder(c).append("in".equals(cp) ? " IN (" : " NOT IN (");
                for (int i = 0; i < vs.size(); i++) {
                    sb.append(i > 0 ? ",?" : "?");
                    params.add(sqlValue(vs.get(i)));
                }
                return sb.append(')').toString();
            }
            default:
                if (value == null) return c + ("=".equals(cp) ? " IS NULL" : " IS NOT NULL");
                params.add(sqlValue(value));
                return c + " " + ("!=".equals(cp) ? "<>" : cp.toUpperCase(Locale.ROOT)) + " ?";
        }
    }

    static List<Object> values(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection) list.addAll((Collection<?>) v);
        else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) list.add(Array.get(v, i));
        } else if (v != null) list.add(v);
        return list;
    }

    /** Booleans and dates are turned into column values by DB itself. */
    static Object sqlValue(Object v) {
        if (v instanceof DynamicObject) return ((DynamicObject) v).getPkValue();
        if (v instanceof Integer || v instanceof Short) return ((Number) v).longValue();
        return v;
    }

    @Override
    public String toString() {
        String s;
        if ("not".equals(cp)) s = "NOT (" + value + ")";
        else if (cp.startsWith("is")) s = property + " " + cp;
        else if (cp.endsWith("in")) {
            List<String> vs = new ArrayList<>();
            for (Object v : values(value)) vs.add(text(v));
            s = property + " " + cp + " (" + String.join(",", vs) + ")";
        } else s = property + " " + cp + " " + text(value);
        StringBuilder sb = new StringBuilder(s);
        for (Object[] n : nests) sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        return sb.toString();
    }

    private static String text(Object v) {
        if (v == null) return "null";
        if (v instanceof String) return "'" + ((String) v).replace("'", "''") + "'";
        if (v instanceof Boolean) return (Boolean) v ? "1" : "0";
        if (v instanceof DynamicObject) return text(((DynamicObject) v).getPkValue());
        if (v instanceof Date) return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) + "'";
        return String.valueOf(v);
    }

    /** Parser of the QFilter.of text: comparisons joined by and/or/not with parentheses. */
    private static final class Parser {
        private final List<String> toks = new ArrayList<>();
        private final Object[] params;
        private int pos;
        private int param;

        Parser(String s, Object[] params) {
            this.params = params;
            int i = 0;
            while (i < s.length()) {
                char c = s.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    int j = i + 1;
                    while (j < s.length() && (s.charAt(j) != '\'' || (j + 1 < s.length() && s.charAt(j + 1) == '\''))) {
                        j += s.charAt(j) == '\'' ? 2 : 1;
                    }
                    toks.add(s.substring(i, Math.min(j + 1, s.length())));
                    i = j + 1;
                } else if ("<>!=".indexOf(c) >= 0) {
                    int j = i + 1;
                    if (j < s.length() && "<>=".indexOf(s.charAt(j)) >= 0 && c != '=') j++;
                    toks.add(s.substring(i, j));
                    i = j;
                } else if ("(),?".indexOf(c) >= 0) {
                    toks.add(String.valueOf(c));
                    i++;
                } else {
                    int j = i;
                    while (j < s.length() && !Character.isWhitespace(s.charAt(j)) && "'<>!=(),?".indexOf(s.charAt(j)) < 0) j++;
                    toks.add(s.substring(i, j));
                    i = j;
                }
            }
        }

        QFilter parse() {
            if (toks.isEmpty()) return new QFilter("id", "not in", new ArrayList<>()); // an empty condition keeps every row
            QFilter f = or();
            if (pos < toks.size()) throw new IllegalArgumentException("QFilter.of: unexpected '" + toks.get(pos) + "'");
            return f;
        }

        private String peek() {
            return pos < toks.size() ? toks.get(pos) : "";
        }

        private boolean eat(String kw) {
            if (peek().equalsIgnoreCase(kw)) {
                pos++;
                return true;
            }
            return false;
        }

        private QFilter or() {
            QFilter f = and();
            while (eat("or")) f.or(and());
            return f;
        }

        private QFilter and() {
            QFilter f = factor();
            while (eat("and")) f.and(factor());
            return f;
        }

        private QFilter factor() {
            if (eat("not")) return new QFilter(null, "not", factor());
            if (eat("(")) {
                QFilter f = or();
                eat(")");
                return f;
            }
            String field = toks.get(pos++);
            if (eat("is")) {
                boolean isNot = eat("not");
                eat("null");
                return new QFilter(field, isNot ? "is not null" : "is null", null);
            }
            boolean not = eat("not");
            String op = toks.get(pos++).toLowerCase(Locale.ROOT);
            if (not) op = "not " + op;
            if (op.endsWith("in")) {
                List<Object> list = new ArrayList<>();
                eat("(");
                while (!eat(")") && pos < toks.size()) {
                    if (!eat(",")) list.add(value());
                }
                return new QFilter(field, op, list);
            }
            return new QFilter(field, op, value());
        }

        private Object value() {
            String t = toks.get(pos++);
            if (t.equals("?")) return params[param++];
            if (t.startsWith("'")) return t.substring(1, t.length() - 1).replace("''", "'");
            if (t.equalsIgnoreCase("true")) return Boolean.TRUE;
            if (t.equalsIgnoreCase("false")) return Boolean.FALSE;
            if (t.equalsIgnoreCase("null")) return null;
            if (t.matches("-?\\d+")) return Long.parseLong(t);
            if (t.matches("-?\\d*\\.\\d+")) return new BigDecimal(t);
            throw new IllegalArgumentException("QFilter.of: bad value '" + t + "'");
        }
    }
}
