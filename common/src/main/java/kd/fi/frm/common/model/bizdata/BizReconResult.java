/*
 * Collects the state of one organization's business-data reconciliation run in maps keyed by
 * business application id. These hold plan and rule ids, amount types, balance bases, per-app
 * result models, result codes, error messages and a status string per app. The status codes
 * written here are "1", "0" and "3", with "3" set for a non-passing code or a recorded error.
 * getStatus lets statuses derived from the bizResult models override stored ones, while getCode
 * prefers a stored code and derives one only when none was added.
 */
package kd.fi.frm.common.model.bizdata;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.frm.common.constant.ReconciliationFormConstant;
import kd.fi.frm.common.enums.ReconcilationResultEnum;

public class BizReconResult implements Serializable, ReconciliationFormConstant {

    private static final long serialVersionUID = -1035421799969626738L;

    // 组织ID
    private Long orgId;

    // 组织名称
    private String orgName;

    // 处理百分比
    private Integer precent = 0;// 0-100

    // 状态
    private Map<String, String> status = new HashMap<>();

    // 错误信息
    private Map<String, String[]> error = new HashMap<>();

    // 明细的结果
    private Map<String, ReconcilationResultEnum> code = new HashMap<>();

    // 对账方案ID Key = 业务应用ID
    private Map<String, Long> planMap = new HashMap<>();

    // 对账规则ID Key = 业务应用ID
    private Map<String, Long> ruleMap = new HashMap<>();

    // 对账金额类型
    private Map<String, Integer> reconAmountTypeMap = new HashMap<>();

    // 平衡基准
    private Map<String, Integer> balanceBasisMap = new HashMap<>();

    // 业务数据结果 Key= 业务应用ID
    private Map<String, Map<Long, List<BizResultModel>>> bizResult = new HashMap<>();

    // 业务组织
    private Set<Long> bizOrgIds;

    /**
     * Finished means exactly 100 percent; a null percentage set through setPrecent makes this
     * throw NullPointerException.
     */
    public boolean isFinished() {
        return 100 == precent.intValue();
    }

    public Map<String, Long> getPlanMap() {
        return planMap;
    }

    public void addPlan(String appId, Long planId) {
        planMap.put(appId, planId);

    }

    public Map<String, Long> getRuleMap() {
        return ruleMap;
    }

    public void addRuleId(String appId, Long ruleId) {
        ruleMap.put(appId, ruleId);

    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public Integer getPrecent() {
        return precent;
    }

    public void setPrecent(Integer precent) {
        this.precent = precent;
    }

    /**
     * With no business results, the live status map itself is returned, so a caller's changes
     * reach this object. Otherwise a new map is built where derived statuses replace stored ones
     * for the same app id, e.g. stored {A=1} with a model of status "0" under A reads as {A=0}.
     */
    public Map<String, String> getStatus() {
        Map<String, String> merged = new HashMap<>();
        Map<String, String> executeResult = getExecuteResult();
        if (executeResult == null) {
            return status;
        }
        merged.putAll(status);
        merged.putAll(executeResult);
        return merged;
    }

    public void setStatus(String appId, String status) {
        this.status.put(appId, status);
    }

    /**
     * Derives one status per app that has results: "3" when an error was recorded for it, "0" when
     * any result model has status "0", else "1". Returns null rather than an empty map when there
     * are no results, which getStatus uses to skip merging.
     */
    private Map<String, String> getExecuteResult() {
        if (bizResult.size() == 0) {
            return null;
        }
        Map<String, String> executeResult = new HashMap<>(bizResult.size());
        for (Map.Entry<String, Map<Long, List<BizResultModel>>> each : bizResult.entrySet()) {
            String appStatus = "1";
            if (getError(each.getKey()) == null) {
                for (Map.Entry<Long, List<BizResultModel>> result : each.getValue().entrySet()) {
                    List<BizResultModel> list = result.getValue();
                    for (BizResultModel model : list) {
                        if ("0".equals(model.getStatus())) {
                            appStatus = "0";
                            break;
                        }
                    }
                }
            } else {
                appStatus = "3";
            }
            executeResult.put(each.getKey(), appStatus);
        }

        return executeResult;
    }

    // 获取业务结果
    public Map<String, Map<Long, List<BizResultModel>>> getBizResult() {
        return bizResult;
    }

    // 设置业务结果
    public void setBizResult(String appId, Map<Long, List<BizResultModel>> bizResult) {
        this.bizResult.put(appId, bizResult);
    }

    public Map<String, ReconcilationResultEnum> getCode() {
        return code;
    }

    /**
     * A stored code is returned as is. Without one, the first model code that is not Pass in map
     * iteration order is returned (a null model code also counts); the result is Pass when all
     * models pass or the lists are empty, and null when the app has no results.
     */
    public ReconcilationResultEnum getCode(String appId) {
        ReconcilationResultEnum storedCode = this.code.get(appId);
        if (storedCode == null) {
            Map<Long, List<BizResultModel>> result = getBizResult().get(appId);
            if (result == null) {
                return null;
            }
            for (List<BizResultModel> models : result.values()) {
                for (BizResultModel model : models) {
                    if (ReconcilationResultEnum.Pass != model.getCode()) {
                        return model.getCode();
                    }
                }
            }
            return ReconcilationResultEnum.Pass;
        }
        return storedCode;

    }

    /**
     * After both puts, the stored status is "1" for Pass and "3" for any other code, including
     * null.
     */
    public synchronized void addCode(String appId, ReconcilationResultEnum code) {
        this.code.put(appId, code);

        boolean success = ReconcilationResultEnum.Pass == code;
        status.put(appId, success ? "1" : "0");
        if (ReconcilationResultEnum.Pass != code) {
            status.put(appId, "3");
        }
    }

    public void setCode(Map<String, ReconcilationResultEnum> code) {
        this.code = code;
    }

	public Map<String, String[]> getError() {
		return error;
	}

	public String[] getError(String appId) {
		return error.get(appId);
	}

	/**
	 * Uses the message as both the short text and the stack.
	 */
	public void addError(String appId, String message) {
		addError(appId, message, message);
	}
	
	/**
	 * A null message falls back to the stack text, and only the message is shortened: a
	 * 150-character message keeps its first 99 characters, while one of up to 100 is kept whole.
	 * The pair is stored as {message, stack} and the app's status becomes "3".
	 */
	public void addError(String appId, String message, String stack) {
		if (message == null) {
			message = stack;
		}
        if (message != null && message.length() > 100) {
            message = message.substring(0, 99);
        }
		this.error.put(appId, new String[] { message, stack });
		this.status.put(appId, "3");// 执行出错
	}

    public Map<String, Integer> getReconAmountTypeMap() {
        return reconAmountTypeMap;
    }

    public void addReconAmountTypeMap(String appId, Integer reconAmountType) {
        this.reconAmountTypeMap.put(appId, reconAmountType);
    }

    public Map<String, Integer> getBalanceBasisMap() {
        return balanceBasisMap;
    }

    public void addBalanceBasisMap(String appId, Integer balanceBasis) {
        this.balanceBasisMap.put(appId, balanceBasis);
    }

    public Set<Long> getBizOrgIds() {
        return bizOrgIds;
    }

    public void setBizOrgIds(Set<Long> bizOrgIds) {
        this.bizOrgIds = bizOrgIds;
    }
}
