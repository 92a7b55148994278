// Stand-in for the host platform: the end date carried by the current version of accounts, i.e.
// the latest end date among the accounts (bd_accountview); null when there are none.
package kd.fi.bd.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AccountVersionUtil {

    public static Date getEndDate() {
        Date latest = null;
        for (DynamicObject account : QueryServiceHelper.query("bd_accountview", "enddate", new QFilter[0])) {
            Date end = account.getDate("enddate");
            if (end != null && (latest == null || end.after(latest))) {
                latest = end;
            }
        }
        return latest;
    }
}
