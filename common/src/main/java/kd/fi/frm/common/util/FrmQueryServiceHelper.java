/*
 * Runs a platform data set query and, when a logger is given, records the entity, fields, filters
 * and ordering, plus any rows that the logger's logDataSet prints.
 */
package kd.fi.frm.common.util;

import java.util.Arrays;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.model.FrmLogger;

/**
 * 查询并把查询条件及结果写入对账日志
 */
public class FrmQueryServiceHelper {

    public static DataSet queryDataSet(FrmLogger frmLogger, String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        DataSet ds = QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, orderBys);
        if (frmLogger != null) {
            // Null filters print as empty, while a null order string prints as null.
            String desc = String.format("query %s select %s where %s order by %s", entityName, selectFields,
                    filters == null ? "" : Arrays.toString(filters), orderBys);
            frmLogger.logDataSet(desc, ds);
        }
        return ds;
    }
}
