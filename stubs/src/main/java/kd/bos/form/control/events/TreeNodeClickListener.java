// Stand-in for the host platform: hears tree node clicks (no node clicks happen here).
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
}
