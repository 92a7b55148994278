/*
 * Opens task 691 from index.sql and checks that durations are shown as seconds and milliseconds in
 * the header, the plan entries and the rule entries. It also checks that selecting a plan row
 * reloads the rule entries for that plan, and that doing so leaves the model unchanged.
 */
package kd.fi.frm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;

class TaskFormTest {
    @BeforeAll
    static void load() {
        ConfigForms.script("index.sql");
    }

    /**
     * Joins one field of every row of the given entry with |, keeping row order.
     */
    private static String times(IDataModel m, String entry, String field) {
        return m.getEntryEntity(entry).stream().map(r -> r.getString(field)).collect(Collectors.joining("|"));
    }

    @Test
    void aTaskShowsTheTimeSpentOfItsPlanAndRuleEntries() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("frm_task");
        p.setPkId(691L);
        FormView v = FormView.open(p, null);
        IDataModel m = v.getModel();
        assertEquals("12秒", m.getValue("timespentdesc"));
        assertEquals("10秒|2秒", times(m, "planentry", "entrytime"));
        assertEquals("4秒500毫秒|5秒", times(m, "ruleentry", "detaitime"));
        ((EntryGrid) v.getControl("planentry")).clickRow(1);
        assertEquals("2秒", times(m, "ruleentry", "detaitime"));
        assertFalse(m.getDataChanged());
    }
}
