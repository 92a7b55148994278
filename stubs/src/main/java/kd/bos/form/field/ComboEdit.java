// Stand-in for the host platform: the edit control of a drop-down field.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class ComboEdit extends Control {
    private List<ComboItem> comboItems = new ArrayList<>();
    private boolean mustInput;

    public void setComboItems(List<ComboItem> comboItems) { this.comboItems = comboItems; }
    public List<ComboItem> getComboItems() { return comboItems; }
    public void setMustInput(boolean mustInput) { this.mustInput = mustInput; }
}
