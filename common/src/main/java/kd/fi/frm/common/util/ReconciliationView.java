/*
 * Declares the row layouts a reconciliation view exposes: progress header and result body.
 */
package kd.fi.frm.common.util;

import kd.bos.algo.RowMeta;

public interface ReconciliationView {
    /**
     * 队列进度结果1rec，2rec
     */
    RowMeta getReconHeaderRowMeta();

    /**
     * 对象结果
     */
    RowMeta getReconBodyRowMeta();

}
