// Stand-in for the host platform: a function call key (name + argument values) for batch results.
package kd.fi.ai.function;

import java.util.List;
import java.util.Objects;

import kd.bos.entity.function.BOSUDFunction;

public class Function {
    private final String name;
    private final List<Object> params;

    /** Keeps params by reference: callers fill the list after construction. */
    public Function(String name, List<Object> params) {
        this.name = name;
        this.params = params;
    }

    public String getName() {
        return name;
    }

    public List<Object> getParams() {
        return params;
    }

    /** True when DapFunctionTypes offers a function of this name that runs in batch. */
    public static boolean isBatchFunction(String name) {
        for (BOSUDFunction f : DapFunctionTypes.get().getFunctions()) {
            if (f.getName().equalsIgnoreCase(name) && f.isBatch()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Function)) {
            return false;
        }
        Function f = (Function) o;
        return Objects.equals(name, f.name) && Objects.equals(params, f.params);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, params);
    }

    @Override
    public String toString() {
        return name + params;
    }
}
