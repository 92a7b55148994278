// Stand-in for the host platform: the callback id a confirm box answers to (delivered to the plug-ins of the view).
package kd.bos.form;

public class ConfirmCallBackListener {
    private final String callBackId;
    private final Object plugin;

    public ConfirmCallBackListener(String callBackId) { this(callBackId, null); }

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() { return callBackId; }
    public Object getPlugin() { return plugin; }
}
