/*
 * Shared per-task state for value handles: the source entity type that field names are resolved
 * against, the function library, batch functions with their values, and a recompile cache.
 */
package kd.fi.frm.common.builder;

import java.util.Map;
import java.util.Set;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.function.FunctionManage;
import kd.fi.ai.function.Function;

public interface ISingleTaskContext {

    MainEntityType getSrcEntityType();
    void setSrcEntityType(MainEntityType srcEntityType);
    FunctionManage getFuncLib();

    Map<Function, Object> getBatchFunValues();
    void addBatchFunVars(Set<Function> params);

    Map<String, Boolean> getReCompileCache();

}
