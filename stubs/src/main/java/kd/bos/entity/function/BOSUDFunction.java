// Stand-in for the host platform: a user function the formula engine can call by name.
package kd.bos.entity.function;

import kd.bos.entity.botp.runtime.CRExpressionContext;

public abstract class BOSUDFunction {

    public abstract String getName();

    /** True for functions whose results are fetched for many rows at once and read back per row. */
    public boolean isBatch() {
        return false;
    }

    /** The function bound to a row context; a function that reads no context returns itself. */
    public BOSUDFunction getInstance(CRExpressionContext context) {
        return this;
    }

    public abstract Object call(Object[] args);
}
