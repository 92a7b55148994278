/*
 * Reads voucher links for any entity other than a cash, bank or ar/ap journal directly from
 * ai_daptracker, with no join. It returns tracker rows whose bill type, org and period match the
 * parameter, as entity, sourcebillid and voucherid.
 */
package kd.fi.frm.common.relation;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.fi.frm.common.model.FrmLogger;
import kd.fi.frm.common.util.FrmQueryServiceHelper;

public class DaptrackerService extends AbstractRelationService {
    private static final String DAP = "ai_daptracker";
    /**
     * 日志输出对象
     */
    private FrmLogger frmLogger;

    public DaptrackerService(FrmLogger frmLogger) {
        this.frmLogger = frmLogger;
    }

    @Override
    public DataSet getRelation(RelationParam param) {
        // The three filters are ANDed. The bill type is compared with the source entity string as
        // given.
        QFilter[] dapFilters = {new QFilter("org", "in", param.getBizOrgs())
                , new QFilter("period", "=", param.getPeriodId())
                , new QFilter("billtype", "=", param.getSourceEntity())};

        return FrmQueryServiceHelper.queryDataSet(frmLogger, getClass().getName(), DAP, "billtype entity, sourcebillid, voucherid", dapFilters, null);
    }
}
