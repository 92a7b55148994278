/*
 * Base flow shared by reconciliation tasks. execute sets the logger, reads the first org and app,
 * and resolves the period. It then calls prepare, which loads the plan, the data rule and the
 * business orgs into fields. If prepare returns a result code, writeResult(null) records the stop;
 * otherwise the subclass's doExecute runs. Runtime failures are written to the task status cache
 * and rethrown. Helpers handle stop checks, progress percentages, data-rule parameters and
 * dimension text.
 */
package kd.fi.frm.mservice.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.FrmAnalyzeLogger;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;
import kd.fi.frm.common.util.AbstarctReconciliationView;
import kd.fi.frm.common.util.CheckSttopUtil;
import kd.fi.frm.common.util.RecAccountBookResult;
import kd.fi.frm.common.util.RecAccountBookUtil;
import kd.fi.frm.common.util.ReconciliationParmUtil;
import kd.fi.frm.common.util.ReconciliationUtil;
import kd.fi.frm.common.util.ThrowableHelper;
import kd.fi.frm.mservice.IReconciliationService;

/**
 * 对账服务公共流程：方案、取数规则、业务组织，任务进度与终止，异常写入任务缓存
 */
public abstract class AbstractReconciliationService implements IReconciliationService {
    protected static final Log logger = LogFactory.getLog(AbstractReconciliationService.class);
    protected final ReconciliationParamModel paramModel;
    protected final TaskInfo taskInfo;
    /**
     * Filled in by execute and prepare. They are null before execute runs, so subclasses may use
     * them only from doExecute or writeResult.
     */
    protected Long orgId;
    protected String appId;
    protected Long bookTypeId;
    protected Long periodId;
    protected BizReconPlanModel planModel;
    protected DynamicObject dataRule;
    protected Set<Long> bizOrgIds = new HashSet<>();

    protected AbstractReconciliationService(ReconciliationParamModel paramModel) {
        this.paramModel = paramModel;
        this.taskInfo = paramModel.getTaskInfo();
    }

