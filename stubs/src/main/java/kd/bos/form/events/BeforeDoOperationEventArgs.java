// Stand-in for the host platform: before a form operation runs; a plug-in may cancel it.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeDoOperationEventArgs extends EventObject {
    private boolean cancel;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    /** The plug-ins show their own notification; the runtime shows nothing more. */
    public void setCancelMessage(String cancelMessage) { }
}
