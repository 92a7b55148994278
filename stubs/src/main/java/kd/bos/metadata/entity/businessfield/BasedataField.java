// Stand-in for the host platform: design metadata of a base-data field (used to build grid columns).
package kd.bos.metadata.entity.businessfield;

public class BasedataField {
    private String key;
    private String baseEntityId;
    private String displayProp;
    private boolean mustInput;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getBaseEntityId() { return baseEntityId; }
    public void setBaseEntityId(String baseEntityId) { this.baseEntityId = baseEntityId; }
    public String getDisplayProp() { return displayProp; }
    public void setDisplayProp(String displayProp) { this.displayProp = displayProp; }
    public boolean isMustInput() { return mustInput; }
    public void setMustInput(boolean mustInput) { this.mustInput = mustInput; }

    /** The column type name the grid uses. */
    public String getColumnType() { return "basedata"; }
}
