/*
 * Builds and keeps two lookup maps from an application key to its AppBookConfig: one from
 * RecAccountBookUtil's app fields and one from its org fields. Each map is built from account book
 * metadata on first use and is read-only afterwards.
 */
package kd.fi.frm.common.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * 对账应用与核算账簿的业务账簿配置，由 RecAccountBookUtil 的应用字段及核算账簿元数据生成：
 * 字段所引用的实体为业务账簿实体，字段的多选表为关联表，业务账簿上引用组织的字段为业务组织字段
 */
public class DapCache {
    private static final String ACCOUNT_BOOK = "gl_accountbook";
    private static final String ORG = "bos_org";
    /**
     * Volatile, so a map assigned by one thread is seen whole by other threads. The map is never
     * reset, so metadata changes after the first call are not picked up.
     */
    private static volatile Map<String, AppBookConfig> appConfig;
    private static volatile Map<String, AppBookConfig> orgConfig;

    public static Map<String, AppBookConfig> getAppConfig() {
        if (appConfig == null) {
            appConfig = build(RecAccountBookUtil.getAppConfig());
        }
        return appConfig;
    }

    public static Map<String, AppBookConfig> getOrgConfig() {
        if (orgConfig == null) {
            orgConfig = build(RecAccountBookUtil.getOrgConfig());
        }
        return orgConfig;
    }

    private static Map<String, AppBookConfig> build(Map<String, String> appFields) {
        MainEntityType accountBook = EntityMetadataCache.getDataEntityType(ACCOUNT_BOOK);
        Map<String, AppBookConfig> configs = new HashMap<>(appFields.size());
        for (Map.Entry<String, String> appField : appFields.entrySet()) {
            IDataEntityProperty field = accountBook.getProperty(appField.getValue());
            // Fields that are not multi-select basedata are skipped, so their keys are absent from
            // the result.
            if (!(field instanceof MulBasedataProp)) {
                continue;
            }
            AppBookConfig config = new AppBookConfig();
            config.bookEntity = ((MulBasedataProp) field).getBaseEntityId();
            config.acctBookEnryTableName = field.getAlias();
            // When the book entity is the organization entity itself, its own id serves as the
            // organization field.
            config.bookEntityOrgField = ORG.equals(config.bookEntity) ? "id" : orgField(config.bookEntity);
            configs.put(appField.getKey(), config);
        }
        return Collections.unmodifiableMap(configs);
    }

    /** 业务账簿上引用组织的字段 */
    private static String orgField(String entity) {
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
            if (p instanceof BasedataProp && ORG.equals(((BasedataProp) p).getBaseEntityId())) {
                return p.getName();
            }
        }
        // This is the fallback name when no field on the entity references the organization
        // entity.
        return "org";
    }
}
