// Stand-in for the host platform: design metadata of a multi-select base-data field.
package kd.bos.metadata.entity.businessfield;

public class MulBasedataField extends BasedataField {
    @Override
    public String getColumnType() { return "mulbasedata"; }
}
