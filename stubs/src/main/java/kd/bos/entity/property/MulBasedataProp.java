// Stand-in for the host platform: a multi-basedata field: rows (pkid, fbasedataid) in its own table (the alias).
package kd.bos.entity.property;

public class MulBasedataProp extends EntryProp {
    private static final long serialVersionUID = 1L;

    private String baseEntityId;
    private String orgProp;
    private String displayProp;

    public String getBaseEntityId() { return baseEntityId; }
    public void setBaseEntityId(String baseEntityId) { this.baseEntityId = baseEntityId; }
    public void setOrgProp(String orgProp) { this.orgProp = orgProp; }
    public String getDisplayProp() { return displayProp; }
}
