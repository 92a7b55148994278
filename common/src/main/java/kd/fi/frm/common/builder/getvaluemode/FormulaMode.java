/*
 * Evaluates one spreadsheet-style formula against a source row. The constructor parses the text
 * once, records the user-defined function names it calls and sorts each extracted variable into a
 * source-field, nested-formula or unknown variable. For each row, matchBatchFunction and GetValue
 * both load the row and field map into the shared expression context and read every variable's
 * value from it. matchBatchFunction registers a key for each batch function call with the task
 * context. GetValue then reads the values stored under those keys, either returning one directly
 * or splicing them into the formula text and parsing it again before evaluation.
 */
package kd.fi.frm.common.builder.getvaluemode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.CRExpressionContext;
import kd.bos.entity.formula.OutValue;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.function.UDFunctionVisitor;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.BinaryExpr;
import kd.bos.formula.excel.CompoundId;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FunCall;
import kd.bos.formula.excel.Literal;
import kd.bos.formula.excel.Paren;
import kd.fi.ai.function.Function;
import kd.fi.frm.common.builder.ISingleTaskContext;

/**
 * T is the type the caller expects; results are cast unchecked, so a mismatch only shows where the
 * caller uses the value.
 */
public class FormulaMode<T> implements IGetValueMode<T> {
    private static final String GET_SUB_ENTRY_VERTICAL_ASS_DATA = "GetSubEntryVerticalAssData";
    /**
     * Compared with the printed text of the fourth parameter of a GetAccEventVoucher call, so it
     * matches that parameter as printed, quotes included.
     */
    private static final String ENTRIES_ACCOUNT = "'\"entries.account\"'";
    private static final String GET_ACC_EVENT_VOUCHER = "GetAccEventVoucher";
    protected String formula;
    protected ISingleTaskContext taskContext;

    /**
     * One entry per variable name extracted at compile time; CompileFormula adds to this list and
     * does not clear it.
     */
    protected List<IVariableMode> vars = new ArrayList<>();
    protected FunctionManage funcLib;

    /**
     * Shared by every call on this instance: each matchBatchFunction or GetValue call overwrites
     * its active row and field map before reading variables, and UDF instances are built from it.
     */
    protected CRExpressionContext expContext;

    /**
     * UDF names found by the visitor in the parsed tree; only names that funcLib knows get
     * instances at evaluation.
     */
    protected Set<String> funcs = new HashSet<>();
    /**
     * Parsed tree of formula, reused for every row; toFormula edits its parameter arrays only for
     * the time it takes to print them.
     */
    protected Expr expr;

    public FormulaMode(ISingleTaskContext taskContext, String formula) {
        this.taskContext = taskContext;
        this.funcLib = taskContext.getFuncLib();
        preSetFormula(formula);
        // Created after compilation with no row or field map; those are set only when a per-row
        // method runs.
        expContext = new CRExpressionContext(null, null, null);
    }

    public void setFormula(String formula) {
        CompileFormula(formula);
    }

    public String getFormula() {
        return formula;
    }

    /**
     * First pass for a row: collects the key of every batch function call in the tree, built from
     * this row's variable values, and hands the set to the task context so the values can be
     * filled before GetValue runs for the same row.
     */
    public void matchBatchFunction(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        expContext.setActiveRow(sourceRow);//列对应值
        expContext.setFldProperties(fldProperties);//列别名
        Map<String, Object> varValues = getVarValues(expContext);
        taskContext.addBatchFunVars(getFunctions(expr, varValues));
    }

    @Override
    public List<IVariableMode> getVars() {
        return vars;
    }

    public Set<String> getFuncs() {
        return funcs;
    }

