// Stand-in for the host platform: a date-time field.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
    private static final long serialVersionUID = 1L;
}
