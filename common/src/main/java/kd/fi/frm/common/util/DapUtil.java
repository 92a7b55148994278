/*
 * Resolves which accounting organisations serve a business organisation, and collects the names of
 * an entity type's split-able fields. getAcctOrgIncludeSelf takes the accounting orgs mapped in
 * accounting systems plus the org itself, and keeps those that own an account book marked as a
 * business unit. Only when none remain and no mapping numbered 2012@2013 exists does it fall back
 * to organisation relations. The field helpers walk entity metadata, and getEntityTypeByNumber
 * loads a type from the metadata cache.
 */
package kd.fi.frm.common.util;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DapUtil {

    //会计系统
    public static final String BD_ACCOUNTINGSYS="bd_accountingsys";
    /**
     * 查询对应的业务组织关联的会计主体（包括自己）
     */
    public static Set<Long> getAcctOrgIncludeSelf(long bizOrgID) {
        Set<Long> set = getAcctOrgsFromAccountingSys(bizOrgID);
        // 核算组织加入自己
        set.add( bizOrgID);
        // 判断是否是核算组织
        Set<Long> newSet = filterByAcctBook(set);
        // The relation fallback runs only when the account-book filter left nothing and the
        // mapping check does not disable it. Its result is filtered the same way, and an empty
        // relation set keeps the empty result.
        if (newSet.size()==0 && !stopBizRelation()) {
            // 兼容组织关系的方式
            Set<Long> accOrgs = getAcctOrgIds(bizOrgID);
            if (accOrgs.size() > 0) {
                newSet = filterByAcctBook(accOrgs);
            }
        }
        return newSet;
    }

    /**
     * 存在编码为2012@2013的映射时停用财务组织关系
     *
     * @return true停用 false启用
     */
    private static boolean stopBizRelation() {
        QFilter filter = new QFilter("number", QCP.equals, "2012@2013");
        return QueryServiceHelper.exists("ai_basedatamapping", new QFilter[]{filter});
    }

    /**
     * 过滤并采集核算账簿维护的核算组织
     */
    private static Set<Long> filterByAcctBook(Set<Long> set) {
        // Keeps only orgs owning a gl_accountbook record whose isbizunit flag is true; an org with
        // several books appears once because the result is a set.
        QFilter orgFilter = new QFilter("org", QCP.in, set);
        QFilter bizUnitFilter = new QFilter("isbizunit", QCP.equals, true);
        DynamicObjectCollection coll = QueryServiceHelper.query("gl_accountbook", "org.id", new QFilter[]{orgFilter
                , bizUnitFilter});
        Set<Long> newSet = new HashSet<>();
        for (DynamicObject book : coll) {
            newSet.add(book.getLong("org.id"));
        }
        return newSet;
    }

    /**
     * 从会计系统中查询业务对应的会计组织。
     */
    private static Set<Long> getAcctOrgsFromAccountingSys(long bizOrgID) {
        String selectFields = "id,bizorgentry.bizorg bizorg,bizorgentry.bizacctorg bizacctorg";
        QFilter bizOrgFilter = new QFilter("bizorgentry.bizorg", QCP.equals, bizOrgID);
        DynamicObjectCollection bizColl = QueryServiceHelper.query(BD_ACCOUNTINGSYS, selectFields,
                new QFilter[]{bizOrgFilter});
        // Each row is one matching bizorgentry line, so every accounting system that lists this
        // business org contributes its accounting org.
        return bizColl.stream().map(e -> e.getLong("bizacctorg")).collect(Collectors.toSet());
    }

    private static Set<Long> getAcctOrgIds(long bizOrgID) {
        Set<Long> set = new HashSet<>();
        //组织关系中业务组织--->核算组织关系类型为 10
        QFilter relationTypeFilter = new QFilter("typerelation.totype", QCP.equals,"10");
        QFilter fromOrgFilter = new QFilter("fromorg", QCP.equals,bizOrgID);
        DynamicObjectCollection bizOrgColl = QueryServiceHelper.query("bos_org_orgrelation", "fromorg,toorg,id",
                new QFilter[]{fromOrgFilter,relationTypeFilter});
        // Returns an empty set, never null, when no relation rows are found.
        if (null == bizOrgColl || bizOrgColl.size() == 0) {
            return set;
        }
        for (DynamicObject relation : bizOrgColl) {
            set.add(relation.getLong("toorg"));
        }
        return set;
    }

    /**
     * 获取单据下所有可分单的字段，包括分录中的字段。
     */
    public static Set<String> getVchFields(IDataEntityType entityType) {
        Set<String> fields = new HashSet<>();
        for (IDataEntityProperty property : entityType.getProperties()) {
            // Entry and sub-entry fields are merged into the same flat set by bare name, so equal
            // names in different entries collapse into one.
            if (property instanceof EntryProp || property instanceof SubEntryProp) {
                IDataEntityType childEntity = ((EntryProp) property).getItemType();
                fields.addAll(getVchFields(childEntity));
            } else {
                // Only properties implementing IFieldHandle count; other non-entry properties are
                // left out.
                if (property instanceof IFieldHandle) {
                    fields.add(property.getName());
                }
            }
        }
        return fields;
    }


    /**
     * 根据编码获取实体类型
     */
    public static MainEntityType getEntityTypeByNumber(Object number) {

        MainEntityType srcMainET = null;
        // Returns null for a null number; any other value is looked up by its toString text.
        if (number != null) {
            String entityNumber = number.toString();
            srcMainET = EntityMetadataCache.getDataEntityType(entityNumber);
        }
        return srcMainET;
    }
}
