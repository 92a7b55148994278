// Stand-in for the host platform: one row of a data set; names are found ignoring case.
package kd.bos.algo;

public interface Row {
    Object get(int index);

    Object get(String field);

    String getString(int index);

    String getString(String field);

    Long getLong(String field);

    Integer getInteger(String field);

    Boolean getBoolean(String field);
}
