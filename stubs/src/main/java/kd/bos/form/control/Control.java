// Stand-in for the host platform: a control of a form, known by its key.
package kd.bos.form.control;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class Control {
    protected String key;
    protected IFormView view;
    private Map<String, Object> meta;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public IFormView getView() { return view; }
    public void setView(IFormView view) { this.view = view; }
    public IDataModel getModel() { return view == null ? null : view.getModel(); }

    /** The control's entry in the form metadata (may be null). */
    public Map<String, Object> getMeta() { return meta; }
    public void setMeta(Map<String, Object> meta) { this.meta = meta; }
}
