// Stand-in for the host platform: base data an org may use (data of the org or of its parent orgs)
// and the business orgs of an accounting system.
package kd.bos.servicehelper.basedata;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {
    /** useorg or createorg is the org or one of its parents; null if the entity has neither field. */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return getBaseDataFilter(entity, Arrays.asList(orgId), true);
    }

    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean withParents) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Set<Long> orgs = new LinkedHashSet<>();
        for (Long org : orgIds) {
            for (Long o = org; o != null && o != 0L && orgs.add(o) && withParents; ) {
                DynamicObject row = QueryServiceHelper.queryOne("bos_org", "parent", new QFilter("id", "=", o).toArray());
                o = row == null ? null : row.getLong("parent");
            }
        }
        QFilter filter = null;
        for (String field : new String[] {"useorg", "createorg"}) {
            if (type.getProperty(field) != null) {
                filter = filter == null ? new QFilter(field, "in", orgs) : filter.or(new QFilter(field, "in", orgs));
            }
        }
        return filter;
    }

    /** Rows {bizacctorg, bizorg} of the accounting system for the given accounting orgs. */
    public static DynamicObjectCollection getAccountingSysBizOrg(Long accountingSysId, Long[] acctOrgIds) {
        return QueryServiceHelper.query("bd_accountingsys", "bizorgentry.bizacctorg bizacctorg, bizorgentry.bizorg bizorg",
                new QFilter[] {new QFilter("id", "=", accountingSysId), new QFilter("bizorgentry.bizacctorg", "in", acctOrgIds)});
    }
}
