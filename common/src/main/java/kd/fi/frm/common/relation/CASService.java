/*
 * Builds voucher links for a cash or bank journal entity in the given orgs and period. Journal
 * rows that came straight from a gl_voucher give direct voucher links. All other rows are
 * inner-joined to ai_daptracker rows on source bill id and bill type. The relation type decides
 * whether the direct rows, the tracker rows or both are returned. Every branch yields the columns
 * id, entity, sourcebillid and voucherid, so the two sets can be unioned.
 */
package kd.fi.frm.common.relation;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.orm.query.QFilter;
import kd.fi.frm.common.model.FrmLogger;
import kd.fi.frm.common.util.FrmQueryServiceHelper;

public class CASService extends AbstractRelationService {
    /**
     * 日志输出对象
     */
    private FrmLogger frmLogger;

    public CASService(FrmLogger frmLogger) {
        this.frmLogger = frmLogger;
    }

    @Override
    public DataSet getRelation(RelationParam param) {
        Set<Long> orgIds = param.getBizOrgs();
        Long periodId = param.getPeriodId();
        String entity = param.getSourceEntity();

        // Both queries in this method reuse this org-and-period filter through toArray().
        QFilter filter = new QFilter("org", "in", orgIds)
                .and(new QFilter("period", "=", periodId));


        DataSet vchDs = FrmQueryServiceHelper.queryDataSet(frmLogger, getClass().getName(), entity, "id, sourcebilltype entity , sourcebillid, '" + entity + "' curr", filter.toArray(), null);
        // For example, journal row 5 with sourcebillid 900 becomes (id 5, entity = journal entity,
        // sourcebillid 5, voucherid 900).
        DataSet vchDataSet = vchDs.filter("entity = 'gl_voucher'").select(new String[]{"id", "curr entity", "id sourcebillid", "sourcebillid voucherid"});

        // VCH or HAND returns only the direct voucher rows. Any other type, null included, goes
        // through the tracker join.
        if (RelationTypeEnum.VCH != param.getRelationType() && RelationTypeEnum.HAND != param.getRelationType()) {
            DataSet dapRelDs = FrmQueryServiceHelper.queryDataSet(frmLogger, getClass().getName(), "ai_daptracker", "billtype.number entity1,sourcebillid sourcebillid1, voucherid voucherid1,'" + entity + "' curr", filter.toArray(), null);
            // Both paybill variants are mapped to cas_paybill so they can equal the tracker's
            // billtype.number in the join.
            DataSet billDs = FrmQueryServiceHelper.queryDataSet(frmLogger, getClass().getName(), entity, "id, (case when sourcebilltype = 'cas_paybill_cash' or sourcebilltype = 'cas_paybill_synonym' then 'cas_paybill' else sourcebilltype end) entity , sourcebillid, '" + entity + "' curr", filter.toArray(), null);


            // gl_voucher rows are excluded here because vchDataSet already carries them.
            JoinDataSet dapDataSet = billDs.filter("entity != 'gl_voucher'")
                    .join(dapRelDs, JoinType.INNER).on("sourcebillid", "sourcebillid1").on("entity", "entity1").select(new String[]{"id", "curr entity", "id sourcebillid", "voucherid1 voucherid"});

            if (RelationTypeEnum.DAP == param.getRelationType()) {
                // The unused direct set is closed before only the tracker links are returned.
                vchDataSet.close();
                return dapDataSet.finish();
            }
            return vchDataSet.union(dapDataSet.finish());
        }
        return vchDataSet;


    }

}
