// Stand-in for the host platform: a variable name, possibly dotted (entry.amount).
package kd.bos.formula.excel;

public class CompoundId extends Expr {
    private final String name;

    public CompoundId(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
