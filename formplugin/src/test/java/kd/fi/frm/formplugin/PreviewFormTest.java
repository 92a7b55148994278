/*
 * Exercises the data filter preview opened from a reconciliation data rule. It fills the preview
 * header and queries all rows, then narrows them with a difference condition and the analyze-diff
 * action. Finally it sets a data filter, closes the preview, and checks that the expression
 * reaches the rule entry and survives a save in the serialized datafilter_tag. Each step runs on
 * the same preview view, so later checks depend on the state left by earlier ones.
 */
package kd.fi.frm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class PreviewFormTest {

    /**
     * Opens the condition editor from the given description field and takes it as the most
     * recently opened form, then writes the expression and confirms with btnok. The click must
     * open that editor, or ConfigForms.last() returns some other form.
     */
    private static void condition(FormView preview, String descKey, String expression) {
        preview.click(descKey);
        FormView condition = ConfigForms.last();
        condition.getModel().setValue("expression", expression);
        condition.click("btnok");
    }

    @Test
    void ruleEntryOpensPreviewQueryAnalyzeDiffAndFilterBackOnRule() {
        ConfigForms.load(7101);
        FormView rule = ConfigForms.open("frm_recdatarule", 7921L);
        rule.click("datafilter");
        FormView preview = ConfigForms.last();
        IDataModel m = preview.getModel();
        m.setValue("bizapp", "app_t7");
        m.setValue("org", 7101L);
        m.setValue("booktype", 7201L);
        m.setValue("period", 7401L);
        ConfigForms.log();
        preview.itemClick("toolbarap", "bar_queryall");
        String log = ConfigForms.log();
        assertTrue(log.contains("grid entryentity: 2 rows"), log);
        assertTrue(log.contains("T001 | 7101 | 100\n") && log.contains("T002 | 7101 | 200"), log);

        condition(preview, "diffdatafilterdesc", "bizdate < DATE('2026-01-15 12:00:00')");
        preview.itemClick("toolbarap", "bar_analyzediff");
        log = ConfigForms.log();
        assertTrue(log.contains("grid entryentity: 1 rows") && log.contains("T002 | 7101 | 200"), log);

        condition(preview, "datafilterdesc", "material.number = 'TM1'");
        preview.itemClick("toolbarap", "bar_queryall");
        assertTrue(ConfigForms.log().contains("grid entryentity: 1 rows"));
        preview.close();
        assertEquals("material.number = 'TM1'", rule.getModel().getValue("datafilter", 0));
        rule.invokeOperation("save");
        DynamicObject saved = QueryServiceHelper.queryOne("frm_recdatarule", "entryentity.datafilter_tag",
                new QFilter("id", "=", 7921L).toArray());
        assertTrue(saved.getString("entryentity.datafilter_tag").contains("\"expression\":\"material.number = 'TM1'\""));
    }
}
