// Stand-in for the host platform: application parameters stored in bos_appparam (org 0 = all orgs);
// "true"/"false" are read as Boolean.
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {
    public static Object loadAppParameterFromCache(AppParam param, String key) {
        DynamicObjectCollection rows = QueryServiceHelper.query("bos_appparam", "orgid, paramvalue", new QFilter[] {
                new QFilter("appid", "=", param.getAppId()), new QFilter("paramkey", "=", key),
                new QFilter("orgid", "in", new Long[] {param.getOrgId(), 0L})}, "orgid desc");
        if (rows.isEmpty()) {
            return null;
        }
        String value = rows.get(0).getString("paramvalue");
        return "true".equals(value) || "false".equals(value) ? Boolean.valueOf(value) : value;
    }
}
