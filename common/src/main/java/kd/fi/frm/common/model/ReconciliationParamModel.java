/*
 * Carries the parameters of one reconciliation run: organizations, book type, apps, period,
 * currency, accounts, data detail level, and switches for API, export, analysis, unit-test and
 * execution modes. Most members are plain accessors. Several getters replace unset values with
 * defaults, the collection fields start as sets that the add methods extend, and every log method
 * goes to one logger that setAnalyzeMode swaps for an analysis logger. Jackson skips the logger
 * and the task information, so neither survives a JSON round trip.
 */
package kd.fi.frm.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.DetailTypeEnum;
import kd.fi.frm.common.task.TaskInfo;

/**
 * 勾对结果参数
 */
public class ReconciliationParamModel implements Serializable {
    /**
     * Fixed version id for Java serialization; serialized instances read back only while it
     * matches.
     */
    private static final long serialVersionUID = 3676643101984234898L;
    private boolean init; // 是否初始化
    private Set<Long> orgIds = new HashSet<>(); // 财务组织id
    private Long bookTypeId; // 账簿类型id
    private Set<String> appIds = new HashSet<>(); // 业务应用id
    private Long periodId; // 会计期间id
    private boolean localCurrency = true; // 是否本币页签勾稽 true  本位币页签的勾稽结果页签 false 原币页签的勾稽结果页签
    /**
     * Starts at 0L, and getCurrency returns the stored value unchanged.
     */
    private Long currency = 0L;//币别
    /**
     * Left null by default; getAccountIds hides that by returning a new empty set.
     */
    private Set<Long> accountIds;//科目
    private Long accountTable;//科目表
    private DataTypeEnum dataType; // 数据类型
    private String bizAssist;//机构用
    private String assist;//科目用
    private boolean hasInit;//科目用
    private boolean hasStart;//科目用
    private boolean hasDebit;//科目用
    private boolean hasCredit;//科目用
    private boolean hasClose;//科目用
    private boolean api; // 是否是API调用
    private String ruleIds; //勾对方案Ids(针对勾对方案)
    private Long planDetailId; //勾对方案分录id，用于手工改差异勾对结果
    private boolean unitTest; // 是否单元测试用例模式
    private String exportBizAssist;//导出选中机构
    private String exportDetailApp;//导出明细应用
    private boolean exportDetail; //导出明细
    private boolean analyzeMode; //分析模式
    /**
     * Starts as a plain logger; setAnalyzeMode replaces it, and Jackson excludes it.
     */
    @JsonIgnore
    private FrmLogger frmLogger = new FrmLogger(); //勾对中间过程日志
    private long analyzeBillId; //分析的单据id，处于分析模式
    private long analyzeVoucherId; //分析的凭证id，处于分析模式
    private boolean printDataSet;
    /**
     * Starts as the shared immutable empty set, so adding to the returned set throws
     * UnsupportedOperationException; install a mutable set with setAnalyzeRuleIds first.
     */
    private Set<Long> analyzeRuleIds = Collections.EMPTY_SET; //分析的勾对方案，处于分析模式
    private boolean enableAlgox; //是否启用算盘db优化
    private boolean enableMq; //是否采用AppManager异步事务进行勾对
    private boolean oriResult;
    @JsonIgnore
    private TaskInfo taskInfo;
    private DetailTypeEnum detailTypeEnum; //差异明细方式
    /**
     * Initial capacity 6; addBizOrgIds filters out null and zero before adding.
     */
    private Set<Long> bizOrgIds = new HashSet<>(6); //业务组织

    public boolean isInit() {
        return init;
    }

    public void setInit(boolean init) {
        this.init = init;
    }

    public boolean isEnableMq() {
        return enableMq;
    }

    public void setEnableMq(boolean enableMq) {
        this.enableMq = enableMq;
    }

    public boolean isLocalCurrency() {
        return localCurrency;
    }

