package kd.fi.frm.common.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;

/**
 * 对账应用与核算账簿的业务账簿配置，由 RecAccountBookUtil 的应用字段及核算账簿元数据生成：
 * 字段所引用的实体为业务账簿实体，字段的多选表为关联表，业务账簿上引用组织的字段为业务组织字段
 */
public class DapCache {
    private static final String ACCOUNT_BOOK = "gl_accountbook";
    private static final String ORG = "bos_org";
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
        Map<String, AppBookConfig> configs = new HashMap<>(appFields.size());
        for (Map.Entry<String, String> appField : appFields.entrySet()) {
            Map<String, Object> field = findField(ACCOUNT_BOOK, appField.getValue(), null);
            if (field == null) {
                continue;
            }
            AppBookConfig config = new AppBookConfig();
            config.bookEntity = (String) field.get("entity");
            config.acctBookEnryTableName = (String) field.get("table");
            if (ORG.equals(config.bookEntity)) {
                config.bookEntityOrgField = "id";
            } else {
                Map<String, Object> orgField = findField(config.bookEntity, null, ORG);
                config.bookEntityOrgField = orgField == null ? "org" : (String) orgField.get("key");
            }
            configs.put(appField.getKey(), config);
        }
        return Collections.unmodifiableMap(configs);
    }

    /** 按字段名或引用实体查找实体元数据中的表头字段 */
    private static Map<String, Object> findField(String entity, String key, String refEntity) {
        List<Map<String, Object>> fields = (List<Map<String, Object>>) EntityMetadataCache.getDataEntityType(entity).getMetadataJson().get("fields");
        for (Map<String, Object> field : fields) {
            if ((key != null && key.equalsIgnoreCase((String) field.get("key")))
                    || (refEntity != null && refEntity.equals(field.get("entity")))) {
                return field;
            }
        }
        return null;
    }
}
