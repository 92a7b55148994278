// Stand-in for the host platform: root of a parsed formula tree; toString prints the formula back.
package kd.bos.formula.excel;

import kd.bos.entity.function.UDFunctionVisitor;

public abstract class Expr {

    /** Walks the tree, handing every function call to the visitor. */
    public void accept(UDFunctionVisitor visitor) {
    }
}
