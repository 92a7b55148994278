// Stand-in for the host platform: paging state of the entries of a data entity.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DataEntityState implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<String, Integer> startRowIndex = new HashMap<>();
    private final Map<String, Integer> pageSize = new HashMap<>();
    private final Map<String, Integer> rowCount = new HashMap<>();

    public void setEntryStartRowIndex(String entry, int v) { startRowIndex.put(entry, v); }
    public void setEntryPageSize(String entry, int v) { pageSize.put(entry, v); }
    public void setEntryRowCount(String entry, int v) { rowCount.put(entry, v); }
    public int getEntryStartRowIndex(String entry) { return startRowIndex.getOrDefault(entry, 0); }
    public int getEntryRowCount(String entry) { return rowCount.getOrDefault(entry, -1); }
}
