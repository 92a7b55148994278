// Stand-in for the host platform: a big integer field (a kind of decimal field).
package kd.bos.entity.property;

public class BigIntProp extends DecimalProp {
    private static final long serialVersionUID = 1L;
}
