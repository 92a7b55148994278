// Stand-in for the host platform: collects the names of the non-built-in functions a formula calls.
package kd.bos.entity.function;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.FunCall;

public class UDFunctionVisitor {
    private final Set<String> funcNames = new LinkedHashSet<>();

    public void visit(FunCall call) {
        if (!FormulaEngine.isBuiltIn(call.getName())) {
            funcNames.add(call.getName());
        }
    }

    public Collection<String> getFuncNames() {
        return funcNames;
    }
}
