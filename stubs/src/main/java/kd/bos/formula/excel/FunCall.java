// Stand-in for the host platform: a function call; getParams returns the live parameter array.
package kd.bos.formula.excel;

import kd.bos.entity.function.UDFunctionVisitor;

public class FunCall extends Expr {
    private final String name;
    private final Expr[] params;

    public FunCall(String name, Expr[] params) {
        this.name = name;
        this.params = params;
    }

    public String getName() {
        return name;
    }

    public Expr[] getParams() {
        return params;
    }

    @Override
    public void accept(UDFunctionVisitor visitor) {
        visitor.visit(this);
        for (Expr p : params) {
            p.accept(visitor);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < params.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(params[i]);
        }
        return sb.append(')').toString();
    }
}
