/*
 * Drives the common filter settings form and its list, checking how chosen reconciliation
 * dimensions become field map rows bound to bill fields, and in which order the save checks fire.
 * Both tests begin with ConfigForms.load(7101), which runs config.sql only on its first call in a
 * run and then sets the request org. The second test creates, reopens and deletes a record through
 * the list. It then selects filter 7911 through the F7 that the data rule form 7921 opens.
 */
package kd.fi.frm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.field.ComboEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class CommonFilterFormTest {

    /**
     * Collects the values of a ComboEdit's items in their order, so an assertion can compare the
     * exact option list, including a leading empty option.
     */
    private static List<String> items(FormView v, String key) {
        List<String> l = new ArrayList<>();
        ((ComboEdit) v.getControl(key)).getComboItems().forEach(i -> l.add(i.getValue()));
        return l;
    }

    @Test
    void dimensionsMapToBillFieldsAndSaveChecks() {
        ConfigForms.load(7101);
        // Opens a new record (pk null) with custom param datatype set to 2; the first save error
        // asserted below is the one tied to the debit amount fetch type.
        FormView f = ConfigForms.open("frm_rec_common_filter", null, "datatype", 2);
        IDataModel m = f.getModel();
        m.setValue("number", "CF7");
        m.setValue("bizobj", "tst_cfbill");
        // Choosing bizobj fills both combos from that bill's fields: period gets an empty choice
        // plus period, and bizdate gets only bizdate.
        assertEquals(List.of("", "period"), items(f, "period"));
        assertEquals(List.of("bizdate"), items(f, "bizdate"));
        // Nine dimensions exceed the limit of eight, so the form reports an error and builds no
        // fieldmapentry rows.
        m.setValue("assist", new Object[] {"d1", "d2", "d3", "d4", "d5", "d6", "d7", "d8", "d9"});
        assertEquals("error: 对账维度不能超过8个，请重新选择！", ConfigForms.lastMessage(f));
        assertTrue(m.getEntryEntity("fieldmapentry").isEmpty());
        // One dimension yields field map row 0 with entityid bd_material, and the basedata0 column
        // becomes visible with the bill field material as its option.
        m.setValue("assist", new Object[] {"bd_material"});
        assertEquals(List.of("", "material"), items(f, "basedata0"));
        assertEquals("bd_material", m.getValue("entityid", 0));
        assertTrue(f.isVisible("basedata0"));

        // The first save stops because period and bizdate are both empty.
        f.invokeOperation("save");
        assertEquals("error: 取数类型为借方金额时，会计期间、业务日期不能同时为空，请检查!", ConfigForms.lastMessage(f));
        // Period and bizdate exclude each other: setting one clears the other, as the two null
        // checks show.
        m.setValue("period", "period");
        m.setValue("bizdate", "bizdate");
        assertNull(m.getValue("period"));
        m.setValue("period", "period");
        assertNull(m.getValue("bizdate"));
        // The next check is that the number is unique within the bill object, and CF7 already
        // exists there.
        f.invokeOperation("save");
        assertEquals("error: 业务对象[测试应收单]已存在编码[CF7]的通用设置，请检查", ConfigForms.lastMessage(f));
        m.setValue("number", "CF8");
        f.invokeOperation("save");
        // Then every dimension row needs a bill field, and basedata0 of row 0 is still empty.
        assertEquals("error: 存在未指定的对账维度", ConfigForms.lastMessage(f));
        m.setValue("basedata0", "material", 0);
        f.invokeOperation("save");
        assertEquals("success: save ok", ConfigForms.lastMessage(f));
        // Reads the stored record back by its number to confirm that the mapped field was saved.
        assertEquals("material", QueryServiceHelper.queryOne("frm_rec_common_filter", "entryentity.basedata0",
                new QFilter("number", "=", "CF8").toArray()).getString("entryentity.basedata0"));
        // A dimension added after the save is appended as row 1.
        m.setValue("assist", new Object[] {"bd_material", "tst_cfbill"});
        assertEquals("tst_cfbill", m.getValue("entityid", 1), "a dimension added after the save stays");
    }

    @Test
    void listCreatesOpensDeletesAndReturnsSelection() {
        ConfigForms.load(7101);
        ListShowParameter lp = new ListShowParameter();
        lp.setBillFormId("frm_rec_common_filter");
        // The list opens under the portal; rows holds the count before the insert, so the new
        // record is expected at index rows.
        ListView list = (ListView) FormView.open(lp, FormView.portal());
        int rows = list.getRows().size();
        // clicknew opens a new bill form, which becomes the newest open view.
        list.click("clicknew");
        FormView bill = ConfigForms.last();
        bill.getModel().setValue("number", "CF9");
        bill.invokeOperation("save");
        bill.close();
        assertEquals(rows + 1, list.getRows().size());
        // Clicking the number link of the new row opens that record again.
        list.clickLink("number", rows);
        assertEquals("CF9", ConfigForms.last().getModel().getValue("number"));
        ConfigForms.last().close();
        list.clickRow(rows);
        list.click("clickdelete");
        assertEquals("success: 删除成功", ConfigForms.lastMessage(list));
        assertEquals(rows, list.getRows().size());
        // A refresh clears the selection that clicking row 0 made.
        list.clickRow(0);
        list.itemClick("toolbarap", "btnrefresh");
        assertTrue(list.getSelectedRows().isEmpty());

        // Data rule 7921 opens the F7 of its commonfilter field, which uses the separate f7 form
        // id.
        FormView rule = ConfigForms.open("frm_recdatarule", 7921L);
        rule.showF7("commonfilter", 0);
        ListView f7 = (ListView) ConfigForms.last();
        assertEquals("frm_rec_common_filterf7", f7.getFormId());
        // Selects the row with id 7911, wherever it sits in the list.
        for (int i = 0; i < f7.getRows().size(); i++) {
            if (f7.getRows().get(i).getLong("id") == 7911L) {
                f7.clickRow(i);
            }
        }
        // Returning data hands back the selected primary keys and closes the F7.
        f7.itemClick("toolbarap", "btnreturndata");
        assertEquals(7911L, ((ListSelectedRowCollection) f7.getReturnData()).get(0).getPrimaryKeyValue());
        assertTrue(f7.isClosed());
    }
}