    public void setLocalCurrency(boolean localCurrency) {
        this.localCurrency = localCurrency;
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    /**
     * Adds to whatever set is current, including one passed to setOrgIds; after setOrgIds(null)
     * this throws NullPointerException.
     */
    public void addOrg(Long orgId) {
        orgIds.add(orgId);
    }

    /**
     * Stores the caller's set itself, so later addOrg calls also change the caller's collection.
     */
    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public Set<String> getAppIds() {
        return appIds;
    }

    /**
     * Follows the same rule as orgIds: a set given to setAppIds is stored and extended in place.
     */
    public void addAppId(String appId) {
        this.appIds.add(appId);
    }

    public void setAppIds(Set<String> appIds) {
        this.appIds = appIds;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    /**
     * An unset data type reads as OnlyStatus, so this getter never returns null.
     */
    public DataTypeEnum getDataType() {
        return dataType == null ? DataTypeEnum.OnlyStatus : dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    /**
     * Null or empty returns a fresh empty set on each call, so anything added to the result is not
     * kept; a non-empty set is returned as stored.
     */
    public Set<Long> getAccountIds() {
        return ((accountIds == null || accountIds.isEmpty()) ? new HashSet<>(16) : accountIds);
    }

    public void setAccountIds(Set<Long> accountIds) {
        this.accountIds = accountIds;
    }

    public Long getAccountTable() {
        return accountTable;
    }

    public void setAccountTable(Long accountTable) {
        this.accountTable = accountTable;
    }

    public String getBizAssist() {
        return bizAssist;
    }

    public void setBizAssist(String bizAssist) {
        this.bizAssist = bizAssist;
    }

    public String getAssist() {
        return assist;
    }

    public void setAssist(String assist) {
        this.assist = assist;
    }

    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    public boolean isHasDebit() {
        return true;
    }

    public void setHasDebit(boolean hasDebit) {
        this.hasDebit = hasDebit;
    }

    public boolean isHasCredit() {
        return true;
    }

    public void setHasCredit(boolean hasCredit) {
        this.hasCredit = hasCredit;
    }

    public boolean isHasClose() {
        return hasClose;
    }

    public void setHasClose(boolean hasClose) {
        this.hasClose = hasClose;
    }

    public boolean isApi() {
        return api;
    }

    public void setApi(boolean api) {
        this.api = api;
    }

    public boolean isHasInit() {
        return hasInit;
    }

    public void setHasInit(boolean hasInit) {
        this.hasInit = hasInit;
    }

    public boolean isHasStart() {
        return hasStart;
    }

    public void setHasStart(boolean hasStart) {
        this.hasStart = hasStart;
    }

    public String getRuleIds() {
        return ruleIds;
    }

    public void setRuleIds(String ruleIds) {
        this.ruleIds = ruleIds;
    }

    /**
     * An unset id reads as 0L, so callers can unbox the result without a null check.
     */
    public Long getPlanDetailId() {
        return planDetailId == null ? 0L : planDetailId;
    }

    public void setPlanDetailId(Long planDetailId) {
        this.planDetailId = planDetailId;
    }

    public void setUnitTest(boolean unitTest) {
        this.unitTest=unitTest;
    }

    public boolean isUnitTest() {
        return unitTest;
    }

    /**
     * Order matters: the current printDataSet flag is copied into the new analysis logger here, so
     * call setPrintDataSet first, because a later change to the flag does not reach this logger.
     * The previous logger object, with anything logged into it, is dropped from this model.
     */
    public void setAnalyzeMode() {
        this.analyzeMode =true;
        this.frmLogger=new FrmAnalyzeLogger();
        ((FrmAnalyzeLogger)this.frmLogger).setPrintDataSet(this.printDataSet);
       }

    public boolean isAnalyzeMode() {
        return analyzeMode;
    }

    public FrmLogger getFrmLogger(){
        return frmLogger;
    }

    /**
     * Sends the message to the current logger, which is the analysis logger once setAnalyzeMode
     * has run.
     */
    public void log(String msg){
        frmLogger.log(msg);
    }

    public void logWithSerialize(String key, Object value){
        frmLogger.logWithSerialize(key,value);
    }

    public void logDataSet(String desc,DataSet originalDs){
        frmLogger.logDataSet(desc,originalDs);
    }

    public long getAnalyzeBillId() {
        return analyzeBillId;
    }

    public void setAnalyzeBillId(long analyzeBillId) {
        this.analyzeBillId = analyzeBillId;
    }

    public long getAnalyzeVoucherId() {
        return analyzeVoucherId;
    }

    public void setAnalyzeVoucherId(long analyzeVoucherId) {
        this.analyzeVoucherId = analyzeVoucherId;
    }

    public Set<Long> getAnalyzeRuleIds() {
        return analyzeRuleIds;
    }

    public void setAnalyzeRuleIds(Set<Long> analyzeRuleIds) {
        this.analyzeRuleIds = analyzeRuleIds;
    }

    public boolean isExportDetail() {
        return exportDetail;
    }

    public String getExportDetailApp() {
        return exportDetailApp;
    }

    public String getExportBizAssist() {
        return exportBizAssist;
    }

    public void setExportBizAssist(String exportBizAssist) {
        this.exportBizAssist = exportBizAssist;
    }

    public void setExportDetailApp(String exportDetailApp) {
        this.exportDetailApp = exportDetailApp;
    }

    public void setExportDetail(boolean exportDetail) {
        this.exportDetail = exportDetail;
    }

    public boolean isEnableAlgox() {
        return enableAlgox;
    }

    public void setEnableAlgox(boolean enableAlgox) {
        this.enableAlgox = enableAlgox;
    }

    /**
     * Jackson excludes the task information, so it must be set again after JSON deserialization.
     */
    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo=taskInfo;
    }


    public TaskInfo getTaskInfo() {
        return taskInfo;
    }

    /**
     * setAnalyzeMode reads this flag once, when it creates the analysis logger; changing it
     * afterwards does not update that logger.
     */
    public void setPrintDataSet(boolean printDataSet) {
        this.printDataSet = printDataSet;
    }

    public boolean getPrintDataSet() {
        return printDataSet;
    }

    public boolean isOriResult() {
        return oriResult;
    }

    public void setOriResult(boolean oriResult) {
        this.oriResult = oriResult;
    }

    public Set<Long> getBizOrgIds() {
        return bizOrgIds;
    }

    /**
     * Setting null makes later addBizOrgIds calls with a non-zero id throw NullPointerException.
     */
    public void setBizOrgIds(Set<Long> bizOrgIds) {
        this.bizOrgIds = bizOrgIds;
    }

    /**
     * Skips null and zero ids: passing 0L leaves the set unchanged, while 1001L is added, and
     * adding it again has no effect because the set ignores duplicates.
     */
    public void addBizOrgIds(Long bizOrgId) {
        if (bizOrgId == null || bizOrgId == 0) {
            return;
        }
        this.bizOrgIds.add(bizOrgId);
    }

    public DetailTypeEnum getDetailTypeEnum() {
        return detailTypeEnum;
    }

    public void setDetailTypeEnum(DetailTypeEnum detailTypeEnum) {
        this.detailTypeEnum = detailTypeEnum;
    }
}
