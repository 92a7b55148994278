/*
 * Seeds one small set of ledger and business records once, then runs the reconciliation services
 * end to end and reads their results back from the cache. Each test builds its parameters through
 * param with its own task id, and result caches are looked up by keys ending in that id, so tests
 * do not read each other's output. The seeded records are shared by all tests, so no test may
 * change them; the init and failure tests vary only the period in the parameter model. rows and
 * assertAmounts turn a cached data set into rows and compare amounts by value.
 */
package kd.fi.frm.mservice.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.model.DetailAmountModel;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model2.RelationDataParam3;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;

/**
 * 一张 100 的业务借方单据；总账贷方 80（一张凭证）、借方 30、期初 50
 */
class ReconciliationEngineTest {
    /**
     * Fixed ids let assertions name records directly, such as VCH as the expected voucher; task
     * ids 7101 to 7105 stay apart from these.
     */
    private static final long ORG = 7001, BOOKTYPE = 7002, TABLE = 7003, PERIOD = 7004, CUR = 7005, ACCT = 7006, AMT = 7007,
            FILTER = 7008, RULE = 7009, PLAN = 7010, PLAN_ENTRY = 7011, BILL = 7012, VCH = 7013;
    private static final String APP = "tstapp", BILL_ENTITY = "tst_recbill";

    /**
     * Runs once before all tests, so every test sees the same records and a change made by one
     * would reach the others.
     */
    @BeforeAll
    static void data() throws Exception {
        SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd");
        save("bos_org", ORG, "number", "T01", "name", "测试组织");
        save("bd_accountbookstype", BOOKTYPE, "number", "1");
        save("bd_accounttable", TABLE, "number", "T");
        save("bd_period", PERIOD, "number", "202601", "begindate", d.parse("2026-01-01"), "enddate", d.parse("2026-01-31"));
        save("bd_currency", CUR, "number", "CNY");
        save("bos_devportal_bizapp", APP, "number", APP);
        save("bos_entityobject", BILL_ENTITY, "number", BILL_ENTITY);
        save("gl_accountbook", 7020L, "org", ORG, "bookstype", BOOKTYPE, "enable", true, "accounttable", TABLE,
                "basecurrency", CUR, "startperiod", PERIOD);
        save("bd_accountview", ACCT, "number", "1122", "longnumber", "1122", "masterid", ACCT, "accounttable", TABLE, "isleaf", true,
                "startdate", d.parse("2000-01-01"), "enddate", d.parse("2100-01-01"), "createorg", ORG, "useorg", ORG);
        save("frm_amouttype_layout", AMT, "number", "A1");
        save("frm_rec_common_filter", FILTER, "number", "F1", "bizobj", BILL_ENTITY, "period", "period", "bizorg", "org");
        DynamicObject rule = obj("frm_recdatarule", RULE, "number", "R1", "bizapp", APP, "createorg", ORG, "enable", true);
        rule.getDynamicObjectCollection("entryentity").addNew().set("datatype", "2");
        DynamicObject ruleEntry = rule.getDynamicObjectCollection("entryentity").get(0);
        set(ruleEntry, "id", 7030L, "bizobj", BILL_ENTITY, "commonfilter", FILTER, "amttype", AMT, "amount_tag", "amount", "disable", false);
        SaveServiceHelper.save(new DynamicObject[] {rule});
        DynamicObject plan = obj("frm_reconciliation_scheme", PLAN, "number", "P1", "enable", true, "bak", false, "bizapp", APP,
                "accounttable", TABLE, "org", ORG, "createorg", ORG, "useorg", ORG, "booktype", BOOKTYPE, "reconciliactionconfig", RULE,
                "reconamounttype", "2", "balancebasis", "2");
        // The plan has one entry with one account and one amount type; the detail test reuses
        // PLAN_ENTRY as its plan detail id.
        DynamicObject planEntry = plan.getDynamicObjectCollection("modularentryentity").addNew();
        planEntry.set("id", PLAN_ENTRY);
        planEntry.getDynamicObjectCollection("accounts").addNew().set("fbasedataid", ACCT);
        planEntry.getDynamicObjectCollection("amounttype").addNew().set("fbasedataid", AMT);
        SaveServiceHelper.save(new DynamicObject[] {plan});
        save(BILL_ENTITY, BILL, "billno", "B001", "org", ORG, "period", PERIOD, "amount", new BigDecimal("100"));
        // endlocal 0 agrees with 50 + 30 − 80; the init test expects the 50 opening balance, the
        // summary test the 30 debit and 80 credit.
        save("gl_balance", 7040L, "org", ORG, "booktype", BOOKTYPE, "period", PERIOD, "account", ACCT, "currency", CUR,
                "beginlocal", new BigDecimal("50"), "debitlocal", new BigDecimal("30"), "creditlocal", new BigDecimal("80"), "endlocal", BigDecimal.ZERO);
        DynamicObject vch = obj("gl_voucher", VCH, "billno", "0001", "org", ORG, "booktype", BOOKTYPE, "period", PERIOD, "billstatus", "C");
        set(vch.getDynamicObjectCollection("entries").addNew(), "account", ACCT, "creditlocal", new BigDecimal("80"));
        SaveServiceHelper.save(new DynamicObject[] {vch});
        // This tracker row links the bill to the voucher, which the detail test expects to see
        // paired.
        save("ai_daptracker", 7050L, "billtype", BILL_ENTITY, "sourcebillid", BILL, "voucherid", VCH, "org", ORG, "period", PERIOD);
    }

