// Stand-in for the host platform: the root of the organisation tree (the org without a parent).
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
    public static long getRootOrgId() {
        QFilter noParent = new QFilter("parent", "=", 0L).or(new QFilter("parent", "is null", null));
        DynamicObjectCollection roots = QueryServiceHelper.query("bos_org", "id", noParent.toArray(), "id");
        return roots.isEmpty() ? 0L : roots.get(0).getLong("id");
    }
}
