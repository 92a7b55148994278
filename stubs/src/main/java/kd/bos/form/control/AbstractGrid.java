// Stand-in for the host platform: a grid with paging state and column properties.
package kd.bos.form.control;

import kd.bos.form.container.Container;

public class AbstractGrid extends Container {
    public static class GridState {
        private int currentPageIndex = 1;
        private int pageRows = 50;

        public int getCurrentPageIndex() { return currentPageIndex; }
        public void setCurrentPageIndex(int currentPageIndex) { this.currentPageIndex = currentPageIndex; }
        public int getPageRows() { return pageRows; }
        public void setPageRows(int pageRows) { this.pageRows = pageRows; }
    }

    /** The state belongs to the grid of the open form, so a control a plug-in swaps in keeps its page. */
    public GridState getEntryState() {
        return ((kd.bos.mvc.form.FormView) view).gridState(key);
    }

    /** Column captions and the like are not shown by the runner. */
    public void setColumnProperty(String column, String property, Object value) {
    }
    /** The selection is kept by the data model and goes with the entry's rows. */
    public int[] getSelectRows() { return ((kd.bos.entity.datamodel.AbstractFormDataModel) getModel()).getSelectRows(key); }
    public void selectRows(int... rows) { ((kd.bos.entity.datamodel.AbstractFormDataModel) getModel()).setSelectRows(key, rows); }
}
