// Stand-in for the host platform: a date field.
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {
    private static final long serialVersionUID = 1L;
}
