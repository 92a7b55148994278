// Stand-in for the host platform: base of form plug-ins: access to view, model, page cache, controls, and the form events.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.mvc.form.FormView;

public class AbstractFormPlugin {
    private IFormView view;

    public void setView(IFormView view) { this.view = view; }
    public IFormView getView() { return view; }
    public IDataModel getModel() { return view.getModel(); }
    public IPageCache getPageCache() { return view.getPageCache(); }
    public <T extends Control> T getControl(String key) { return view.getControl(key); }

    public void addClickListeners(String... keys) { ((FormView) view).addClickListener(this, keys); }
    public void addItemClickListeners(String... keys) { ((FormView) view).addItemClickListener(this, keys); }

    public void initialize() { }
    public void registerListener(EventObject e) { }
    public void getEntityType(GetEntityTypeEventArgs e) { }
    public void afterCreateNewData(EventObject e) { }
    public void afterLoadData(EventObject e) { }
    public void beforeBindData(EventObject e) { }
    public void afterBindData(EventObject e) { }
    public void propertyChanged(PropertyChangedArgs e) { }
    public void afterAddRow(AfterAddRowEventArgs e) { }
    public void click(EventObject evt) { }
    public void itemClick(ItemClickEvent evt) { }
    public void beforeDoOperation(BeforeDoOperationEventArgs args) { }
    public void afterDoOperation(AfterDoOperationEventArgs e) { }
    public void closedCallBack(ClosedCallBackEvent e) { }
    public void confirmCallBack(MessageBoxClosedEvent e) { }
    public void beforeClosed(BeforeClosedEvent e) { }
    public void pageRelease(EventObject e) { }
    public void onGetControl(OnGetControlArgs e) { }
}
