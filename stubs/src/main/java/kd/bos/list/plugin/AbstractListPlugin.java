// Stand-in for the host platform: base of list plug-ins.
package kd.bos.list.plugin;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractListPlugin extends AbstractFormPlugin {
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) { }
    public void billListHyperLinkClick(HyperLinkClickArgs args) { }
}
