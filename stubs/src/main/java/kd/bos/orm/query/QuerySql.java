// Stand-in for the host platform: turns entity field paths, select lists, QFilters and order-bys into
// SQL over the metadata tables (joins for basedata references and entries) and runs it.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.DataStore;

public final class QuerySql {
    private static final Set<String> KEYWORDS = Set.of("case", "when", "then", "else", "end", "and", "or", "not",
            "null", "is", "in", "like", "as", "between", "true", "false", "distinct", "asc", "desc");
    private static final Pattern PATH = Pattern.compile("[A-Za-z_][\\w]*(\\.[A-Za-z_][\\w]*)*");
    private static final Pattern ALIAS = Pattern.compile("(?is)(.*?\\S)\\s+(?:as\\s+)?([A-Za-z_]\\w*)");
    private static final Pattern TOKEN = Pattern.compile("'(?:[^']|'')*'|[A-Za-z_][\\w.]*|.", Pattern.DOTALL);

    private final MainEntityType type;
    private final StringBuilder from = new StringBuilder();
    private final Map<String, String> joins = new HashMap<>();
    private IDataEntityProperty lastProp;

    /** Column labels of the last select() and whether each holds a boolean field. */
    public final List<String> labels = new ArrayList<>();
    private final List<Boolean> bools = new ArrayList<>();

    public QuerySql(String entity) {
        type = EntityMetadataCache.getDataEntityType(entity);
        from.append(type.getAlias()).append(" t0");
    }

    public MainEntityType getType() {
        return type;
    }