    /**
     * Tries three routes in order. A top-level GetAccEventVoucher call on ENTRIES_ACCOUNT is read
     * from the batch cache without checking the thread flag. Any top-level batch function is read
     * from the cache when batchFunctionAvailable is in ThreadCache. Otherwise the tree is
     * evaluated, or re-parsed row text is evaluated when the formula holds a nested batch call. A
     * null from the cache is returned as is.
     */
    public T GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        expContext.setActiveRow(sourceRow);//列对应值
        expContext.setFldProperties(fldProperties);//列别名
        T value = null;
        Map<String, Object> varValues = getVarValues(expContext);
        //按需处理（须确保批处理成功执行）
        try {
            //1.判断批处理存储GetAccEventVoucher方法
            if (expr instanceof FunCall) {// GetAccEventVoucher 等批处理函数从缓存中获取值赋值
                FunCall fc = (FunCall) expr;
                //判断读取凭证录入款项分配情况（一般不支持批量处理方法)
                if (fc.getName().equals(GET_ACC_EVENT_VOUCHER) &&
                        ENTRIES_ACCOUNT.equals(fc.getParams()[3].toString())) {
                    return (T) taskContext.getBatchFunValues().get(toFunction(fc, varValues));
                }
                //2.判断批处理存储中特殊云表达式
                if (ThreadCache.exists("batchFunctionAvailable") && Function.isBatchFunction(fc.getName())) {
                    return (T) taskContext.getBatchFunValues().get(toFunction(fc, varValues));
                }
            }
            // 按需编译,拆解取值
            Expr execExpr = expr;
            // needReCompile runs once per formula text, and the answer is shared through the task
            // context, so each distinct formula walks its tree only on its first row.
            boolean reCompile = taskContext.getReCompileCache().computeIfAbsent(this.formula, k -> needReCompile(expr));
            if (reCompile) {
                //批量获取值后执行（若存在跨行跨表引用情况特殊）
                if (ThreadCache.exists("batchFunctionAvailable")) {
                    // Example: for a batch function call plus 1, with this row's cached value 5,
                    // the text becomes "5 + 1", which is parsed and evaluated without the batch
                    // call.
                    String rowFormula = toFormula(expr, varValues);
                    // An empty result also comes from a formula that is a single batch call whose
                    // cached value is missing, because toFormula turns null into an empty string.
                    if (Objects.isNull(rowFormula) || "".equals(rowFormula)) {
                        //部分批处理函数执行返回值为空，则结束执行
                        return null;
                    }
                    rowFormula = rowFormula.replaceAll("''", "'");
                    //批量获取值后重新执行（存在跨行跨表引用情况时，需要每行重新执行)重新解析表达式
                    execExpr = FormulaEngine.parseFormula(rowFormula);
                }
            }
            // null when the formula calls no UDFs.
            BOSUDFunction[] funcInstances = createUDFunctions(expContext);
            value = (T) FormulaEngine.execExcelFormula(execExpr, varValues, funcInstances);
        } catch (Throwable exp) {

            // Any failure during parsing or evaluation is thrown with the formula and the cause,
            // so callers do not take it for a null value.
            StringBuilder sb = new StringBuilder();
            sb.append(this.formula);
            sb.append("  \r\n");
            sb.append(ResManager.loadKDString("表达式取值出错：", "FormulaMode_0", "fi-ai-mservice", new Object[0]));
            sb.append(exp.getMessage());
            throw new KDBizException(sb.toString());
        }
        return value;
    }

    /**
     * 构建函数参数实例
     */
    private BOSUDFunction[] createUDFunctions(CRExpressionContext expContext) {
        // Names missing from funcLib are skipped, so the array can be shorter than funcs.
        if (getFuncs().isEmpty()) {
            return null;
        }
        List<BOSUDFunction> instances = new ArrayList<>(getFuncs().size());
        for (String funcName : getFuncs()) {
            if (funcLib.getFuncMap().containsKey(funcName)) {
                BOSUDFunction instance = funcLib.getFuncMap().get(funcName).getInstance(expContext);
                instances.add(instance);
            }
        }
        return instances.toArray(new BOSUDFunction[]{});
    }

    /**
     * 获取数据源xlb公式中指定字段值
     */
    protected Map<String, Object> getVarValues(CRExpressionContext expContext) {
        // Every variable gets a key, mapped to null when the context cannot supply its value;
        // variables with the same text share one key.
        Map<String, Object> varValues = new HashMap<>(getVars().size());
        for (IVariableMode var : getVars()) {
            OutValue<Object> value = new OutValue<>();
            if (!expContext.tryGetValue(var.getVar(), value)) {
                varValues.put(var.getVar(), null);
                continue;
            }
            varValues.put(var.getVar(), value.get());
        }
        return varValues;
    }

    /**
     * Parses the text, records UDF names, then classifies each extracted variable against the
     * source entity type; calling it again on the same instance adds to vars and funcs.
     */
    protected void CompileFormula(String formula) {
        this.formula = formula;
        String[] varStrings = new String[]{};
        try {
            // Variables are extracted before parsing. A formula that fails to parse is thrown with
            // the parse error.
            varStrings = FormulaEngine.extractVariables(this.formula);
            expr = FormulaEngine.parseFormula(this.formula);
            UDFunctionVisitor visitor = new UDFunctionVisitor();
            expr.accept(visitor);
            //记录表达式使用的所有UDF函数名称
            this.funcs.addAll(visitor.getFuncNames());
        } catch (Throwable exp) {
            StringBuilder sb = new StringBuilder();
            sb.append(this.formula);
            sb.append("  \r\n");
            sb.append(ResManager.loadKDString("表达式解析出错：", "FormulaMode_1", "fi-ai-mservice", new Object[0]));
            sb.append(exp.getMessage());
            throw new KDBizException(sb.toString());
        }
        //1、解析的xlb公式中字段对象
        MainEntityType mainEntityType = taskContext.getSrcEntityType();
        for (String varString : varStrings) {
            //识别是否包含分录字段名称，并且判断属于上游分录还是本层分录
            String[] keyItems = StringUtils.split(varString, ".");
            // Example: "entryentity.amount" splits into two segments, and buildVarMode looks up
            // only the first.
            IVariableMode var = buildVarMode(mainEntityType, varString, keyItems);
            this.vars.add(var);
        }
    }

    /**
     * Chooses the variable kind from the first dotted segment. A property of the source entity
     * gives SourceBillFieldMode. Otherwise, text containing "(" is compiled as a nested formula
     * with the same task context. Anything else becomes an unknown variable, which yields null.
     */
    protected IVariableMode buildVarMode(MainEntityType mainEntityType, String varString, String[] keyItems) {
        IDataEntityProperty property = mainEntityType.findProperty(keyItems[0].trim());
        // Falls back to an exact, untrimmed key in the direct property map when findProperty finds
        // nothing.
        if (property == null && mainEntityType.getProperties().containsKey(keyItems[0])) {
            property = mainEntityType.getProperties().get(keyItems[0]);
        }
        IVariableMode var;
        if (property != null) {
            var = new SourceBillFieldMode(varString, keyItems, property);
        } else {
            int funStartIndex = varString.indexOf("(");
            if (funStartIndex >= 0) {
                var = new FormulaVariableMode<T>(this.taskContext, varString);
            } else {
                var = new UnknownVariableMode(varString, keyItems);
            }
        }
        return var;
    }

    private void preSetFormula(String formula) {
        setFormula(formula);
    }

    /**
     * Rebuilds the formula text with batch function results inlined from the cache, using this
     * row's keys. A top-level batch call becomes its value, with strings quoted. A non-batch call
     * gets only its direct batch-call parameters replaced by string literals. Binary and
     * parenthesised parts are rebuilt recursively, and anything else prints as parsed.
     */
    private String toFormula(Expr expr, Map<String, Object> varValues) {
        if (expr instanceof FunCall) {
            FunCall fc = (FunCall) expr;
            if (Function.isBatchFunction(fc.getName())) {//获取本行缓存数据
                Function fun = toFunction(fc, varValues);
                Object val = taskContext.getBatchFunValues().get(fun);
                if (val instanceof String) {
                    val = "'" + val + "'";
                }
                return val == null ? "" : val.toString();
            }
            Expr[] params = fc.getParams();
            //预处理数据
            Expr[] paramsBak = new Expr[fc.getParams().length];
            // Replacements are written into the array from getParams so that fc.toString prints
            // them; this backup is written back after printing so later rows see the original
            // parameters.
            System.arraycopy(params, 0, paramsBak, 0, params.length);
            for (int i = 0; i < params.length; i++) {
                Expr p = params[i];
                if (p instanceof FunCall) {
                    FunCall paramCall = (FunCall) p;
                    if (Function.isBatchFunction(paramCall.getName())) {
                        Function fun = toFunction(paramCall, varValues);
                        Object val = taskContext.getBatchFunValues().get(fun);
                        if (val instanceof String) {
                            val = "'" + val + "'";
                        }
                        params[i] = Literal.createString(val == null ? "" : val.toString());
                    }
                }
            }
            String ret = fc.toString();
            //数据恢复
            System.arraycopy(paramsBak, 0, params, 0, params.length);
            return ret;
        }
        StringBuilder sb = new StringBuilder();
        if (expr instanceof BinaryExpr) {
            BinaryExpr bexpr = (BinaryExpr) expr;
            String leftFormula = toFormula(bexpr.getLeft(), varValues);
            String rightFormula = toFormula(bexpr.getRight(), varValues);
            sb.append(leftFormula).append(" ").append(bexpr.getOperator()).append(" ").append(rightFormula);
            return sb.toString();
        }
        if (expr instanceof Paren) {
            sb.append("(").append(toFormula(((Paren) expr).getExpr(), varValues)).append(")");
            return sb.toString();
        }
        return expr.toString();
    }

    /**
     * True when a batch function call sits at the top, on either side of a binary expression,
     * inside parentheses or in a chain of function-call parameters; other parameter kinds are not
     * searched.
     */
    private boolean needReCompile(Expr expr) {
        if (expr instanceof FunCall) {
            FunCall fc = (FunCall) expr;
            if (Function.isBatchFunction(fc.getName())) {
                return true;
            }
            Expr[] params = fc.getParams();
            for (Expr p : params) {
                if (p instanceof FunCall) {
                    if (needReCompile(p)) {
                        return true;
                    }
                }
            }
        } else if (expr instanceof BinaryExpr) {
            BinaryExpr bexpr = (BinaryExpr) expr;
            if (needReCompile(bexpr.getLeft())) {
                return true;
            }
            if (needReCompile(bexpr.getRight())) {
                return true;
            }

        } else if (expr instanceof Paren) {
            if (needReCompile(((Paren) expr).getExpr())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the same shapes as needReCompile and gathers a key for each batch call found; batch
     * calls nested in a batch call's parameters are collected as well.
     */
    protected Set<Function> getFunctions(Expr expr, Map<String, Object> varValues) {
        Set<Function> funSet = new HashSet<>();
        if (expr instanceof FunCall) {
            FunCall fc = (FunCall) expr;
            if (Function.isBatchFunction(fc.getName())) {
                funSet.add(toFunction(fc, varValues));
            }
            Expr[] params = fc.getParams();
            for (Expr p : params) {
                if (p instanceof FunCall) {
                    funSet.addAll(getFunctions(p, varValues));
                }
            }
        } else if (expr instanceof BinaryExpr) {
            BinaryExpr bexpr = (BinaryExpr) expr;
            funSet.addAll(getFunctions(bexpr.getLeft(), varValues));
            funSet.addAll(getFunctions(bexpr.getRight(), varValues));
        } else if (expr instanceof Paren) {
            funSet.addAll(getFunctions(((Paren) expr).getExpr(), varValues));
        }
        return funSet;
    }

    // 由函数名和参数值（变量取本行值，常量取字面值）构建函数键
    protected Function toFunction(FunCall funCall, Map<String, Object> varValues) {
        // Only CompoundId and Literal parameters add values; nested calls and other expressions
        // are left out. Example: a call with a variable holding 100 and the literal 'x' gives its
        // name plus [100, "x"].
        Expr[] params = funCall.getParams();
        List<Object> paramValues = new ArrayList<>(params.length);
        Function fun = new Function(funCall.getName(), paramValues);
        for (int i = 0; i < params.length; i++) {
            Expr param = params[i];
            if (param instanceof CompoundId) {
                String propName = param.toString();
                if (propName != null) {
                    // A variable missing from varValues adds null, so later values keep their
                    // positions.
                    paramValues.add(varValues.get(propName));
                }
            } else if (param instanceof Literal) {
                paramValues.add(((Literal) param).getValueObject());
            }
        }
        return fun;
    }
}
