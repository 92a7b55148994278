// Stand-in for the host platform: the grid of an entry of the data model, with cell/row click listeners and paging.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends AbstractGrid {
    private String entryKey;
    private boolean splitPage;
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public EntryGrid() {
    }

    public String getEntryKey() { return entryKey == null ? key : entryKey; }
    public void setEntryKey(String entryKey) { this.entryKey = entryKey; }
    public void setSplitPage(boolean splitPage) { this.splitPage = splitPage; }
    public int getPageRow() { return getEntryState().getPageRows(); }

    public void addCellClickListener(CellClickListener listener) {
        if (!cellClickListeners.contains(listener)) {
            cellClickListeners.add(listener);
        }
    }

    public void addRowClickListener(RowClickEventListener listener) {
        if (!rowClickListeners.contains(listener)) {
            rowClickListeners.add(listener);
        }
    }

    public void setPageRows(int rows) {
        getEntryState().setPageRows(rows);
    }

    public void firePagerClick(int pageIndex, int rows) {
        getEntryState().setCurrentPageIndex(pageIndex);
        getEntryState().setPageRows(rows);
    }

    /** Loads a page into the model; the model already holds every row, so nothing to do here. */
    protected boolean onFetchPageData(int pageIndex, int pageRows) {
        return false;
    }

    public void bindData(Object args) {
    }

    /** The user turns to a page. */
    public void showPage(int pageIndex) {
        if (onFetchPageData(pageIndex, getPageRow())) {
            bindData(null);
        } else {
            getEntryState().setCurrentPageIndex(pageIndex);
        }
    }

    /** The user clicks a cell: the row becomes the selected and current row. */
    public void clickCell(String fieldKey, int row) {
        focus(row);
        CellClickEvent evt = new CellClickEvent(this, fieldKey, row);
        for (CellClickListener l : new ArrayList<>(cellClickListeners)) {
            l.cellClick(evt);
        }
    }

    /** The user clicks a row: the row becomes the selected and current row. */
    public void clickRow(int row) {
        focus(row);
        RowClickEvent evt = new RowClickEvent(this, row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(evt);
        }
    }

    /** The selection counts rows from the first of all pages; the current row is the row on this page. */
    private void focus(int row) {
        selectRows(getModel().getDataEntity().getDataEntityState().getEntryStartRowIndex(getEntryKey()) + row);
        getModel().setEntryCurrentRowIndex(getEntryKey(), row);
    }
}
