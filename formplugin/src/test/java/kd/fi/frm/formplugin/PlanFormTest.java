/*
 * Tests the reconciliation plan form: its defaults from the current org, how choosing an app pulls
 * in a data rule and that rule's dimensions, the order of the save checks, and the rule that only
 * one enabled plan may exist per org, book and app. Each test first calls ConfigForms.load with
 * org 7101 or 7102, which sets the org the defaults come from. The dimension columns built on the
 * account entry are checked through the view log.
 */
package kd.fi.frm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class PlanFormTest {

    /**
     * Reads the id of a basedata value at a row; row -1 addresses a header field.
     */
    private static long id(IDataModel m, String key, int row) {
        return ((DynamicObject) m.getValue(key, row)).getLong("id");
    }

    @Test
    void newPlanDefaultsRuleDimensionsSaveChecksAndEnable() {
        ConfigForms.load(7101);
        FormView plan = ConfigForms.open("frm_reconciliation_scheme", null);
        IDataModel m = plan.getModel();
        assertEquals(7101L, id(m, "useorg", -1));
        assertEquals(7201L, id(m, "booktype", -1));
        assertEquals(7301L, id(m, "accounttable", -1));

        // Picking app_t7 fills rule 7921, whose material dimension becomes field map row 0 with
        // key basedata0 and a column of the account entry, as the view log shows.
        m.setValue("bizapp", "app_t7");
        assertEquals(7921L, id(m, "reconciliactionconfig", -1));
        assertEquals("bd_material", m.getValue("entityid", 0));
        assertEquals("basedata0", m.getValue("fieldkey", 0));
        assertEquals(1, m.getEntryRowCount("modularentryentity"));
        assertTrue(ConfigForms.log().contains("columns of modularentryentity: 序号 | 科目 | 取数类型 | 物料"));

        m.setValue("accounts", new Object[] {7801L}, 0);
        m.setValue("amounttype", new Object[] {7901L}, 0);
        // Org 7101 already has an enabled plan for this book and app, so the first save fails;
        // with book type cleared, the empty book check fails instead.
        plan.invokeOperation("save");
        assertEquals("error: [测试甲]的[测试账簿]的[测试应用]已存在对账方案[测试方案]，仅允许建立一套启用的对账方案，请检查。", ConfigForms.lastMessage(plan));
        m.setValue("booktype", null);
        plan.invokeOperation("save");
        assertEquals("error: 账簿类型不能为空，请检查", ConfigForms.lastMessage(plan));

        ConfigForms.load(7102);
        plan = ConfigForms.open("frm_reconciliation_scheme", null);
        m = plan.getModel();
        m.setValue("number", "TP3");
        m.setValue("bizapp", "app_t7");
        // Under org 7102 the rule is chosen from its F7 by clicking the first row.
        plan.showF7("reconciliactionconfig", -1);
        ((ListView) ConfigForms.last()).clickRow(0);
        m.setValue("accounts", new Object[] {7801L}, 0);
        m.setValue("amounttype", new Object[] {7901L}, 0);
        // Two rows with the same account and amount type break uniqueness; after that, an account
        // that also appears in tab1_account is rejected.
        m.createNewEntryRow("modularentryentity");
        m.setValue("accounts", new Object[] {7801L}, 1);
        m.setValue("amounttype", new Object[] {7901L}, 1);
        plan.invokeOperation("save");
        assertEquals("error: 科目对账分录行中科目[7122]+取数类型[本位币]需唯一，请检查", ConfigForms.lastMessage(plan));
        m.setValue("accounts", new Object[] {7802L}, 1);
        m.setValue("tab1_account", 7802L, 0);
        plan.invokeOperation("save");
        assertEquals("error: 科目对账与核算维度对账中包含相同的科目：7203 预收。", ConfigForms.lastMessage(plan));
        m.setValue("tab1_account", null, 0);
        // Setting reconamounttype to 0 sets balancebasis to 5.
        m.setValue("reconamounttype", "0");
        assertEquals("5", String.valueOf(m.getValue("balancebasis")));
        plan.invokeOperation("save");
        assertEquals("success: save ok", ConfigForms.lastMessage(plan));
        DynamicObject saved = QueryServiceHelper.queryOne("frm_reconciliation_scheme", "id,fieldmapentry.entityid",
                new QFilter("number", "=", "TP3").toArray());
        assertEquals("bd_material", saved.getString("fieldmapentry.entityid"));

        // Enabling plan 7951 fails because an enabled plan already exists for the same org, book
        // and app.
        FormView second = ConfigForms.open("frm_reconciliation_scheme", 7951L);
        second.invokeOperation("enable");
        assertEquals("error: enable failed: [测试甲]的[测试账簿]的[测试应用]已存在对账方案[测试方案]", ConfigForms.lastMessage(second));
    }

    @Test
    void ruleOfAnotherOrgIsCopiedAndHandedBackOnSave() {
        ConfigForms.load(7102);
        FormView plan = ConfigForms.open("frm_reconciliation_scheme", null);
        IDataModel m = plan.getModel();
        m.setValue("bizapp", "app_t7");
        m.setValue("accounts", new Object[] {7801L}, 0);
        m.setValue("tab1_account", 7801L, 0);
        // Without a rule, the save still reaches the check for an account shared between the two
        // tabs.
        plan.invokeOperation("save");
        assertTrue(ConfigForms.lastMessage(plan).contains("包含相同的科目"), "no rule, nothing to check against it");
        // Rule 7921 belongs to org 7101; opening it from dataruledesc under org 7102 yields a rule
        // form for 7102 whose saved id is handed back to the plan, while 7921 keeps create org
        // 7101.
        m.setValue("reconciliactionconfig", 7921L);
        plan.click("dataruledesc");
        FormView rule = ConfigForms.last();
        assertEquals(7102L, id(rule.getModel(), "useorg", -1));
        rule.invokeOperation("save");
        rule.close();
        assertEquals(rule.getModel().getDataEntity().getPkValue(), id(m, "reconciliactionconfig", -1));
        assertEquals("bd_material", m.getValue("entityid", 0));
        assertEquals(7101L, QueryServiceHelper.queryOne("frm_recdatarule", "createorg.id",
                new QFilter("id", "=", 7921L).toArray()).getLong("createorg.id"));
    }

    @Test
    void openingPlanRebuildsDimensionColumns() {
        ConfigForms.load(7101);
        // Opening saved plan 7941 rebuilds the dimension column, fills the rule description and
        // disables bizapp.
        FormView plan = ConfigForms.open("frm_reconciliation_scheme", 7941L);
        assertNotNull(plan.getModel().getValue("basedata0", 0));
        assertTrue(ConfigForms.log().contains("columns of modularentryentity: 序号 | 科目 | 取数类型 | 物料"));
        assertEquals("测试规则", plan.getModel().getValue("dataruledesc"));
        assertEquals(false, plan.isEnabled("bizapp"));
    }
}
