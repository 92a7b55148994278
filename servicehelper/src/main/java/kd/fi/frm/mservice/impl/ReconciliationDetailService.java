/*
 * Builds difference rows for one summary cell. For each plan detail in scope, collect queries the
 * business bills, the bill-to-voucher links and the current-period voucher entries. It links each
 * bill to one queried voucher and sorts vouchers into mismatched, manual, or matched. doExecute
 * then turns the mismatched and manual vouchers, and the bills with no voucher, into numbered
 * rows. It also derives the balance totals and sets the pass/fail code. writeResult can net off
 * offsetting rows before caching the rows and totals under the task id.
 */
package kd.fi.frm.mservice.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.enums.AmountDataTypeEnum;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.DetailAmountModel;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model2.GLDataParam3Model;
import kd.fi.frm.common.model2.RelationDataParam3;
import kd.fi.frm.common.relation.RelationGLResult;
import kd.fi.frm.common.relation.RelationParam;
import kd.fi.frm.common.relation.RelationResult;
import kd.fi.frm.common.relation.RelationServiceAdaptor;
import kd.fi.frm.common.relation.RelationTypeEnum;
import kd.fi.frm.common.util.ReconciliationDetailView;
import kd.fi.frm.common.util.ReconciliationUtil;
import kd.fi.frm.common.util.ReconciliationViewFactory;
import kd.fi.frm.mservice.bizdata.BizBillDetail;
import kd.fi.frm.mservice.bizdata.BizDataService;
import kd.fi.frm.mservice.gldata.GLDataService;
import kd.fi.frm.mservice.gldata.ReconDetailRelationRepair;

/**
 * 差异明细：一个汇总单元格的业务单据与本期凭证分录，经单据-凭证关联配对。
 * 未关联凭证的单据、无单据的手工凭证、金额不等的凭证为差异；显示全部时也列出已对平的凭证。
 */
public class ReconciliationDetailService extends AbstractReconciliationService {
    /**
     * A null glParam is replaced with an empty one, so later reads never need a null check.
     */
    private final RelationDataParam3 glParam;
    /**
     * Output rows, plus running business and GL totals that are summed across all details
     * processed.
     */
    private final List<GLDataParam3Model> rows = new ArrayList<>();
    private final DetailAmountModel amountModel = new DetailAmountModel();
    // 凭证id -> 关联的单据
    private final Map<Long, List<BizBillDetail>> billsOf = new HashMap<>();
    private RelationResult relation;
    private Map<Long, String> orgNames;

    public ReconciliationDetailService(ReconciliationParamModel paramModel, RelationDataParam3 glParam) {
        super(paramModel);
        this.glParam = glParam == null ? new RelationDataParam3() : glParam;
    }

    @Override
    protected Long planDetailId() {
        // The cell's own detail id wins over the task parameter. If neither is positive, every
        // detail of the plan is processed.
        long id = glParam.getId() > 0L ? glParam.getId() : paramModel.getPlanDetailId();
        return id > 0L ? id : null;
    }

    @Override
    protected void doExecute() {
        // A non-empty org set passed with the task replaces the one found by prepare.
        if (!paramModel.getBizOrgIds().isEmpty()) {
            bizOrgIds = paramModel.getBizOrgIds();
        }
        relation = new RelationResult(glParam);
        Long planDetailId = planDetailId();
        List<BizReconPlanDetailModel> details = planDetailId == null ? planModel.getDetail()
                : Collections.singletonList(ReconciliationUtil.getDetailModel(planModel, planDetailId));
        // Starts from the types the plan's amount type allows, then narrows to the clicked summary
        // item if one was given.
        Set<Integer> typeValues = BizDataTypeEnum.getDetailTypesByReconAmountType(planModel.getReconAmountType());
        if (paramModel.getDetailTypeEnum() != null) {
            typeValues = BizDataTypeEnum.filterDataTypeByClickItem(paramModel.getDetailTypeEnum(), typeValues);
        }
        Set<BizDataTypeEnum> types = new HashSet<>();
        typeValues.forEach(v -> types.add(BizDataTypeEnum.getEnum(v)));
        for (int i = 0; i < details.size(); i++) {
            if (isStopped()) {
                // A stopped task returns without calling writeResult, so no result cache is
                // written.
                return;
            }
            collect(details.get(i), types);
            progress(i + 1, details.size());
        }
        // One-element array so the lambda below can bump the shared row counter. Row ids are
        // numbered from 1 across all three groups.
        long[] seq = {0L};
        for (RelationGLResult vr : relation.getErrors()) {
            addVoucherRows(vr, types, seq);
        }
        for (RelationGLResult vr : relation.getHandVouchers()) {
            addVoucherRows(vr, types, seq);
        }
        relation.getNoRecords().values().forEach(list -> list.forEach(d -> rows.add(row(++seq[0], (BizBillDetail) d, null, ((BizBillDetail) d).type, null))));
        // The balance pairs business debit with ledger credit: business debit 100 and GL credit 80
        // give a debit balance of 20.
        amountModel.setBalanceDebitAmount(amountModel.getBizDebitAmount().subtract(amountModel.getGlCreditAmount()));
        amountModel.setBalanceCreditAmount(amountModel.getBizCreditAmount().subtract(amountModel.getGlDebitAmount()));
        amountModel.setNotAllData(relation.isNotAllData());
        // Pass only when no row was produced.
        taskInfo.setCode(rows.isEmpty() ? ReconcilationResultEnum.Pass : ReconcilationResultEnum.fail);
        writeResult(rows);
    }

