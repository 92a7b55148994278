// Stand-in for the host platform: a sub-entry (entry inside an entry).
package kd.bos.entity.property;

public class SubEntryProp extends EntryProp {
    private static final long serialVersionUID = 1L;
}
