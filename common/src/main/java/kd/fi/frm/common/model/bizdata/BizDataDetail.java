/*
 * Serializable model with a fixed serialVersionUID, so stored instances stay readable while the
 * class shape is unchanged.
 */
package kd.fi.frm.common.model.bizdata;

import java.io.Serializable;

/**
 * 业务数据明细：一行业务单据分录的取数结果
 */
public class BizDataDetail implements Serializable {
    private static final long serialVersionUID = 1L;
}
