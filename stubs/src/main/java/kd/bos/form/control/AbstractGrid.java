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

    private final GridState state = new GridState();
    protected int[] selectRows = new int[0];

    public GridState getEntryState() { return state; }

    /** Column captions and the like are not shown by the runner. */
    public void setColumnProperty(String column, String property, Object value) {
    }
    public int[] getSelectRows() { return selectRows; }
    public void selectRows(int... rows) { selectRows = rows; }
}