    @Override
    public void execute() {
        // 经 JSON 传递后分析日志对象会丢失，重新切换
        if (paramModel.isAnalyzeMode() && !(paramModel.getFrmLogger() instanceof FrmAnalyzeLogger)) {
            paramModel.setAnalyzeMode();
        }
        ReconciliationUtil.initFrmLoggerCache(paramModel.getFrmLogger());
        try {
            // Only the first org id and the first app id are used. An empty collection throws here
            // and is reported through the catch block.
            orgId = paramModel.getOrgIds().iterator().next();
            appId = paramModel.getAppIds().iterator().next();
            bookTypeId = paramModel.getBookTypeId();
            // The period must be resolved before prepare, because the plan lookup uses periodId.
            periodId = resolvePeriodId();
            ReconcilationResultEnum code = prepare();
            if (code != null) {
                taskInfo.setCode(code);
                taskInfo.addError(code.getName());
                // No reconciliation is run. The subclass writes an empty result, and the code is
                // already set on the task.
                writeResult(null);
            } else {
                doExecute();
            }
        } catch (RuntimeException e) {
            // The task is marked as an error at 100 percent in the status cache before the
            // exception is rethrown.
            taskInfo.setCode(ReconcilationResultEnum.error);
            taskInfo.addError(e.getMessage() == null ? e.toString() : e.getMessage(), ThrowableHelper.toString(e));
            AppCacheHelper.updateTaskStatus(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()), ReconcilationResultEnum.error,
                    null, TaskStatusEnum.ERROR, 100, taskInfo.getError());
            throw e;
        } finally {
            // Runs on success and on failure, so the analysis log is saved under frmLogger plus
            // the task id in either case.
            if (paramModel.isAnalyzeMode()) {
                AppCache.get("frm").put("frmLogger" + taskInfo.getId(), paramModel.getFrmLogger().getLogText());
            }
        }
    }

    protected Long resolvePeriodId() {
        return paramModel.getPeriodId();
    }

    /** 方案明细id，null 表示全部明细 */
    protected Long planDetailId() {
        // Zero or a negative id means the whole plan.
        return paramModel.getPlanDetailId() > 0L ? paramModel.getPlanDetailId() : null;
    }

    /** 取方案、取数规则与业务组织，缺失时返回任务结果 */
    protected ReconcilationResultEnum prepare() {
        planModel = ReconciliationUtil.getPlanModel(bookTypeId, orgId, appId, periodId, planDetailId());
        if (planModel == null) {
            return ReconcilationResultEnum.noExecPlan;
        }
        Long ruleId = planModel.getRuleId();
        // When the plan has no rule of its own, the rule is looked up by plan, app and org.
        if (ruleId == null) {
            ruleId = ReconciliationUtil.getRuleId(planModel.getId(), appId, orgId);
        }
        dataRule = ReconciliationUtil.getDataRule(ruleId, planModel.getReconAmountType());
        if (dataRule == null) {
            return ReconcilationResultEnum.noExecRule;
        }
        // The plan and rule are recorded on the task only after both have been found.
        TaskDao.updateTaskReconPlan(taskInfo.getId(), planModel.getId(), ruleId);
        taskInfo.setPlanId(planModel.getId());
        taskInfo.setDataRuleId(ruleId);
        taskInfo.setReconAmountType(planModel.getReconAmountType() == null ? null : planModel.getReconAmountType().getValue());
        taskInfo.setBalanceBasis(planModel.getBalanceBasis() == null ? null : planModel.getBalanceBasis().getValue());
        paramModel.log(String.format("plan %s, rule %s, period %s", planModel.getId(), ruleId, periodId));
        RecAccountBookResult book = RecAccountBookUtil.getAccountBookResultFromFRM(dataRule.getString("bizapp.number"), orgId, bookTypeId, paramModel.isApi());
        // A non-null code from the account-book check ends preparation and becomes the task
        // result.
        if (book.getCode() != null) {
            return book.getCode();
        }
        bizOrgIds = book.getBizIds();
        taskInfo.setBizOrgIds(bizOrgIds);
        paramModel.log("bizOrgIds: " + bizOrgIds);
        return null;
    }

    protected abstract void doExecute();

    /** 写结果缓存；results 为 null 表示未对账（结果码已在任务上） */
    protected abstract void writeResult(List<?> results);

    protected boolean isStopped() {
        return CheckSttopUtil.isStoped(paramModel.getDataType(), taskInfo);
    }

    protected void progress(int done, int total) {
        // The result maps onto 5 to 95 percent for done ≤ total. For done 1 of total 4: 90*1/4 is
        // 22 with integer division, giving 27. A total of 0 is treated as 1 to avoid division by
        // zero.
        int percent = 5 + 90 * done / Math.max(total, 1);
        taskInfo.setPercent(percent);
        AppCacheHelper.updateTaskStatus(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()), null, null, null, percent, null);
    }

    /** 明细的取数参数，核算组织为本任务的组织 */
    protected List<BizDataParam> bizDataParams(BizReconPlanDetailModel detail) {
        List<BizDataParam> params = ReconciliationParmUtil.getDataRuleParam(detail, dataRule, new HashSet<>(detail.getAmountTypeList()),
                paramModel, orgId, planModel.getReconAmountType());
        // Whatever the rule parameters contain, the accounting org is overwritten with this task's
        // org.
        params.forEach(param -> param.setAcctOrgID(orgId));
        return params;
    }

    /** 维度描述，维度名称取不到时按 实体:id 显示 */
    protected String describe(Map<String, Set<String>> assist) {
        // Null or empty input gives null, not an empty string.
        if (assist == null || assist.isEmpty()) {
            return null;
        }
        // The sets are copied so the name lookup works on its own map and never touches the
        // caller's.
        Map<String, Set<String>> copy = new HashMap<>();
        assist.forEach((k, v) -> copy.put(k, new HashSet<>(v)));
        try {
            return ReconciliationUtil.getAssistDesc(ReconciliationUtil.getBaseDataName(copy, orgId), copy);
        } catch (RuntimeException e) {
            logger.info("assist desc: " + e);
            // If the lookup fails, the raw copy's text is returned so the row still gets a
            // description.
            return copy.toString();
        }
    }

    protected String cacheRows(AbstarctReconciliationView view, List<Row> rows, String type) {
        return view.cacheRowList(rows, view.getReconBodyRowMeta(), type);
    }
}
