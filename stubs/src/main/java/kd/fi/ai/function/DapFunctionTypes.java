// Stand-in for the host platform: the user functions offered to finance formulas (none in the stand-in).
package kd.fi.ai.function;

import kd.bos.entity.function.FunctionTypes;

public class DapFunctionTypes {
    private static final FunctionTypes TYPES = new FunctionTypes();

    public static FunctionTypes get() {
        return TYPES;
    }
}
