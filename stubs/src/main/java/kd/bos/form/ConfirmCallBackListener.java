// Stand-in for the host platform: the callback id a confirm box answers to (delivered to the plug-ins of the view).
package kd.bos.form;

public class ConfirmCallBackListener {
    private final String callBackId;

    public ConfirmCallBackListener(String callBackId) {
        this.callBackId = callBackId;
    }

    public String getCallBackId() { return callBackId; }
}
