// Stand-in for the host platform: the runtime of an open list: rows of an entity through a list data provider, selection, link clicks, F7 picks.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ListView extends FormView implements IListView {
    private static final int PAGE_ROWS = 100;
    private final ListShowParameter listParam;
    private ListDataProvider provider;
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final List<String> columns = new ArrayList<>();
    private final TreeSet<Integer> selected = new TreeSet<>();
    private int focus = -1;
    private String lookUpField;
    private int lookUpRow = -1;

    public ListView(ListShowParameter param, Map<String, Object> meta, FormView parent) {
        super(param, meta, parent);
        this.listParam = param;
        this.entityId = param.getBillFormId() != null ? param.getBillFormId() : entityId;
    }

    @Override
    protected void afterRegister() {
        for (Control c : getControls()) {
            if (c instanceof kd.bos.form.control.Toolbar) {
                plugins.forEach(p -> addItemClickListener(p, c.getKey()));
            }
        }
        if (getControl("billlistap") == null) {
            BillList list = new BillList();
            list.setKey("billlistap");
            addControl(list);
        }
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeCreateListDataProvider(args);
            }
        });
        provider = args.getListDataProvider() != null ? args.getListDataProvider() : new ListDataProvider();
        provider.setEntityName(entityId);
        provider.setFilters(listParam.getListFilterParameter().getQFilters());
        provider.setSelectFields(String.join(",", columns()));
        refresh();
        Object sel = listParam.getSelectedRow();
        for (int i = 0; sel != null && i < rows.size(); i++) {
            if (String.valueOf(sel).equals(String.valueOf(rows.get(i).get("id")))) {
                selected.add(i);
            }
        }
    }

    /** id, then the header fields of the entity; base-data fields show their number and name. */
    private List<String> columns() {
        columns.clear();
        columns.add("id");
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        for (IDataEntityProperty p : type.getProperties()) {
            String name = p.getName();
            if (p instanceof EntryProp || "id".equalsIgnoreCase(name)) {
                continue;
            }
            if (p instanceof BasedataProp) {
                MainEntityType ref = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId());
                for (String sub : new String[]{"number", "name"}) {
                    if (ref.getProperties().containsKey(sub)) {
                        columns.add(name + "." + sub);
                    }
                }
            } else {
                columns.add(name);
            }
        }
        return columns;
    }

    public void setLookUpField(String field, int row) {
        this.lookUpField = field;
        this.lookUpRow = row;
    }

    /** The selected columns, then any column a data provider added. */
    public List<String> getColumns() {
        List<String> cols = new ArrayList<>(columns);
        for (IDataEntityProperty p : rows.getDynamicObjectType().getProperties()) {
            if (cols.stream().noneMatch(c -> c.equalsIgnoreCase(p.getName()))) {
                cols.add(p.getName());
            }
        }
        return cols;
    }
    public DynamicObjectCollection getRows() { return rows; }
    public boolean isSelected(int row) { return selected.contains(row); }

    /** The user clicks a row (selects or unselects it); in the plain F7 list the row is picked and the list closes. */
    public void clickRow(int row) {
        if (row < 0 || row >= rows.size()) {
            throw new IllegalArgumentException("no row " + row);
        }
        focus = row;
        if (!selected.remove(row)) {
            selected.add(row);
        }
        if (lookUpField != null && "bos_listf7".equals(formId)) {
            selected.clear();
            selected.add(row);
            returnDataToParent(getSelectedRows());
            close();
        }
    }

    /** An F7 list that returns rows puts their ids into the field it was opened for. */
    @Override
    public void close() {
        if (lookUpField != null && getReturnData() instanceof ListSelectedRowCollection && !isClosed()) {
            List<Object> ids = new ArrayList<>();
            ((ListSelectedRowCollection) getReturnData()).forEach(r -> ids.add(r.getPrimaryKeyValue()));
            boolean many = ((kd.bos.entity.datamodel.AbstractFormDataModel) getParentView().getModel()).getProperty(lookUpField)
                    instanceof kd.bos.entity.property.MulBasedataProp;
            if (!ids.isEmpty()) {
                getParentView().getModel().setValue(lookUpField, many ? ids.toArray() : ids.get(0), lookUpRow);
            }
        }
        super.close();
    }

    /** The user clicks the link in a cell; unless a plug-in cancels, the bill opens. */
    public void clickLink(String field, int row) {
        focus = row;
        Control list = getControl("billlistap");
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(list));
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billListHyperLinkClick(args);
            }
        });
        if (!args.isCancel()) {
            BillShowParameter bp = new BillShowParameter();
            bp.setFormId(entityId);
            bp.setPkId(getFocusRowPkId());
            bp.setStatus(OperationStatus.EDIT);
            bp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showForm(bp);
        }
    }

    /** List operations: new opens an empty bill, delete removes the selected rows, refresh reloads. */
    @Override
    protected OperationResult execute(String key, String type) {
        if ("new".equals(type)) {
            BillShowParameter bp = new BillShowParameter();
            bp.setFormId(entityId);
            bp.setStatus(OperationStatus.ADDNEW);
            showForm(bp);
        } else if ("delete".equals(type)) {
            List<Object> ids = new ArrayList<>();
            getSelectedRows().forEach(r -> ids.add(r.getPrimaryKeyValue()));
            OperationResult result = OperationServiceHelper.executeOperate(key, entityId, ids.toArray(), null);
            message(result.isSuccess() ? "success" : "error", key + (result.isSuccess() ? " ok" : " failed: " + result.getMessage()));
            clearSelection();
            refresh();
            return result;
        } else if ("refresh".equals(type)) {
            refresh();
        }
        return null;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection c = new ListSelectedRowCollection();
        for (int i : selected) {
            c.add(new ListSelectedRow(rows.get(i).get("id")));
        }
        return c;
    }

    @Override
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection c = new ListSelectedRowCollection();
        for (int i = 0; i < rows.size(); i++) {
            c.add(new ListSelectedRow(rows.get(i).get("id")));
        }
        return c;
    }

    @Override
    public Object getFocusRowPkId() {
        return focus >= 0 && focus < rows.size() ? rows.get(focus).get("id") : null;
    }

    @Override
    public void clearSelection() { selected.clear(); }

    @Override
    public void refresh() {
        rows = provider.getData(0, PAGE_ROWS);
        selected.removeIf(i -> i >= rows.size());
    }
}
