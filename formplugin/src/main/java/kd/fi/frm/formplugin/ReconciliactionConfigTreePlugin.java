/*
 * Extends the rule bill form with three hooks: new rules take their defaults from the opener's
 * custom parameters, a successful save hands the rule id to the parent page's cache, and a click
 * on the filter control opens a modal preview whose close callback writes the chosen filter into
 * the current entry row. The click and close steps pair up through one shared key.
 */
package kd.fi.frm.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;

/**
 * 取数规则（frm_recdatarule）：对账方案打开时带入应用与使用组织，保存后把规则 id 交回方案；
 * 点击分录的数据过滤打开该行的取数预览，预览关闭时把过滤条件写回该行。
 * Declares no tree handlers, so it compiles only because every TreeNodeClickListener method has a
 * default body.
 */
public class ReconciliactionConfigTreePlugin extends AbstractBillPlugIn implements TreeNodeClickListener {

    /**
     * One key serves as the clicked control key, the close-callback action id and the entry field
     * holding the filter description, so click and closedCallBack match on it.
     */
    private static final String DATA_FILTER = "datafilter";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click never gets events from the filter control.
        this.addClickListeners(new String[]{DATA_FILTER});
    }

    /** 新增或复制的规则取方案传入的应用（bizApp）与使用组织（useOrg） */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Object bizApp = showParameter.getCustomParam("bizApp");
        if (bizApp != null) {
            this.getModel().setValue("bizapp", bizApp);
        }
        String useOrg = (String) showParameter.getCustomParam("useOrg");
        // Both empty and "0" mean no organization is passed; any other non-numeric text makes
        // Long.valueOf throw.
        if (StringUtils.isNotEmpty(useOrg) && !"0".equals(useOrg)) {
            this.getModel().setValue("createorg", Long.valueOf(useOrg));
            this.getModel().setValue("useorg", Long.valueOf(useOrg));
        }
    }

    /** 保存成功后把规则 id 放入父页面缓存 ruleId，方案关闭回调据此取规则 */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if ("save".equals(e.getOperateKey()) && e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            IPageCache parentPageCache = this.getView().getParentView().getService(IPageCache.class);
            // The primary key is stored as text, so the parent must parse it back into an id.
            parentPageCache.put("ruleId", String.valueOf(this.getModel().getDataEntity().getPkValue()));
        }
    }

    /** 已保存分录行的数据过滤：打开取数预览 */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!DATA_FILTER.equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        int row = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject entry = this.getModel().getEntryRowEntity("entryentity", row);
        DynamicObject bizObj = entry == null ? null : entry.getDynamicObject("bizobj");
        // A zero id marks a row that has not been saved yet, and it opens no preview.
        if (bizObj == null || entry.getLong("id") == 0L) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("frm_rec_preview");
        showParameter.setCustomParam("ruleEntryId", entry.getPkValue());
        showParameter.setCustomParam("bizobj", bizObj.getString("number"));
        // Each pair passes the stored tag value and the visible description, so the preview can
        // show the current amount and filter.
        showParameter.setCustomParam("amount", entry.getString("amount_tag"));
        showParameter.setCustomParam("amountdesc", entry.getString("amount"));
        showParameter.setCustomParam(DATA_FILTER, entry.getString("datafilter_tag"));
        showParameter.setCustomParam("datafilterdesc", entry.getString(DATA_FILTER));
        showParameter.setCloseCallBack(new CloseCallBack(this, DATA_FILTER));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /** 预览返回的过滤条件写回当前行 */
    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Return data that is not a Map leaves the row unchanged.
        if (DATA_FILTER.equals(e.getActionId()) && e.getReturnData() instanceof Map) {
            Map<String, Object> ret = (Map<String, Object>) e.getReturnData();
            // The row is read again at close time, so the result goes to whichever row is current
            // then.
            int row = this.getModel().getEntryCurrentRowIndex("entryentity");
            this.getModel().setValue("datafilter_tag", ret.get("dataFilterTag"), row);
            this.getModel().setValue(DATA_FILTER, ret.get("dataFilterDesc"), row);
        }
    }
}
