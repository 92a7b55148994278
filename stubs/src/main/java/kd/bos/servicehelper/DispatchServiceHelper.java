// Stand-in for the host platform: calls of other applications' services, computed from the data.
// Known: bd MaterialCategoryService.getMaterialByOrgAndMaterialCategory({org: categories})
// -> {org: {category: materials of that category the org may use}}.
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class DispatchServiceHelper {
    @SuppressWarnings("unchecked")
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... params) {
        // Only this one service method is computed; any other call throws here, while the platform
        // dispatches to whichever service and method is named.
        if (!"MaterialCategoryService".equals(service) || !"getMaterialByOrgAndMaterialCategory".equals(method)) {
            throw new UnsupportedOperationException(cloud + "/" + app + "/" + service + "." + method);
        }
        Map<Long, Map<Long, Set<Long>>> result = new HashMap<>();
        for (Map.Entry<Long, Set<Long>> e : ((Map<Long, Set<Long>>) params[0]).entrySet()) {
            Map<Long, Set<Long>> byCategory = new HashMap<>();
            QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", e.getKey());
            for (DynamicObject row : QueryServiceHelper.query("bd_material", "id, group", new QFilter[] {
                    new QFilter("group", "in", e.getValue()), orgFilter})) {
                byCategory.computeIfAbsent(row.getLong("group"), k -> new HashSet<>()).add(row.getLong("id"));
            }
            result.put(e.getKey(), byCategory);
        }
        return result;
    }
}
