// Stand-in for the host platform: a prefix operation, "-x", "+x" or "not x".
package kd.bos.formula.excel;

import kd.bos.entity.function.UDFunctionVisitor;

public class UnaryExpr extends Expr {
    private final String operator;
    private final Expr operand;

    public UnaryExpr(String operator, Expr operand) {
        this.operator = operator;
        this.operand = operand;
    }

    public String getOperator() {
        return operator;
    }

    public Expr getOperand() {
        return operand;
    }

    @Override
    public void accept(UDFunctionVisitor visitor) {
        operand.accept(visitor);
    }

    @Override
    public String toString() {
        return Character.isLetter(operator.charAt(0)) ? operator + " " + operand : operator + operand;
    }
}
