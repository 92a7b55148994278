/*
 * Keeps one task's state in fields. The map getters return the live maps, so entries written by
 * any caller are seen by every handle that shares this context.
 */
package kd.fi.frm.common.builder;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.function.FunctionTypes;
import kd.fi.ai.function.DapFunctionTypes;
import kd.fi.ai.function.Function;

public class SingleTaskContext implements ISingleTaskContext {

    /**
     * Must be set before an AutoMode is built with this context, because AutoMode looks up
     * properties on this type.
     */
    private MainEntityType srcEntityType;
    private Map<Function, Object> batchFunValues = new HashMap<>();
    private Map<String, Boolean> reCompileCache = new HashMap<>();
    private FunctionManage funcLib;

    @Override
    public MainEntityType getSrcEntityType() {
        return srcEntityType;
    }

    @Override
    public void setSrcEntityType(MainEntityType srcEntityType) {
        this.srcEntityType =srcEntityType;
    }

    @Override
    public FunctionManage getFuncLib() {
        // Built lazily from DapFunctionTypes on the first request, then reused for the life of the
        // context.
        if (funcLib == null) {
            FunctionTypes functionTypes = DapFunctionTypes.get();
            funcLib = FunctionManage.get(functionTypes);
        }
        return funcLib;
    }

    @Override
    public void addBatchFunVars(Set<Function> params) {
        for (Function function : params) {
            // Registers each function with a null placeholder value; a function already present
            // has its stored value reset to null.
            batchFunValues.put(function, null);
        }
    }

    @Override
    public Map<Function, Object> getBatchFunValues() {
        return batchFunValues;
    }

    @Override
    public Map<String, Boolean> getReCompileCache() {
        return this.reCompileCache;
    }

}