    /** The column expression of a field path, joining the tables it passes through. */
    public String column(String path) {
        if (path.trim().matches("-?\\d+(\\.\\d+)?|'.*'")) {
            return path.trim(); // a constant, as in "1 = 1"
        }
        List<String> segs = new ArrayList<>(Arrays.asList(path.trim().split("\\.")));
        DynamicObjectType t = type;
        String alias = "t0";
        String key = "";
        lastProp = null;
        for (int i = 0; i < segs.size(); i++) {
            String seg = segs.get(i);
            boolean last = i == segs.size() - 1;
            IDataEntityProperty pk = t.getPrimaryKey();
            if (seg.equalsIgnoreCase(pk.getName())) {
                lastProp = pk;
                return alias + "." + pk.getAlias();
            }
            IDataEntityProperty p = t.getProperties().get(seg);
            if (p == null && seg.toLowerCase(Locale.ROOT).endsWith("_id") && last) {
                p = t.getProperties().get(seg.substring(0, seg.length() - 3));
            }
            if (p == null && t == type) {
                String entry = entryPath(seg);
                if (entry != null) {
                    segs.addAll(i, Arrays.asList(entry.split("\\.")));
                    i--;
                    continue;
                }
            }
            if (p == null || p.getAlias() == null && !(p instanceof EntryProp)) {
                throw new IllegalArgumentException("unknown field " + path + " of " + type.getName());
            }
            if (p instanceof EntryProp) {
                DynamicObjectType it = ((EntryProp) p).getItemType();
                key = key + "." + p.getName();
                alias = join(key, it.getAlias(), ((EntryType) it).getParentColumn(), alias + "." + pk.getAlias());
                t = it;
                if (p instanceof MulBasedataProp) {
                    String next = last ? "" : segs.get(i + 1);
                    if (!next.equalsIgnoreCase("fbasedataid") && !next.equalsIgnoreCase("pkid")) {
                        segs.add(i + 1, "fbasedataid");
                    }
                } else if (last) {
                    lastProp = it.getPrimaryKey();
                    return alias + "." + lastProp.getAlias();
                }
                continue;
            }
            String col = alias + "." + p.getAlias();
            lastProp = p;
            if (!(p instanceof BasedataProp) || last || i == segs.size() - 2 && "id".equalsIgnoreCase(segs.get(i + 1))) {
                return col;
            }
            MainEntityType rt = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId());
            key = key + "." + p.getName();
            alias = join(key, rt.getAlias(), rt.getPrimaryKey().getAlias(), col);
            t = rt;
        }
        throw new IllegalArgumentException("unknown field " + path + " of " + type.getName());
    }

    /** "entry" or "entry.subentry" of the (sub-)entry holding a field that the main type lacks. */
    private String entryPath(String field) {
        IDataEntityProperty p = type.findProperty(field);
        String path = null;
        for (IDataEntityType t = p == null ? null : p.getParent(); t != null && t != type; t = t.getParent()) {
            path = path == null ? t.getName() : t.getName() + "." + path;
        }
        return path;
    }

    private String join(String key, String table, String column, String on) {
        String k = key.toLowerCase(Locale.ROOT);
        String a = joins.get(k);
        if (a == null) {
            a = "t" + (joins.size() + 1);
            joins.put(k, a);
            from.append(" LEFT JOIN ").append(table).append(' ').append(a)
                    .append(" ON ").append(a).append('.').append(column).append(" = ").append(on);
        }
        return a;
    }

    /** Field names in an expression become columns; strings, numbers, keywords and functions stay. */
    private String expression(String expr) {
        StringBuilder sb = new StringBuilder();
        Matcher m = TOKEN.matcher(expr);
        while (m.find()) {
            String tok = m.group();
            boolean func = expr.substring(m.end()).trim().startsWith("(");
            if (Character.isLetter(tok.charAt(0)) || tok.charAt(0) == '_') {
                sb.append(KEYWORDS.contains(tok.toLowerCase(Locale.ROOT)) || func ? tok : column(tok));
            } else {
                sb.append(tok);
            }
        }
        return sb.toString();
    }

    /** Runs a select of entity fields; the labels are the aliases or the field texts. */
    public List<Object[]> select(String fields, QFilter[] filters, String orderBy, int top) {
        labels.clear();
        bools.clear();
        List<String> cols = new ArrayList<>();
        for (String item : split(fields)) {
            String expr = item.trim();
            String label = expr;
            Matcher m = ALIAS.matcher(expr);
            if (m.matches() && !KEYWORDS.contains(m.group(2).toLowerCase(Locale.ROOT))
                    && !m.group(1).trim().matches("(?is).*\\b(case|when|then|else|and|or|not|is|in|like)")) {
                expr = m.group(1).trim();
                label = m.group(2);
            }
            if (PATH.matcher(expr).matches() && !KEYWORDS.contains(expr.toLowerCase(Locale.ROOT))) {
                cols.add(column(expr));
                bools.add(lastProp instanceof BooleanProp);
            } else {
                cols.add(expression(expr));
                bools.add(false);
            }
            labels.add(label);
        }
        List<Object> params = new ArrayList<>();
        String where = where(filters, params);
        StringBuilder order = new StringBuilder();
        for (String o : orderBy == null ? new ArrayList<String>() : split(orderBy)) {
            String[] p = o.trim().split("\\s+");
            int label = labels.stream().map(l -> l.toLowerCase(Locale.ROOT)).toList().indexOf(p[0].toLowerCase(Locale.ROOT));
            order.append(order.length() == 0 ? " ORDER BY " : ", ").append(label >= 0 ? "c" + label : column(p[0]));
            if (p.length > 1) {
                order.append(' ').append(p[1]);
            }
        }
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < cols.size(); i++) {
            sql.append(i > 0 ? ", " : "").append(cols.get(i)).append(" c").append(i);
        }
        sql.append(" FROM ").append(from).append(where).append(order);
        if (top >= 0) {
            sql.append(" LIMIT ").append(top);
        }
        return DB.query(null, sql.toString(), params.toArray(), this::read);
    }

    private String where(QFilter[] filters, List<Object> params) {
        StringBuilder sb = new StringBuilder();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                sb.append(sb.length() == 0 ? " WHERE (" : " AND (").append(f.toSql(this::column, params)).append(')');
            }
        }
        return sb.toString();
    }

    private List<Object[]> read(ResultSet rs) throws Exception {
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[labels.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = value(rs.getObject(i + 1), bools.get(i));
            }
            rows.add(row);
        }
        return rows;
    }

    private static Object value(Object v, boolean bool) throws Exception {
        if (bool) {
            return DataStore.isTrue(v);
        }
        if (v instanceof Clob) {
            return ((Clob) v).getSubString(1, (int) ((Clob) v).length());
        }
        if (v instanceof java.util.Date) {
            return new java.util.Date(((java.util.Date) v).getTime());
        }
        if (v instanceof java.time.temporal.Temporal) {
            return java.sql.Timestamp.valueOf(v instanceof java.time.LocalDate
                    ? ((java.time.LocalDate) v).atStartOfDay() : (java.time.LocalDateTime) v);
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        return v;
    }

    /** Java class of each column of the last select (from its values, else String). */
    public List<Class<?>> classes(List<Object[]> rows) {
        List<Class<?>> list = new ArrayList<>();
        for (int i = 0; i < labels.size(); i++) {
            Class<?> c = bools.get(i) ? Boolean.class : null;
            for (int r = 0; c == null && r < rows.size(); r++) {
                c = rows.get(r)[i] == null ? null : rows.get(r)[i].getClass();
            }
            list.add(c == null ? String.class : c);
        }
        return list;
    }

    /** Splits at commas outside parentheses and quotes. */
    static List<String> split(String s) {
        List<String> list = new ArrayList<>();
        int depth = 0;
        boolean quote = false;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') {
                quote = !quote;
            } else if (!quote && c == '(') {
                depth++;
            } else if (!quote && c == ')') {
                depth--;
            } else if (!quote && depth == 0 && c == ',') {
                list.add(s.substring(start, i));
                start = i + 1;
            }
        }
        list.add(s.substring(start));
        list.removeIf(x -> x.trim().isEmpty());
        return list;
    }
}