    private void collect(BizReconPlanDetailModel detail, Set<BizDataTypeEnum> types) {
        // 业务单据
        Set<Long> ruleIds = ruleIds();
        List<BizBillDetail> bills = new ArrayList<>();
        for (BizDataParam param : bizDataParams(detail)) {
            // An empty rule-id set keeps every source config. Otherwise only configs whose rule
            // entry is listed stay.
            param.getSourceConfigs().removeIf(cfg -> !ruleIds.isEmpty() && !ruleIds.contains(cfg.getRuleEntryId()));
            for (BizBillDetail bill : new BizDataService(param, paramModel, bizOrgIds, periodId).query()) {
                if (bill.inRange(glParam.getBizAssistMap())) {
                    bills.add(bill);
                }
            }
        }
        // 单据 -> 凭证
        Map<Long, Set<Long>> billVouchers = new HashMap<>();
        // A TreeSet removes duplicate entities and queries them in sorted order.
        Set<String> entities = new TreeSet<>();
        bills.forEach(b -> entities.add(b.entity));
        for (String entity : entities) {
            RelationParam relationParam = new RelationParam();
            relationParam.setSourceEntity(entity);
            relationParam.setAcctOrgId(orgId);
            relationParam.setBizOrgs(bizOrgIds);
            relationParam.setPeriodId(periodId);
            relationParam.setRelationType(RelationTypeEnum.ALL);
            // try-with-resources closes the relation DataSet even if reading it fails.
            try (DataSet ds = RelationServiceAdaptor.getRelation(paramModel, relationParam)) {
                for (Row r : ds) {
                    // A TreeSet per bill makes the pairing loop below try voucher ids in ascending
                    // order.
                    billVouchers.computeIfAbsent(r.getLong("sourcebillid"), k -> new TreeSet<>()).add(r.getLong("voucherid"));
                }
            }
        }
        // 凭证分录
        GLDataService glService = new GLDataService(paramModel, orgId, bookTypeId, periodId, planModel.getAccoutTableId());
        // The cell's own accounts override the detail's accounts when any are given.
        Set<Long> acctIds = glService.leafAccounts(glParam.getAccountIds().isEmpty() ? detail.getAccountIds() : glParam.getAccountIds());
        Map<Long, RelationGLResult> vouchers = new LinkedHashMap<>();
        if (!acctIds.isEmpty()) {
            Set<Long> voucherIds = null;
            // In analysis mode with a chosen voucher, only that voucher's entries are read.
            if (paramModel.isAnalyzeMode() && paramModel.getAnalyzeVoucherId() > 0L) {
                voucherIds = Collections.singleton(paramModel.getAnalyzeVoucherId());
            }
            for (DynamicObject entry : glService.voucherEntries(acctIds, GLDataService.flexFields(detail, acctIds), glParam.getAssistMap(), voucherIds)) {
                long vchId = entry.getLong("id");
                // The voucher's account, number and types come from the first entry seen for it.
                // Later entries only add to its totals.
                RelationGLResult vr = vouchers.computeIfAbsent(vchId, k -> {
                    RelationGLResult r = new RelationGLResult();
                    r.setVoucherId(vchId);
                    r.setAccountId(entry.getLong("entries.account"));
                    r.setVchNum(entry.getString("billno"));
                    r.setVoucherType(String.valueOf(entry.getLong("vouchertype")));
                    r.setSourceType(entry.getString("sourcetype"));
                    return r;
                });
                BigDecimal debit = nvl(entry.getBigDecimal("entries.debitlocal"));
                BigDecimal credit = nvl(entry.getBigDecimal("entries.creditlocal"));
                vr.setDedit(vr.getDedit().add(debit));
                vr.setCredit(vr.getCredit().add(credit));
                // GL totals include every queried entry, linked or not.
                amountModel.setGlDebitAmount(amountModel.getGlDebitAmount().add(debit));
                amountModel.setGlCreditAmount(amountModel.getGlCreditAmount().add(credit));
            }
        }
        // 配对
        for (BizBillDetail bill : bills) {
            // Every in-range bill is counted in the business totals, whether or not it finds a
            // voucher. Any type other than Debit is counted as credit.
            if (bill.type == BizDataTypeEnum.Debit) {
                amountModel.setBizDebitAmount(amountModel.getBizDebitAmount().add(bill.amount));
            } else {
                amountModel.setBizCreditAmount(amountModel.getBizCreditAmount().add(bill.amount));
            }
            Long vchId = null;
            // The bill links to the lowest-id voucher that was also returned by the entry query.
            // It links to at most one voucher.
            for (Long id : billVouchers.getOrDefault(bill.billId, Collections.emptySet())) {
                if (vouchers.containsKey(id)) {
                    vchId = id;
                    break;
                }
            }
            if (vchId == null) {
                // Bills with no queried voucher are reported as rows without a voucher.
                relation.addNoRecords(bill.toKey(), new ArrayList<>(Collections.singletonList(bill)));
                continue;
            }
            RelationGLResult vr = vouchers.get(vchId);
            vr.addBill(bill.entity, bill.billId);
            Map<BizDataTypeEnum, BigDecimal> amount = new HashMap<>(1);
            amount.put(bill.type, bill.amount);
            vr.addBizAmount(amount);
            billsOf.computeIfAbsent(vchId, k -> new ArrayList<>()).add(bill);
        }
        for (RelationGLResult vr : vouchers.values()) {
            // Business debit is checked against voucher credit, and business credit against
            // voucher debit, but only for types in scope. A bill debit of 100 against a voucher
            // credit of 100 matches.
            boolean matched = (!types.contains(BizDataTypeEnum.Debit) || vr.getBizDedit().compareTo(vr.getCredit()) == 0)
                    && (!types.contains(BizDataTypeEnum.Credit) || vr.getBizCredit().compareTo(vr.getDedit()) == 0);
            // A voucher with no linked bill is reported as manual, whether or not its amounts
            // balance.
            if (vr.getBillMap().isEmpty()) {
                relation.addHandVoucher(vr);
            } else if (!matched || glParam.isShowAll() || glParam.isExport()) {
                relation.addErrors(Collections.singletonList(vr));
            }
        }
    }

