/*
 * Default relation service whose getRelation always returns null.
 */
package kd.fi.frm.common.relation;

import kd.bos.algo.DataSet;

public class AbstractRelationService implements IRelationService {


    @Override
    public DataSet getRelation(RelationParam param) {
        return null;
    }
}
