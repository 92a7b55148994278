// Stand-in for the host platform: the edit control of a base-data field; it opens the F7 list.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void fireBeforeF7Select(BeforeF7SelectEvent evt) {
        for (BeforeF7SelectListener l : new ArrayList<>(listeners)) {
            l.beforeF7Select(evt);
        }
    }
}
