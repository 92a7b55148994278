// Stand-in for the host platform: design metadata of a grid column; createColumns gives its column description.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.businessfield.BasedataField;

public class EntryFieldAp {
    private String key;
    private LocaleString name;
    private String fieldTextAlign;
    private String textAlign;
    private String alignSelf;
    private LocaleString width;
    private String lock;
    private boolean quickAddNew;
    private BasedataField field;

    public void setKey(String key) { this.key = key; }
    public void setName(LocaleString name) { this.name = name; }
    public void setFieldTextAlign(String fieldTextAlign) { this.fieldTextAlign = fieldTextAlign; }
    public void setTextAlign(String textAlign) { this.textAlign = textAlign; }
    public void setAlignSelf(String alignSelf) { this.alignSelf = alignSelf; }
    public void setWidth(LocaleString width) { this.width = width; }
    public void setLock(String lock) { this.lock = lock; }
    public void setQuickAddNew(boolean quickAddNew) { this.quickAddNew = quickAddNew; }
    public void setField(BasedataField field) { this.field = field; }

    public List<Object> createColumns() {
        Map<String, Object> col = new LinkedHashMap<>();
        col.put("dataIndex", key);
        col.put("header", name);
        col.put("width", width);
        col.put("textAlign", textAlign);
        col.put("fieldTextAlign", fieldTextAlign);
        col.put("alignSelf", alignSelf);
        col.put("lock", lock);
        col.put("quickAddNew", quickAddNew);
        if (field != null) {
            col.put("type", field.getColumnType());
            col.put("baseEntityId", field.getBaseEntityId());
            col.put("displayProp", field.getDisplayProp());
            col.put("mustInput", field.isMustInput());
        }
        List<Object> cols = new ArrayList<>();
        cols.add(col);
        return cols;
    }
}
