/*
 * Handles the list of common filter records stored as "frm_rec_common_filter", letting the user
 * pick, create, edit, delete and refresh them. The two toolbar items return the selected rows to
 * the caller or refresh the list. The "clicknew" and "clickdelete" labels open an empty edit form
 * or delete the selected rows. Every edit form opens modally with four custom parameters copied
 * from this list's own show parameter, and any child form that closes triggers a refresh.
 */
package kd.fi.frm.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class AiRecCommonFilterList  extends AbstractListPlugin {
    private static final String BTNRETURNDATA = "btnreturndata";
    private static final String  BTNDEL = "btndel";
    private static final String BTNREFRESH  = "btnrefresh";
    /**
     * Form id used both to open the edit form and as the entity for the delete operation.
     */
    private static final String AI_REC_COMMON_FILTER = "frm_rec_common_filter";


    @Override
    public void registerListener(EventObject e) {
        // The two label keys are registered with the toolbar keys so that click() is called for
        // them as well.
        super.registerListener(e);
        //注册相关按键事件
        this.addClickListeners(new String[]{BTNRETURNDATA, BTNDEL, BTNREFRESH,"clicknew","clickdelete"});
    }

    @Override
    public void itemClick(ItemClickEvent e){
        super.itemClick(e);
        final String key = e.getItemKey();
        // Only the return and refresh items act here; other item keys get only the base handling.
        switch (key) {
            case BTNRETURNDATA:
                returnData();
                break;
            case BTNREFRESH:
                refreshData();
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // Only Label sources are handled, so clicks on other registered controls do nothing here.
        if(evt.getSource() instanceof Label){
            Label label = (Label)evt.getSource();
            switch (label.getKey()) {
                // Passing 0 tells showEditView to skip setPkId, so the form opens as a new record.
                case "clicknew":
                    //新增菜单
                    showEditView(0L);
                    break;
                case "clickdelete":
                    //删除菜单
                    delData();
                    break;
            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Refreshes after every child form closes, whatever its action id or return data, so new
        // or edited records show up in the list.
        refreshData();
    }

    /**
     * Opens the filter bill modally, for a new record when id is 0 or for the record with that key
     * otherwise. The close callback "closeform" comes back through closedCallBack, which refreshes
     * the list.
     */
    private void showEditView(long id) {
        IFormView view = this.getView();
        Object amountTypeIdNameCol = view.getFormShowParameter().getCustomParam("amountTypeIdNameCol");
        Object amountTypeDims = view.getFormShowParameter().getCustomParam("amountTypeDims");
        Object amtTypePk = view.getFormShowParameter().getCustomParam("amtTypePk");
        Object dataType = view.getFormShowParameter().getCustomParam("datatype");

        BillShowParameter parameter = new BillShowParameter();
        HashMap<String, Object> dataMap = new HashMap<>();
        if(id != 0L){
            parameter.setPkId(id);
        }
        // The id always goes to the form as text, so a new record receives "0".
        dataMap.put("id",String.valueOf(id));
        parameter.setCustomParams(dataMap);
        parameter.setFormId(AI_REC_COMMON_FILTER);

        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("amountTypeIdNameCol",amountTypeIdNameCol);
        parameter.setCustomParam("amountTypeDims",amountTypeDims);
        parameter.setCustomParam("amtTypePk",amtTypePk);
        parameter.setCustomParam("datatype",dataType);
        parameter.setCloseCallBack(new CloseCallBack(this, "closeform"));
        this.getView().showForm(parameter);
    }

    /**
     * Deletes all selected records in one "delete" operation. An empty selection throws before
     * anything runs. Each primary key is cast to Long and collected in a set, so duplicate
     * selections are sent once.
     */
    private void delData() {
        IListView listView = (IListView)this.getView();
        BillList list = this.getControl("billlistap");
        ListSelectedRowCollection collection = listView.getSelectedRows();
        if (collection.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请先选择要删除的数据", "AiRecCommonFilterList_0", "fi-ai-formplugin", new Object[0]));
        } else {
            Set<Object> removeIds = new HashSet<>();
            for (ListSelectedRow viewRow : collection) {
                Long viewId = (Long) viewRow.getPrimaryKeyValue();
                removeIds.add(viewId);
            }

            OperationResult result = OperationServiceHelper.executeOperate("delete", AI_REC_COMMON_FILTER, removeIds.toArray(), null);
            // On success the selection is cleared on both the list view and the bill list control,
            // and the list is reloaded so the removed rows disappear.
            if (result.isSuccess()) {
                ((IListView)this.getView()).clearSelection();
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "AiRecCommonFilterList_1", "fi-ai-formplugin", new Object[0]));
                listView.refresh();
                list.clearSelection();
            } else {
                // Any failed result is reported to the user as the rule being in use.
                throw new KDBizException(ResManager.loadKDString("规则已被使用无法删除", "AiRecCommonFilterList_2", "fi-ai-formplugin", new Object[0]));
            }
        }
    }

    /**
     * If the list has no rows at all, an empty collection is returned. Otherwise the current
     * selection is returned, which may itself be empty. The view closes in both cases.
     */
    private void returnData() {
        IListView listView = (IListView)this.getView();
        ListSelectedRowCollection collection = new ListSelectedRowCollection();
        if (!listView.getCurrentListAllRowCollection().isEmpty()) {
            collection = listView.getSelectedRows();
        }
        this.getView().returnDataToParent(collection);
        this.getView().close();
    }

    private void refreshData() {
        IListView listView = (IListView)this.getView();
        BillList list = this.getControl("billlistap");
        listView.refresh();
        list.clearSelection();
    }

    public void billListHyperLinkClick(HyperLinkClickArgs e) {
        HyperLinkClickEvent hyperLinkClickEvent = e.getHyperLinkClickEvent();
        BillList list = (BillList)hyperLinkClickEvent.getSource();
        IListView view = (IListView)list.getView();
        String formId = view.getFormShowParameter().getFormId();
        // Only the F7 variant of the list is intercepted. The default hyperlink action is
        // cancelled, and the focused row opens in the modal edit form instead.
        if ("frm_rec_common_filterf7".equals(formId)) {
            e.setCancel(true);
            //获取当前单击单据主键
            long pkid = (Long)((IListView)this.getView()).getFocusRowPkId();
            showEditView(pkid);
        }
    }
}