    /** 一张凭证按数据类型出行：单据各一行，凭证金额记在首行 */
    private void addVoucherRows(RelationGLResult vr, Set<BizDataTypeEnum> types, long[] seq) {
        for (BizDataTypeEnum type : new BizDataTypeEnum[] {BizDataTypeEnum.Debit, BizDataTypeEnum.Credit}) {
            if (!types.contains(type)) {
                continue;
            }
            // The ledger side is the opposite of the business side, as in collect's matching.
            BigDecimal gl = type == BizDataTypeEnum.Debit ? vr.getCredit() : vr.getDedit();
            List<BizBillDetail> bills = new ArrayList<>();
            billsOf.getOrDefault(vr.getVoucherId(), new ArrayList<>()).forEach(b -> {
                if (b.type == type) {
                    bills.add(b);
                }
            });
            // A voucher with no bill of this type still gets a row when its ledger amount is
            // non-zero.
            if (bills.isEmpty() && gl.signum() != 0) {
                rows.add(row(++seq[0], null, vr, type, gl));
            }
            for (int i = 0; i < bills.size(); i++) {
                // Only the first bill row carries the voucher amount, so the amount is not counted
                // twice. Bills of 60 and 40 against 100 give diffs of -40 and 40, which sum to 0.
                rows.add(row(++seq[0], bills.get(i), vr, type, i == 0 ? gl : BigDecimal.ZERO));
            }
        }
    }

