// Stand-in for the host platform: hears grid cell clicks.
package kd.bos.form.control.events;

public interface CellClickListener {
    void cellClick(CellClickEvent evt);

    default void cellDoubleClick(CellClickEvent evt) {
    }
}
