// Stand-in for the host platform: a reference whose entity is named by another field (typeProp).
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {
    private static final long serialVersionUID = 1L;

    private String typePropName;

    public String getTypePropName() {
        return typePropName;
    }

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }
}
