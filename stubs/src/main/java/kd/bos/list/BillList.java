// Stand-in for the host platform: the row grid of a list form.
package kd.bos.list;

import kd.bos.form.control.Control;

public class BillList extends Control {
    public void clearSelection() {
        ((IListView) view).clearSelection();
    }
}
