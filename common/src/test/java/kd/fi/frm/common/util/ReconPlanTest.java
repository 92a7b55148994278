/*
 * Checks plan resolution, data rule loading, data rule parameters, key equality, formula parsing,
 * base data names, leaf accounts and the business orgs of account books. Every test reads the
 * plan.sql fixture loaded once in data(). planAndDataRule and dataRuleParam resolve the same plan
 * for book type 26, org 22, app app_fa and period 28, then follow it into its detail models and
 * data rule.
 */
package kd.fi.frm.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.fi.frm.common.TestData;
import kd.fi.frm.common.builder.SingleTaskContext;
import kd.fi.frm.common.builder.getvaluemode.FormulaMode;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataKey;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizDataSourceConfig;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;

/** Plan, data rule and book lookups on data/plan.sql: org 22 (under 21) with book 29, schemes 2801 (of 21) and 2802 (of 22). */
class ReconPlanTest {

    @BeforeAll
    static void data() {
        // Static and run once, so all tests share one copy of the fixture.
        TestData.load("plan.sql");
    }

    @Test
    void planAndDataRule() {
        // Schemes of both org 22 and its parent 21 exist; for org 22 the lookup returns 2802, the
        // org's own scheme.
        BizReconPlanModel plan = ReconciliationUtil.getPlanModel(26L, 22L, "app_fa", 28L, null);
        assertEquals(2802L, plan.getId());
        assertEquals(2701L, plan.getRuleId());
        assertEquals(ReconAmountTypeEnum.DEBIT, plan.getReconAmountType());
        assertTrue(plan.isCloseParam());
        // The account detail carries account 2101 and material 2401, the latter still as a string
        // id.
        BizReconPlanDetailModel acct = ReconciliationUtil.getDetailModel(plan, AssistTypeEnum.Acct).get(0);
        assertEquals(Set.of(2101L), acct.getAccountIds());
        assertEquals(Set.of("2401"), acct.getBizAssistMap().get("bd_material"));
        BizReconPlanDetailModel asstact = ReconciliationUtil.getDetailModel(plan, AssistTypeEnum.Asstact).get(0);
        assertEquals(Set.of(2102L), asstact.getAccountIds());
        assertEquals(List.of("bd_material"), asstact.getAssistAcctTypeList());
        assertTrue(asstact.isIgnoreEmpty());
        // The assist detail has no account and is driven only by the flex id f0001.
        BizReconPlanDetailModel assist = ReconciliationUtil.getDetailModel(plan, AssistTypeEnum.Assist).get(0);
        assertFalse(assist.getHasAccount());
        assertEquals(List.of("f0001"), assist.getAssistFlexIdList());

        // 借方对账只保留启用的借方分录
        DynamicObject rule = ReconciliationUtil.getDataRule(plan.getRuleId(), plan.getReconAmountType());
        // Of the rule's entries only 2711 survives the debit filter.
        assertEquals(List.of(2711L), rule.getDynamicObjectCollection("entryentity").stream()
                .map(e -> e.getLong("id")).collect(Collectors.toList()));
    }

    @Test
    void dataRuleParam() {
        BizReconPlanModel plan = ReconciliationUtil.getPlanModel(26L, 22L, "app_fa", 28L, null);
        BizReconPlanDetailModel acct = ReconciliationUtil.getDetailModel(plan, AssistTypeEnum.Acct).get(0);
        ReconciliationParamModel pm = new ReconciliationParamModel();
        pm.setPeriodId(28L);
        pm.setBookTypeId(26L);
        pm.setDataType(DataTypeEnum.NotDetail);
        // Unlike planAndDataRule, the rule is loaded with a null amount type.
        DynamicObject rule = ReconciliationUtil.getDataRule(plan.getRuleId(), null);
        List<BizDataParam> params = ReconciliationParmUtil.getDataRuleParam(acct, rule, new HashSet<>(acct.getAmountTypeList()),
                pm, 22L, plan.getReconAmountType());
        assertEquals(1, params.size());
        BizDataParam param = params.get(0);
        assertEquals("ar_finarbill|fa|org|currency", param.getEntityKey() + "|" + param.getAppNumber() + "|"
                + param.getBizOrgField() + "|" + param.getCurrencyField());
        // The material id "2401" held as a string on the detail arrives in the parameter as the
        // long 2401.
        assertEquals(Set.of(2401L), param.getAssIdSetMap().get("bd_material"));
        BizDataSourceConfig config = param.getSourceConfigs().get(0);
        assertEquals(1, param.getSourceConfigs().size());
        assertEquals(BizDataTypeEnum.Debit, config.getType());
        // The source config points at rule entry 2711, the same debit entry kept in
        // planAndDataRule.
        assertEquals("amount|period|2711", config.getAmountExp() + "|" + config.getPeriodField() + "|" + config.getRuleEntryId());
        assertEquals("material", config.getDimPropMap().get("bd_material"));
        // 无方案明细也可取参数
        assertEquals(1, ReconciliationParmUtil.getDataRuleParam(null, rule, new HashSet<>(acct.getAmountTypeList()),
                pm, 22L, plan.getReconAmountType()).size());
    }

