// Stand-in for the host platform: a click on a link cell of a list.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickEvent extends EventObject {
    public HyperLinkClickEvent(Object source) {
        super(source);
    }
}
