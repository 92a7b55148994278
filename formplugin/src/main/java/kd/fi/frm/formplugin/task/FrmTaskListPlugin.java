/*
 * Swaps in FrmTaskProvider so that task list rows carry a computed elapsed-time column.
 */
package kd.fi.frm.formplugin.task;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;

public class FrmTaskListPlugin extends AbstractListPlugin {

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        //替换和增加查询过程中一些字段
        args.setListDataProvider(new FrmTaskProvider());
    }
}
