/*
 * Writes a readable SELECT statement to the info log; nothing is run against the data. The
 * statement is built from the entity, fields, filters, ordering and row limit. It is prefixed by a
 * localized line naming the entity, the data source type and the rule entry id. Empty or null
 * parts are dropped from the text.
 */
package kd.fi.frm.common.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.frm.common.model.bizdata.BizDataSourceConfig;

public class TraceOQLUtil {
  private static Log logger = LogFactory.getLog(TraceOQLUtil.class);

  public static void trace(String entityName, BizDataSourceConfig cfg, String selectFields, QFilter[] filters, String orderBys, int top)
  {
    StringBuilder oql = new StringBuilder();
    String msg = ResManager.loadKDString("对账取业务数据SQL:查询实体(", "TraceOQLUtil_0", "fi-frm-mservice", new Object[0]);
    oql.append(msg).append(entityName).append(ResManager.loadKDString("，取值类型：", "TraceOQLUtil_1", "fi-frm-mservice", new Object[0]))
      .append(cfg.getType().getName()).append(ResManager.loadKDString("，取数规则分录ID：", "TraceOQLUtil_2", "fi-frm-mservice", new Object[0]))
      .append(cfg.getRuleEntryId()).append(")\r\n");
    oql.append("SELECT");
    // A negative top omits the TOP clause, while zero is kept as "TOP 0".
    if (top >= 0) {
      oql.append(" TOP ").append(top);
    }
    if ((selectFields != null) && (selectFields.length() > 0)) {
      oql.append(' ').append(selectFields);
    }
    oql.append(" FROM ").append(entityName);

    if ((filters != null) && (filters.length > 0)) {
      oql.append(" WHERE ");
      // whereEnd marks where filter text begins, so " AND " is added only between filters actually
      // written and null filters leave no extra separator.
      int whereEnd = oql.length();
      int filterCount = filters.length;
      for (int i = 0; i < filterCount; i++) {
        QFilter qfilter = filters[i];
        if (qfilter != null) {
          if (oql.length() > whereEnd) {
            oql.append(" AND ");
          }
          // Filters with nested parts are wrapped in parentheses so their inner grouping survives
          // being joined with AND.
          boolean nested = qfilter.getNests(false).size() > 0;
          if (nested) {
            oql.append('(');
          }
          oql.append(qfilter);
          if (nested)
            oql.append(')');
        }
      }
    }
    if ((orderBys != null) && (orderBys.length() > 0)) {
      oql.append(" ORDER BY ").append(orderBys);
    }
    logger.info(oql.toString());
  }
}
