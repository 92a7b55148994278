/*
 * Holds the state of one reconciliation task: its identity, status, result code, organisation,
 * progress counters, batch, last error and the reconciliation parameters. It is a mutable bean of
 * getters and setters. The few methods with logic map a status string to an enum, keep a truncated
 * error pair and keep bookTypeId non-null. Being Serializable lets it be stored as a Base64 string
 * in the task cache, where CheckSttopUtil reads it back by batch number and id.
 */
package kd.fi.frm.common.task;

import java.io.Serializable;
import java.util.Set;

import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;

public class TaskInfo implements Serializable {
    /**
     * Fixed UID for Java serialization; changing it stops instances serialized under the old value
     * from deserializing.
     */
    private static final long serialVersionUID = 6462407199804641836L;
    private Long id;// 任务id
    private TaskStatusEnum taskStatus;// 任务状态
    private ReconcilationResultEnum code;// 任务结果枚举
    private Long orgId;// 组织
    private String status;// 对账结果状态
    private String orgName;// 组织名称
    private String appId;// 应用标识
    /**
     * Starts false on every new instance and changes only through setConsumed.
     */
    private boolean consumed=false;//是否已被消费
    /**
     * When filled by addError it is a two-element array of message then stack; setError accepts
     * any array.
     */
    private String[] error;//用于存储任务中的异常信息
    private Integer percent;// 进度百分比
    private Integer totalStep;// 总步骤
    private Integer exedStep;// 已执行完步骤
    private String batchNo;// 批次标识
    private DataTypeEnum dataType;
    private Set<Long> bizOrgIds;// 业务对账明细里所用的业务组织
    /**
     * Defaults to 0 rather than null; the getter and setter below keep it from staying null.
     */
    private Long bookTypeId = 0L;//核算账簿类型
    private Long periodId; //期间ID
    private Long planId;//匹配方案ID
    private Long dataRuleId;//对方对账字段ID
    private Integer reconAmountType;//对账依据 会计侧取数类型
    private Integer balanceBasis;//差异平衡依据

    public TaskStatusEnum getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(TaskStatusEnum taskStatus) {
        this.taskStatus = taskStatus;
    }

    public Integer getTotalStep() {
        return totalStep;
    }

    public void setTotalStep(Integer totalStep) {
        this.totalStep = totalStep;
    }

    public Integer getExedStep() {
        return exedStep;
    }

    public void setExedStep(Integer exedStep) {
        this.exedStep = exedStep;
    }

    public Long getOrgId(){
        return orgId;
    }

    public void setOrgId(Long orgId){
        this.orgId=orgId;
    }

    public String getAppId(){
        return appId;
    }

    public void setAppId(String appId){
        this.appId=appId;
    }

    public boolean isConsumed() {
        return consumed;
    }

    public void setConsumed(boolean consumed) {
        this.consumed = consumed;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * 初始化任务状态枚举
     */
    public void setTaskStatusByValue(String taskStatusValue) {
        // Compares the string with each enum's value in turn. The checks are independent ifs, so
        // with distinct values at most one matches, and a null or unknown string leaves taskStatus
        // unchanged.
        if (TaskStatusEnum.NOT_START.getValue().equals(taskStatusValue)) {
            this.taskStatus = TaskStatusEnum.NOT_START;
        } if (TaskStatusEnum.DOING.getValue().equals(taskStatusValue)) {
            this.taskStatus = TaskStatusEnum.DOING;
        } if (TaskStatusEnum.STOPPED.getValue().equals(taskStatusValue)) {
            this.taskStatus = TaskStatusEnum.STOPPED;
        } if (TaskStatusEnum.FINISHED.getValue().equals(taskStatusValue)) {
            this.taskStatus = TaskStatusEnum.FINISHED;
        } if (TaskStatusEnum.ERROR.getValue().equals(taskStatusValue)) {
            this.taskStatus = TaskStatusEnum.ERROR;
        }
    }

    public ReconcilationResultEnum getCode() {
        return code;
    }

    public void setCode(ReconcilationResultEnum code) {
        this.code = code;
    }

    public void setError(String[] error){
        this.error=error;
    }

    public String[] getError(){
        return error;
    }

    public void addError(String message){
        // Stores the message as both elements, so the second element keeps the untruncated text
        // even when the first is shortened.
        addError(message, message);
    }

    public void addError(String message, String stack){
        // Only the first element is shortened: a message over 100 characters is cut to its first
        // 99 (150 characters give 99), one of exactly 100 is kept, and the stack is stored in
        // full.
        if(message!=null&&message.length()>100){
            message=message.substring(0,99);
        }
        // Replaces any earlier error instead of appending, so only the latest error is kept.
        this.error=new String[]{message,stack};
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public Integer getPercent() {
        return percent;
    }

    public void setPercent(Integer percent) {
        this.percent = percent;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Set<Long> getBizOrgIds() {
        return bizOrgIds;
    }

    public void setBizOrgIds(Set<Long> bizOrgIds) {
        this.bizOrgIds = bizOrgIds;
    }

    public  Long getBookTypeId(){
        // Turns a null back into 0 on read, so callers can unbox the result without a null check.
        if (bookTypeId == null){
            bookTypeId = 0L;
        }

        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId){
        // A null argument is ignored and the current value, 0 by default, is kept.
        if(bookTypeId != null){
            this.bookTypeId = bookTypeId;
        }
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getPlanId() {
        return planId;
    }

    public void setPlanId(Long planId) {
        this.planId = planId;
    }

    public Long getDataRuleId() {
        return dataRuleId;
    }

    public void setDataRuleId(Long dataRuleId) {
        this.dataRuleId = dataRuleId;
    }

    public Integer getReconAmountType() {
        return reconAmountType;
    }

    public void setReconAmountType(Integer reconAmountType) {
        this.reconAmountType = reconAmountType;
    }

    public Integer getBalanceBasis() {
        return balanceBasis;
    }

    public void setBalanceBasis(Integer balanceBasis) {
        this.balanceBasis = balanceBasis;
    }
}
