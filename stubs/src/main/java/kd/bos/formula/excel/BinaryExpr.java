// Stand-in for the host platform: a binary operation such as "a + 1" or "x > 0 and y = 'A'".
package kd.bos.formula.excel;

import kd.bos.entity.function.UDFunctionVisitor;

public class BinaryExpr extends Expr {
    private final Expr left;
    private final String operator;
    private final Expr right;

    public BinaryExpr(Expr left, String operator, Expr right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Expr getLeft() {
        return left;
    }

    public String getOperator() {
        return operator;
    }

    public Expr getRight() {
        return right;
    }

    @Override
    public void accept(UDFunctionVisitor visitor) {
        left.accept(visitor);
        right.accept(visitor);
    }

    @Override
    public String toString() {
        return left + " " + operator + " " + right;
    }
}
