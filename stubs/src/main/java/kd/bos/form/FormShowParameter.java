// Stand-in for the host platform: what to open: form id, custom parameters, open style, close callback.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private String formId;
    private Map<String, Object> customParams = new HashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private OperationStatus status;
    private boolean hasRight;

    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    public Object getCustomParam(String key) { return customParams.get(key); }
    public void setCustomParam(String key, Object value) { customParams.put(key, value); }
    public Map<String, Object> getCustomParams() { return customParams; }
    public void setCustomParams(Map<String, Object> params) { customParams = new HashMap<>(params); }
    public OpenStyle getOpenStyle() { return openStyle; }
    public CloseCallBack getCloseCallBack() { return closeCallBack; }
    public void setCloseCallBack(CloseCallBack closeCallBack) { this.closeCallBack = closeCallBack; }
    public OperationStatus getStatus() { return status; }
    public void setStatus(OperationStatus status) { this.status = status; }
    public void setHasRight(boolean hasRight) { this.hasRight = hasRight; }
}
