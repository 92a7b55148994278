/*
 * Reuses the period-close reconciliation and changes only two inputs: the period, taken from the
 * account book's start period, and the amount types, limited to the initial types.
 */
package kd.fi.frm.mservice.impl;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;

/**
 * 初始化对账：以账簿启用期间为期间，业务初始化数据对总账启用期间的期初余额
 */
public class ReconciliationInitService extends ReconciliationPeriodCloseService {

    public ReconciliationInitService(ReconciliationParamModel paramModel) {
        super(paramModel);
    }

    @Override
    protected Long resolvePeriodId() {
        QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId)};
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "startperiod.id", filters);
        // When no gl_accountbook row matches the org and book type, the caller's period is kept;
        // the chosen id is also written back into paramModel so both hold the same period.
        Long startPeriodId = book == null ? paramModel.getPeriodId() : Long.valueOf(book.getLong("startperiod.id"));
        paramModel.setPeriodId(startPeriodId);
        return startPeriodId;
    }

    @Override
    protected Set<Integer> dataTypes() {
        return BizDataTypeEnum.getInitTypes();
    }
}
