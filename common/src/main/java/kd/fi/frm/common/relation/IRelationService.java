package kd.fi.frm.common.relation;

import kd.bos.algo.DataSet;

/**
 * Results must carry a voucherid column, because RelationServiceAdaptor filters on it.
 */
public interface IRelationService {

    /**
     * @param param 业务查询参数
     * @return 根据 param 查询的关联数据
     */
    DataSet getRelation(RelationParam param);
}
