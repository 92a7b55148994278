// Stand-in for the host platform: the small expression language of DataSet.filter and select:
// = != <>, in / not in (a variable or a list of constants), and / or, parentheses, 'text',
// numbers, field names and named variables from a parameter map.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Expr {
    interface Node {
        Object eval(Row row);
    }

    record FieldRef(int index) implements Node {
        public Object eval(Row row) {
            return row.get(index);
        }
    }

    record Const(Object value) implements Node {
        public Object eval(Row row) {
            return value;
        }
    }

    private final String text;
    private final List<String> toks;
    private final RowMeta meta;
    private final Map<String, Object> params;
    private int pos;

    private Expr(String text, List<String> toks, RowMeta meta, Map<String, Object> params) {
        this.text = text;
        this.toks = toks;
        this.meta = meta;
        this.params = params;
    }

    /** Tokens; a quoted text token keeps its leading quote to tell it from a name. */
    static List<String> tokenize(String s) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int j = i + 1;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder("'");
                for (; j < s.length() && (s.charAt(j) != '\'' || s.startsWith("''", j)); j++) {
                    sb.append(s.charAt(j));
                    j += s.startsWith("''", j) ? 1 : 0;
                }
                if (j >= s.length()) {
                    throw new AlgoException("Unclosed quote in: " + s);
                }
                out.add(sb.toString());
                j++;
            } else if (Character.isLetterOrDigit(c) || c == '_' || c == '.') {
                while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.')) {
                    j++;
                }
                out.add(s.substring(i, j));
            } else if (s.startsWith("!=", i) || s.startsWith("<>", i)) {
                out.add(s.substring(i, ++j));
            } else if ("=(),".indexOf(c) >= 0) {
                out.add(String.valueOf(c));
            } else {
                // Any character other than letters, digits, _, ., quotes, =, !=, <>, parentheses
                // and commas throws here, so a filter that uses < or > fails in this stub, whereas
                // the platform's expressions also accept ordering comparisons.
                throw new AlgoException("Unexpected '" + c + "' in: " + s);
            }
            i = j;
        }
        return out;
    }

    static Node parse(String text, RowMeta meta, Map<String, Object> params) {
        return parse(text, tokenize(text), meta, params);
    }

    static Node parse(String text, List<String> toks, RowMeta meta, Map<String, Object> params) {
        Expr p = new Expr(text, toks, meta, params);
        Node n = p.or();
        if (p.pos < toks.size()) {
            throw p.error("unexpected " + toks.get(p.pos));
        }
        return n;
    }

    private AlgoException error(String what) {
        return new AlgoException("Bad expression (" + what + "): " + text);
    }

    private boolean at(int ahead, String tok) {
        return pos + ahead < toks.size() && toks.get(pos + ahead).equalsIgnoreCase(tok);
    }

    private String take() {
        if (pos >= toks.size()) {
            throw error("unexpected end");
        }
        return toks.get(pos++);
    }

    private void expect(String tok) {
        if (!tok.equals(take())) {
            throw error("expected " + tok);
        }
    }

    private Node or() {
        Node left = and();
        while (at(0, "or")) {
            pos++;
            Node l = left, r = and();
            left = row -> truth(l.eval(row)) || truth(r.eval(row));
        }
        return left;
    }

    private Node and() {
        Node left = comparison();
        while (at(0, "and")) {
            pos++;
            Node l = left, r = comparison();
            left = row -> truth(l.eval(row)) && truth(r.eval(row));
        }
        return left;
    }

    private Node comparison() {
        Node left = primary();
        if (at(0, "=") || at(0, "!=") || at(0, "<>")) {
            boolean eq = take().equals("=");
            Node right = primary();
            // as in SQL, a null on either side never matches
            return row -> {
                Object a = left.eval(row), b = right.eval(row);
                return a != null && b != null && norm(a).equals(norm(b)) == eq;
            };
        }
        boolean negate = at(0, "not") && at(1, "in");
        if (negate || at(0, "in")) {
            pos += negate ? 2 : 1;
            Set<Object> set = normSet(list());
            return row -> {
                Object v = left.eval(row);
                return negate != (v != null && set.contains(norm(v)));
            };
        }
        return left;
    }

    /** The list after "in": a variable, or constants in parentheses. */
    private Object list() {
        if (!at(0, "(")) {
            Node n = primary();
            if (n instanceof Const c) {
                return c.value();
            }
            throw error("in needs a variable or a list");
        }
        pos++;
        List<Object> values = new ArrayList<>();
        while (!at(0, ")")) {
            if (!values.isEmpty()) {
                expect(",");
            }
            if (!(primary() instanceof Const c)) {
                throw error("list of constants expected");
            }
            values.add(c.value());
        }
        pos++;
        return values;
    }

    private Node primary() {
        String t = take();
        if (t.equals("(")) {
            Node n = or();
            expect(")");
            return n;
        }
        if (t.startsWith("'")) {
            return new Const(t.substring(1));
        }
        if (Character.isDigit(t.charAt(0))) {
            try {
                BigDecimal d = new BigDecimal(t);
                return new Const(d.scale() <= 0 ? (Object) d.longValueExact() : d);
            } catch (ArithmeticException | NumberFormatException e) {
                throw error("bad number " + t);
            }
        }
        int i = meta.indexOf(t);
        if (i >= 0) {
            return new FieldRef(i);
        }
        if (params.containsKey(t)) {
            return new Const(params.get(t));
        }
        throw error("unknown field or variable " + t);
    }

    private static boolean truth(Object v) {
        return Boolean.TRUE.equals(v);
    }

    /** A value made comparable with equals: numbers of any class become BigDecimal. */
    static Object norm(Object v) {
        if (v instanceof BigDecimal d) {
            return d.stripTrailingZeros();
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue()).stripTrailingZeros();
        }
        return v instanceof Number ? new BigDecimal(v.toString()).stripTrailingZeros() : v;
    }

    private static Set<Object> normSet(Object list) {
        Collection<?> c = list instanceof Collection<?> l ? l
                : list instanceof Object[] a ? Arrays.asList(a) : List.of(list);
        Set<Object> s = new HashSet<>();
        for (Object o : c) {
            if (o != null) {
                s.add(norm(o));
            }
        }
        return s;
    }
}