    private GLDataParam3Model row(long id, BizBillDetail bill, RelationGLResult vr, BizDataTypeEnum type, BigDecimal gl) {
        GLDataParam3Model row = new GLDataParam3Model();
        row.setId(id);
        BigDecimal biz = BigDecimal.ZERO;
        // bizDc is always set; dc is set only on rows that have a voucher, always on the opposite
        // side.
        row.setBizDc(String.valueOf(type == BizDataTypeEnum.Debit ? AmountDataTypeEnum.Dedit.getValue() : AmountDataTypeEnum.Credit.getValue()));
        if (bill != null) {
            biz = bill.amount;
            row.setEntryId(bill.entryId);
            row.setBillOrg(orgName(bill.bizOrgId));
            row.setBillEntity(bill.entity);
            row.setEntryName(bill.entity);
            row.setBillNo(bill.billNo);
            row.setBillId(String.valueOf(bill.billId));
            row.setBillAssist(describe(bill.dimSets()));
            row.setBillAmount(bill.amount);
        }
        if (vr != null) {
            row.setAcctNum(String.valueOf(vr.getAccountId()));
            row.setVchId(vr.getVoucherId());
            row.setVchNum(vr.getVchNum());
            row.setVoucherType(vr.getVoucherType());
            row.setSourceType(vr.getSourceType());
            row.setDc(String.valueOf(type == BizDataTypeEnum.Debit ? AmountDataTypeEnum.Credit.getValue() : AmountDataTypeEnum.Dedit.getValue()));
        }
        BigDecimal glAmt = gl == null ? BigDecimal.ZERO : gl;
        row.setBizAmt(biz);
        row.setGlamt(glAmt);
        // diff is business minus ledger, and a missing ledger amount counts as zero.
        row.setDiff(biz.subtract(glAmt));
        return row;
    }

    private String orgName(long orgId) {
        // The names of all business orgs are loaded once per service instance on first use.
        if (orgNames == null) {
            orgNames = new HashMap<>();
            for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,name", new QFilter("id", "in", bizOrgIds).toArray())) {
                orgNames.put(org.getLong("id"), org.getString("name"));
            }
        }
        // Orgs with no name found fall back to their id as text.
        return orgNames.getOrDefault(orgId, String.valueOf(orgId));
    }

    /** 汇总行的取数规则分录（"3,7,"）与分析模式选定的分录 */
    private Set<Long> ruleIds() {
        Set<Long> ids = new HashSet<>();
        if (StringUtils.isNotEmpty(paramModel.getRuleIds())) {
            for (String id : paramModel.getRuleIds().split(",")) {
                // Blank pieces, such as the empty one after a trailing comma, are skipped.
                if (StringUtils.isNotBlank(id)) {
                    ids.add(Long.parseLong(id.trim()));
                }
            }
        }
        if (paramModel.isAnalyzeMode() && paramModel.getAnalyzeRuleIds() != null) {
            ids.addAll(paramModel.getAnalyzeRuleIds());
        }
        return ids;
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    @Override
    protected void writeResult(List<?> results) {
        @SuppressWarnings("unchecked")
        List<GLDataParam3Model> models = results == null ? new ArrayList<>(0) : (List<GLDataParam3Model>) results;
        taskInfo.setPercent(100);
        ReconciliationDetailView view = (ReconciliationDetailView) ReconciliationViewFactory.getReconciliationView(DataTypeEnum.Detail);
        String taskId = String.valueOf(taskInfo.getId());
        List<Row> out = new ArrayList<>(view.convertToRows(models));
        // 关联修复之后的查询（引出、显示全部、分析）保持修复：去掉相抵的行并扣减汇总
        if (glParam.isRelation()) {
            // The repair reduces amountModel in place before it is serialized below, so the cached
            // totals match the remaining rows.
            Set<Long> ids = ReconDetailRelationRepair.execute(out, amountModel);
            out.removeIf(r -> ids.contains(r.getLong("id")));
        }
        // Both caches are keyed by task id: one holds the cached rows, the other the
        // Base64-serialized totals.
        AppCacheHelper.putResultCache("ai_gldata3_resultCache_" + taskId, cacheRows(view, out, "body"));
        AppCacheHelper.putResultCache("ai_gldata3_amountCache_" + taskId, SerializationUtils.serializeToBase64(amountModel));
    }
}
