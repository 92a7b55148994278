// Stand-in for the host platform: saves entity objects (insert or update, entries replaced).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objs) {
        DataStore.save(objs);
        return objs;
    }
}
