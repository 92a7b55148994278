package kd.fi.frm.common.relation;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.frm.common.model.FrmLogger;
import kd.fi.frm.common.util.FrmQueryServiceHelper;

public class ArapService extends AbstractRelationService {

    private FrmLogger frmLogger;

    public ArapService(FrmLogger frmLogger) {
        this.frmLogger = frmLogger;
    }

    @Override
    public DataSet getRelation(RelationParam param) {
        Set<Long> orgIds = param.getBizOrgs();
        Long periodId = param.getPeriodId();
        String entity = param.getSourceEntity();

        // The period row supplies the begin and end dates that bound the journal rows.
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period", "begindate, enddate");

        QFilter orgFilter = new QFilter("org", "in", orgIds);
        // Journal rows are kept only when bizdate falls within the period, both ends inclusive.
        QFilter dateFilter = new QFilter("bizdate", ">=", period.getDate("begindate"));
        dateFilter.and(new QFilter("bizdate", "<=", period.getDate("enddate")));


        DataSet billDs = FrmQueryServiceHelper.queryDataSet(frmLogger, getClass().getName(), entity, "id, sourcebilltype entity , sourcebillid, '" + entity + "' curr", new QFilter[]{orgFilter, dateFilter}, null);

        // ai_daptracker 关系
        QFilter periodFilter = new QFilter("period", "=", periodId);
        // Tracker rows are matched by period id rather than by dates.
        DataSet dapRelDs = FrmQueryServiceHelper.queryDataSet(frmLogger, getClass().getName(), "ai_daptracker", "billtype.number entity1,sourcebillid sourcebillid1, voucherid voucherid1,'" + entity + "' curr", new QFilter[]{orgFilter, periodFilter}, null);
        // A journal row survives only if both its source bill id and its bill type match a tracker
        // row. Its own id is returned as sourcebillid, with the journal entity (curr) as entity.
        JoinDataSet dapDataSet = billDs.join(dapRelDs, JoinType.INNER).on("sourcebillid", "sourcebillid1").on("entity", "entity1").select(new String[]{"id", "curr entity", "id sourcebillid", "voucherid1 voucherid"});

        return dapDataSet.finish();
    }
}
