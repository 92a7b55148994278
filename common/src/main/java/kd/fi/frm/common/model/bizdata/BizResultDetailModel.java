/*
 * Accumulates, for one business-data result, the business-side and general-ledger amount totals
 * and the voucher or ledger entries matched to each business-data key. Both totals start at zero
 * and their setters ignore null, so the getters never return null.
 */
package kd.fi.frm.common.model.bizdata;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 业务数据结果的明细信息
 */
public class BizResultDetailModel implements Serializable {

    private static final long serialVersionUID = 1772784235347613304L;

    // 业务数据汇总
    private BigDecimal bizAmount = BigDecimal.ZERO;

    // 总账汇总
    private BigDecimal glAmount = BigDecimal.ZERO;

    // 业务数据结果
    // key 业务数据主键，对照《BizDataKey》
    // value 对应key下匹配的凭证、总账分录
    private Map<BizDataKey, List<BizDataDetail>> resultDetail = new HashMap<>();

    /**
     * 业务数据金额（单据金额）
     * @return
     */
    public BigDecimal getBizAmount() {
        return bizAmount;
    }

    /**
     * 业务数据金额（单据金额），为空时不覆盖
     */
    public void setBizAmount(BigDecimal bizAmount) {
        if (null != bizAmount) {
            this.bizAmount = bizAmount;
        }
    }

    /**
     * 匹配的凭证分录金额
     * @return
     */
    public BigDecimal getGlAmount() {
        return glAmount;
    }

    /**
     * 匹配的凭证分录金额，为空时不覆盖
     */
    public void setGlAmount(BigDecimal glAmount) {
        if (null != glAmount) {
            this.glAmount = glAmount;
        }
    }

    /**
     * 业务数据结果
     * key 业务数据主键，对照《BizDataKey》
     * value 对应key下匹配的凭证、总账分录
     * @return
     */
    public Map<BizDataKey, List<BizDataDetail>> getResultDetail() {
        return resultDetail;
    }

    /**
     * 业务数据结果
     * key 业务数据主键，对照《BizDataKey》
     * value 对应key下匹配的凭证、总账分录
     * @param resultDetail
     */
    public void setResultDetail(Map<BizDataKey, List<BizDataDetail>> resultDetail) {
        // A null map stored here makes both addResultDetail overloads throw NullPointerException.
        this.resultDetail = resultDetail;
    }

    /**
     * Replaces the list of any key already present instead of appending, and stores the caller's
     * lists themselves, so a later single-key add appends into them.
     */
    public void addResultDetail(Map<BizDataKey, List<BizDataDetail>> resultDetail) {
        this.resultDetail.putAll(resultDetail);
    }

    /**
     * Appends to the key's list, creating and storing a new list on first use; e.g. adding two
     * entries and then three under one key leaves five.
     */
    public void addResultDetail(BizDataKey key, List<BizDataDetail> data) {
        List<BizDataDetail> detail = resultDetail.get(key);
        if (detail == null) {
            detail = new ArrayList<>();
            resultDetail.put(key, detail);
        }
        detail.addAll(data);
    }
}