    @Test
    void summaryComparesBusinessDebitWithLedgerCredit() {
        ReconciliationParamModel pm = param(7101L, DataTypeEnum.NotDetail);
        new ReconciliationPeriodCloseService(pm).execute();
        List<Row> rows = rows(AppCacheHelper.getResultCache("fi_ai_rec_body_syncresult_7101"));
        assertEquals(1, rows.size());
        Row row = rows.get(0);
        // Business debit 100 against ledger 80 gives 100 − 80 = 20; on the credit side no business
        // amount meets ledger 30, giving 0 − 30 = −30, so the difference is business minus ledger.
        assertAmounts(row, "debitamount", "100", "80", "20");
        assertAmounts(row, "creditamount", "0", "30", "-30");
        // A period-close run has no opening balance column value.
        assertNull(row.get("openingbalance_app"));
        // The amounts differ, so the expected status is "0".
        assertEquals("0", row.getString("status"));
        assertEquals("2", QueryServiceHelper.queryOne("frm_task", "planentry.entrystatus", new QFilter("id", "=", 7101L).toArray())
                .getString("planentry.entrystatus"));
        // The header cache exists only when the chosen view defines header meta; its first row
        // names the plan that ran.
        assertEquals(String.valueOf(PLAN), rows(AppCacheHelper.getResultCache("fi_ai_rec_header_syncresult_7101")).get(0).getString("execplan"));
    }

    @Test
    void detailPairsTheBillWithItsVoucher() {
        ReconciliationParamModel pm = param(7102L, DataTypeEnum.Detail);
        // The same PLAN_ENTRY id goes on both the parameter model and the ledger parameter so the
        // detail service pairs that plan entry.
        pm.setPlanDetailId(PLAN_ENTRY);
        RelationDataParam3 glParam = new RelationDataParam3();
        glParam.setId(PLAN_ENTRY);
        new ReconciliationDetailService(pm, glParam).execute();
        List<Row> rows = rows(AppCacheHelper.getResultCache("ai_gldata3_resultCache_7102"));
        assertEquals(1, rows.size());
        assertEquals("B001", rows.get(0).getString("billno"));
        assertEquals(VCH, (long) rows.get(0).getLong("vchid"));
        // The diff of 20 is the bill's 100 minus the voucher's 80 credit.
        assertEquals(0, new BigDecimal("20").compareTo((BigDecimal) rows.get(0).get("diff")));
        DetailAmountModel amount = (DetailAmountModel) SerializationUtils.deSerializeFromBase64(
                AppCacheHelper.getResultCache("ai_gldata3_amountCache_7102"));
        assertEquals(0, new BigDecimal("80").compareTo(amount.getGlCreditAmount()));
        // The amount cache holds a Base64-serialized DetailAmountModel rather than a data set, so
        // it is read back through SerializationUtils.
        assertEquals(0, new BigDecimal("20").compareTo(amount.getBalanceDebitAmount()));
    }

    @Test
    void failureMovesTheCachedStatusToError() {
        ReconciliationParamModel pm = param(7103L, DataTypeEnum.NotDetail);
        // Period id 1 matches no seeded period, and the run is expected to throw; the cached task
        // must then show ERROR with two error entries.
        pm.setPeriodId(1L);
        assertThrows(RuntimeException.class, () -> new ReconciliationPeriodCloseService(pm).execute());
        TaskInfo cached = (TaskInfo) SerializationUtils.deSerializeFromBase64(AppCacheHelper.getTaskCache("b7103", "7103"));
        assertEquals(TaskStatusEnum.ERROR, cached.getTaskStatus());
        assertEquals(2, cached.getError().length);
    }

