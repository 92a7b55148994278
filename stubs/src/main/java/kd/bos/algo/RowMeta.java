// Stand-in for the host platform: the columns of a data set; names are found ignoring case.
package kd.bos.algo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta {
    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    RowMeta(Field[] fields) {
        this.fields = fields;
        for (int i = fields.length - 1; i >= 0; i--) {
            index.put(fields[i].getName().toLowerCase(Locale.ROOT), i);
        }
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    /** Index of the named field (ignoring case), or -1. */
    public int indexOf(String name) {
        Integer i = name == null ? null : index.get(name.toLowerCase(Locale.ROOT));
        return i == null ? -1 : i;
    }

    int fieldIndex(String name) {
        int i = indexOf(name);
        if (i < 0) {
            throw new AlgoException("Field not found: " + name + " in " + this);
        }
        return i;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("RowMeta[");
        for (int i = 0; i < fields.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(fields[i].getName()).append(':').append(fields[i].getDataType());
        }
        return sb.append(']').toString();
    }
}
