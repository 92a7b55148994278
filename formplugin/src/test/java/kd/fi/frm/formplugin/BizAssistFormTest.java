/*
 * Drives the scheme form's dialogs from scheme 7941 through ConfigForms, loaded with 7101. Each
 * step takes the form opened by the previous action from ConfigForms.last. It picks values in F7
 * lists, edits a condition in frm_condition and checks what the dialogs write back to the plan's
 * row.
 */
package kd.fi.frm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class BizAssistFormTest {

    @Test
    void dialogLimitsChoicesEditsConditionAndReturnsJson() {
        ConfigForms.load(7101);
        FormView plan = ConfigForms.open("frm_reconciliation_scheme", 7941L);
        plan.getModel().setValue("amounttype1", new Object[] {7901L}, 0);
        plan.click("bizassist2");
        FormView dialog = ConfigForms.last();
        assertEquals("frm_biz_assist", dialog.getFormId());
        IDataModel d = dialog.getModel();
        d.createNewEntryRow("entryentity");
        dialog.showF7("bizassist", 0);
        ListView f7 = (ListView) ConfigForms.last();
        // The F7 offers exactly one choice for this row.
        assertEquals(1, f7.getRows().size());
        f7.clickRow(0);
        dialog.click("conditiondesc");
        FormView condition = ConfigForms.last();
        assertEquals("frm_condition", condition.getFormId());
        condition.getModel().setValue("expression", "number = 'TM1'");
        condition.click("btnok");
        // The condition returned from frm_condition shows in the dialog's conditiondesc.
        assertEquals("number = 'TM1'", d.getValue("conditiondesc", 0));
        dialog.click("btnok");

        // The plan's text joins entity number, name and condition as "entity,name(condition);".
        assertEquals("bd_material,物料(number = 'TM1');", plan.getModel().getValue("bizassist2", 0));
        String tag = (String) plan.getModel().getValue("bizassistinfo_tag", 0);
        assertTrue(tag.startsWith("[{\"assistId\":\"bd_material\",\"conditionTag\":"), tag);

        // Reopening the dialog restores the chosen material and condition from the stored tag.
        plan.click("bizassist2");
        FormView again = ConfigForms.last();
        assertEquals("bd_material", ((DynamicObject) again.getModel().getValue("bizassist", 0)).getPkValue());
        assertEquals("number = 'TM1'", again.getModel().getValue("conditiondesc", 0));
        again.click("btncancel");
    }

    @Test
    void assistTypeDialogReturnsTheTypesToThePlan() {
        ConfigForms.load(7101);
        FormView plan = ConfigForms.open("frm_reconciliation_scheme", 7941L);
        plan.getModel().createNewEntryRow("basedataentry");
        plan.click("mulassist2infodesc");
        FormView dialog = ConfigForms.last();
        assertEquals("frm_reconplan_mulassist", dialog.getFormId());
        dialog.getModel().createNewEntryRow("entryentity");
        dialog.showF7("bizassist", 0);
        ListView types = (ListView) ConfigForms.last();
        assertEquals(1, types.getRows().size());
        types.clickRow(0);
        dialog.showF7("bizassist", 0);
        ListView f7 = (ListView) ConfigForms.last();
        // After the only allowed type is picked, reopening the F7 on the same row lists nothing,
        // because chosen types are excluded.
        assertEquals(0, f7.getRows().size());
        f7.close();
        dialog.click("conditiondesc");
        FormView condition = ConfigForms.last();
        // The condition dialog is given the type's value source entity, bd_material.
        assertEquals("bd_material", condition.getFormShowParameter().getCustomParam("entitynumber"));
        condition.getModel().setValue("expression", "number = 'TM1'");
        condition.click("btnok");
        dialog.click("btnok");
        String tag = (String) plan.getModel().getValue("mulassist2info_tag", 0);
        // Here the tag's assistId holds the type id 7701, not an entity number as in the business
        // assist tag.
        assertTrue(tag.startsWith("[{\"assistId\":\"7701\",\"conditionTag\":\"{"), tag);
        assertEquals("TWL,物料(number = 'TM1');", plan.getModel().getValue("mulassist2infodesc", 0));
    }
}
