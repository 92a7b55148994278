/*
 * Derives accounting organization ids from the account books that exist.
 */
package kd.fi.frm.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.enums.PermissonType;

/**
 * 核算体系工具
 */
public class AccSysUtil {

    /**
     * 当前用户对实体有权限的核算组织：维护了核算账簿的组织，按 id 排序。
     * 本宿主不区分用户权限，每个用户对每个实体都有全部权限。
     *
     * @param includeDisabled 为 true 时也包括账簿已禁用的组织
     */
    public static List<Long> getAcctOrgPkList(String entityNumber, boolean includeDisabled, PermissonType permType) {
        // A null filter array reads all books, enabled or not.
        QFilter[] filters = includeDisabled ? null : new QFilter[] {new QFilter("enable", "=", Boolean.TRUE)};
        // The TreeSet drops organizations that have several books and sorts the rest ascending;
        // for example, books of orgs 5, 3 and 5 give [3, 5].
        TreeSet<Long> orgIds = new TreeSet<>();
        for (DynamicObject book : QueryServiceHelper.query("gl_accountbook", "org.id", filters)) {
            orgIds.add(book.getLong("org.id"));
        }
        return new ArrayList<>(orgIds);
    }
}
