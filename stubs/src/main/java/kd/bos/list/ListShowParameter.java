// Stand-in for the host platform: show parameter of a list (also of an F7 list).
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private Object selectedRow;

    public ListShowParameter() { setFormId("bos_list"); }

    public String getBillFormId() { return billFormId; }
    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }
    public ListFilterParameter getListFilterParameter() { return listFilterParameter; }
    public Object getSelectedRow() { return selectedRow; }
    public void setSelectedRow(Object selectedRow) { this.selectedRow = selectedRow; }
}