    @Test
    void initRunComparesWithTheOpeningBalanceOfTheBooksStartPeriod() {
        ReconciliationParamModel pm = param(7104L, DataTypeEnum.NotDetail);
        pm.setInit(true);
        // Period 0 is replaced by the book's start period, PERIOD; the init column then has
        // business 0 against the opening 50, a difference of 0 − 50 = −50.
        pm.setPeriodId(0L);
        new ReconciliationInitService(pm).execute();
        Row row = rows(AppCacheHelper.getResultCache("fi_ai_rec_body_syncresult_7104")).get(0);
        assertAmounts(row, "init", "0", "50", "-50");
        // An init run uses only the initial types, so the debit column stays empty.
        assertNull(row.get("debitamount_app"));
    }

    @Test
    void aStoppedTaskEndsWithoutResult() {
        ReconciliationParamModel pm = param(7105L, DataTypeEnum.NotDetail);
        // The cached task is marked STOPPED before the run, which is then expected to end without
        // writing any body cache.
        AppCacheHelper.updateTaskStatus("b7105", "7105", null, null, TaskStatusEnum.STOPPED, null, null);
        new ReconciliationPeriodCloseService(pm).execute();
        assertNull(AppCacheHelper.getResultCache("fi_ai_rec_body_syncresult_7105"));
    }

    /**
     * Builds a task whose batch number is "b" plus the id, saves a matching frm_task row and
     * caches it as DOING at 0 percent, then points the parameters at the seeded org, app, book
     * type and period; tests change fields afterwards as needed.
     */
    private static ReconciliationParamModel param(long taskId, DataTypeEnum dataType) {
        TaskInfo task = new TaskInfo();
        task.setId(taskId);
        task.setBatchNo("b" + taskId);
        task.setOrgId(ORG);
        task.setAppId(APP);
        save("frm_task", taskId, "org", ORG, "bizapp", APP, "taskstatus", "1");
        AppCacheHelper.updateTaskStatus(task.getBatchNo(), String.valueOf(taskId), null, null, TaskStatusEnum.DOING, 0, null);
        ReconciliationParamModel pm = new ReconciliationParamModel();
        pm.setOrgIds(new HashSet<>(List.of(ORG)));
        pm.setAppIds(new HashSet<>(List.of(APP)));
        pm.setBookTypeId(BOOKTYPE);
        pm.setPeriodId(PERIOD);
        pm.setDataType(dataType);
        pm.setTaskInfo(task);
        return pm;
    }

    /**
     * Loads every row of a cached data set; with the Algo stub a missing or expired id throws
     * AlgoException, so call it only where the cache is expected.
     */
    private static List<Row> rows(String cacheId) {
        CachedDataSet ds = Algo.getCacheDataSet(cacheId);
        return ds.getList(0, ds.getRowCount());
    }

    /**
     * Checks the _app, _gl and _diff columns of one amount type with compareTo, so 100 and 100.00
     * count as equal; the prefix labels a failure.
     */
    private static void assertAmounts(Row row, String prefix, String biz, String gl, String diff) {
        assertEquals(0, new BigDecimal(biz).compareTo((BigDecimal) row.get(prefix + "_app")), prefix);
        assertEquals(0, new BigDecimal(gl).compareTo((BigDecimal) row.get(prefix + "_gl")), prefix);
        assertEquals(0, new BigDecimal(diff).compareTo((BigDecimal) row.get(prefix + "_diff")), prefix);
    }

    /**
     * Creates an empty instance from the entity's metadata, sets its id, then applies the key and
     * value pairs.
     */
    private static DynamicObject obj(String entity, Object id, Object... kv) {
        DynamicObject o = EntityMetadataCache.getDataEntityType(entity).createInstance();
        o.set("id", id);
        return set(o, kv);
    }

    /**
     * kv alternates field name and value; names must be Strings, and an odd length throws on the
     * last name.
     */
    private static DynamicObject set(DynamicObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /**
     * Saves one record that needs no child entries.
     */
    private static void save(String entity, Object id, Object... kv) {
        SaveServiceHelper.save(new DynamicObject[] {obj(entity, id, kv)});
    }
}
