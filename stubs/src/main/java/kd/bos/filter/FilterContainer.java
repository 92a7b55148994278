// Stand-in for the host platform: a filter panel whose fields open F7 lists.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

public class FilterContainer extends Control {
    private final List<BeforeFilterF7SelectListener> listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        listeners.add(listener);
    }
}
