// Stand-in for the host platform: a flexible (dimension) reference field.
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
    private static final long serialVersionUID = 1L;
}
