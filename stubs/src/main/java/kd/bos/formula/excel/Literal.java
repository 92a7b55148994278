// Stand-in for the host platform: a constant (number, text or TRUE/FALSE) with the text it was written as.
package kd.bos.formula.excel;

public class Literal extends Expr {
    private final Object value;
    private final String text;

    public Literal(Object value, String text) {
        this.value = value;
        this.text = text;
    }

    /** A text constant; it prints between single quotes, taken as it is. */
    public static Expr createString(String value) {
        return new Literal(value, "'" + value + "'");
    }

    public Object getValueObject() {
        return value;
    }

    @Override
    public String toString() {
        return text;
    }
}
