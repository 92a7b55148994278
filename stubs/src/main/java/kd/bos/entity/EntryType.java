// Stand-in for the host platform: the row type of an entry (or of a multi-basedata table).
package kd.bos.entity;

public class EntryType extends EntityType {
    private static final long serialVersionUID = 1L;
    private String parentColumn;

    /** The column holding the owner's id. */
    public String getParentColumn() {
        return parentColumn;
    }

    public void setParentColumn(String parentColumn) {
        this.parentColumn = parentColumn;
    }
}
