// Stand-in for the host platform: a boolean field, stored as '1'/'0'.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    private static final long serialVersionUID = 1L;
}
