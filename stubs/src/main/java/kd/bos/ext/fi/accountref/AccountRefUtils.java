// Stand-in for the host platform: the account table of an org's enabled account book of a book type.
package kd.bos.ext.fi.accountref;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AccountRefUtils {
    public static Long getCurPeriodAccountTableId(Long orgId, Long bookTypeId, Long periodId) {
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "accounttable", new QFilter[] {
                new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId), new QFilter("enable", "=", true)});
        return book == null ? null : book.getLong("accounttable");
    }
}
