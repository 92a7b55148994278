// Stand-in for the host platform: the save operation as the source of form operation events.
package kd.bos.entity.operate;

import kd.bos.form.operate.formop.FormOperate;

public class Save extends FormOperate {
    public Save() {
        super("save");
    }
}
