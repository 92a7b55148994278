/*
 * When the "confirm" control is clicked (key matched case-insensitively), collects billid,
 * voucherid, plandetailid, ruleids and printDataSet from the model into a map. It serializes the
 * map to JSON, returns it to the parent form and closes. printDataSet must be non-null, because
 * toString is called on it.
 */
package kd.fi.frm.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AnalyzeFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"confirm"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control src = (Control)evt.getSource();
        String key = src.getKey();
        if ("confirm".equalsIgnoreCase(key)){
            Map<String,Object> ret = new HashMap<>();
            ret.put("billid",getModel().getValue("billid"));
            ret.put("voucherid",getModel().getValue("voucherid"));
            ret.put("plandetailid",getModel().getValue("plandetailid"));
            ret.put("ruleids",getModel().getValue("ruleids"));
            ret.put("printDataSet",getModel().getValue("printDataSet").toString());
            getView().returnDataToParent(SerializationUtils.toJsonString(ret));
            getView().close();
        }
    }

}