    @Test
    void typesKeysAndAmountExpressions() {
        // Credit reconciliation maps to the single detail type code 3.
        assertEquals(Set.of(3), BizDataTypeEnum.getDetailTypesByReconAmountType(ReconAmountTypeEnum.CREDIT));
        BizDataKey noCurrency = new BizDataKey();
        BizDataKey withCurrency = new BizDataKey();
        withCurrency.setCurrencyId(1L);
        // Both directions are checked, so a key with an unset currency never equals one with
        // currency 1.
        assertFalse(noCurrency.equals(withCurrency) || withCurrency.equals(noCurrency));
        BizReconPlanDetailModel detail = new BizReconPlanDetailModel();
        detail.setAssistMap(Map.of("bd_material", Set.of("1", "2")));
        // A business assist map alone gives no GL dimension keys.
        assertTrue(detail.getGlDimKeys().isEmpty());

        SingleTaskContext ctx = new SingleTaskContext();
        // The source entity type is set first so field names in a formula, such as amount, can be
        // resolved.
        ctx.setSrcEntityType(EntityMetadataCache.getDataEntityType("ar_finarbill"));
        assertThrows(KDBizException.class, () -> new FormulaMode<BigDecimal>(ctx, "amount +"));
        // "1 / 0" parses, so construction succeeds; the error comes only when the value is
        // evaluated.
        assertThrows(KDBizException.class, () -> new FormulaMode<BigDecimal>(ctx, "1 / 0").GetValue(null, null, null));
    }

    @Test
    void versionsAndLeafAccounts() {
        // 客户 2403 为主档 2404 的一个版本；11221 非 1122 的下级
        assertEquals("客户一", ReconciliationUtil.getBaseDataName(Map.of("bd_customer", Set.of("2403")), 22L)
                .get("bd_customer").get("2403"));
        Set<Long> ids = new HashSet<>();
        // Leaf account ids are written into the passed set, not returned.
        ReconciliationUtil.getLeafAccountByLongNumber(Set.of("1122"), 28L, 22L, 27L, ids, new HashSet<>());
        assertEquals(Set.of(2101L), ids);
    }

    @Test
    void bizOrgsOfBook() {
        RecAccountBookResult fa = RecAccountBookUtil.getAccountBookResultFromFRM("fa", 22L, 26L, false);
        // For app fa the book's business orgs are 2901, 25 and 22; for gl they differ, so the
        // result depends on the app.
        assertEquals(Set.of(2901L, 25L, 22L), fa.getBizIds());
        RecAccountBookResult gl = RecAccountBookUtil.getAccountBookResultFromFRM("gl", 22L, 26L, false);
        assertEquals(Set.of(22L, 23L, 24L), gl.getBizIds());
        // Org 21 has no fa book in the fixture, so the result carries noBook.
        assertEquals(ReconcilationResultEnum.noBook, RecAccountBookUtil.getAccountBookResultFromFRM("fa", 21L, 26L, false).getCode());
        // 维度表中账簿 29 只对应 2901
        RecAccountBookResult org = RecAccountBookUtil.getAcctBook4Org("t_bd_accountbooks_fa", 2901L, new QFilter("org", "=", 22L),
                new QFilter("enable", "=", true), new HashSet<>());
        // No code is set, unlike the noBook result above.
        assertNull(org.getCode());
    }
}
