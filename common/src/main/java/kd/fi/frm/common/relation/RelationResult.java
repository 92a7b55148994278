/*
 * Collects the outcome of a relation run: voucher totals, voucher ids by bill type, hand vouchers,
 * error results, and business bills that have no record, grouped by BizDataKey. Additions to the
 * hand vouchers, errors and missing records are checked against
 * RelationDataParam3.getDetailLimit() unless param.isShowAll() is true. Going over the limit sets
 * notAllData and makes the add method return true, but the new items are still stored. The list
 * and map getters return copies, while the iterators walk the internal lists.
 */
package kd.fi.frm.common.relation;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.frm.common.model.bizdata.BizDataDetail;
import kd.fi.frm.common.model.bizdata.BizDataKey;
import kd.fi.frm.common.model2.RelationDataParam3;

/**
 * 现金流量分析关联数据处理结果
 */
public class RelationResult implements Serializable {
    private static final long serialVersionUID = 4812356789244183177L;

    private RelationDataParam3 param;
    /**
     * 凭证id
     */
    private Long voucherId;

    /**
     * 借方本位币合计
     */
    private BigDecimal dedit;

    /**
     * 贷方本位币合计
     */
    private BigDecimal credit;

    /**
     * 凭证ids，按单据类型分类
     */
    private Map<String, Set<Long>> voucherMap = new HashMap<>();

    /**
     * 手工凭证列表
     */
    private List<RelationGLResult> handVouchers = new ArrayList<>();

    /**
     * 不存在记录的业务单据列表
     */
    private Map<BizDataKey, List<BizDataDetail>> noRecords = new HashMap<>();
    /**
     * This counts every detail added across all keys, not the number of keys.
     */
    private int noRecordAdded = 0;

    /**
     * 错误处理结果
     */
    private List<RelationGLResult> errors = new ArrayList<>();

    /**
     * 是否有些数据未处理
     */
    private boolean notAllData = false;

    /**
     * param must be non-null before any add call, because each add method calls param.isShowAll().
     */
    public RelationResult(RelationDataParam3 param) {
        this.param = param;
    }


    public Long getVoucherId() {
        return voucherId;
    }

    public void setVoucherId(Long voucherId) {
        this.voucherId = voucherId;
    }

    public BigDecimal getDedit() {
        return dedit;
    }

    public void setDedit(BigDecimal dedit) {
        this.dedit = dedit;
    }

    public BigDecimal getCredit() {
        return credit;
    }

    public void setCredit(BigDecimal credit) {
        this.credit = credit;
    }

    public Map<String, Set<Long>> getVoucherMap() {
        return voucherMap;
    }

    public void setVoucherMap(Map<String, Set<Long>> voucherMap) {
        this.voucherMap = voucherMap;
    }

    /**
     * 获取不存在的数据
     */
    public Map<BizDataKey, List<BizDataDetail>> getNoRecords() {
        // This is a shallow copy. The lists inside are shared, so changing one changes this
        // result.
        Map<BizDataKey, List<BizDataDetail>> copy = new HashMap<>();
        copy.putAll(noRecords);
        return copy;
    }

    public boolean addNoRecords(BizDataKey key, List<BizDataDetail> newLst) {
        boolean isFull = false;
        if (!param.isShowAll()) {
            int detailLimit = RelationDataParam3.getDetailLimit();
            // With a limit of 100, 95 stored and 10 more added, 105 > 100, so the method returns
            // true and notAllData is set. All 10 are still appended and the counter becomes 105.
            if (noRecordAdded + newLst.size() > detailLimit) {
                isFull = true;
                notAllData = true;
            }
        }
        // Details for the same key are appended to one list.
        List<BizDataDetail> list = noRecords.get(key);
        if (list == null) {
            list = new ArrayList<BizDataDetail>();
            noRecords.put(key, list);
        }
        list.addAll(newLst);
        noRecordAdded += newLst.size();
        return isFull;
    }

    /**
     * 返回手工凭据的列表
     */
    public List<RelationGLResult> getHandVouchers() {
        // The list is new but holds the same RelationGLResult objects.
        return new ArrayList<>(handVouchers);
    }

    /**
     * This walks the internal list, so Iterator.remove changes the stored hand vouchers.
     */
    public Iterator<RelationGLResult> getHandVoucherIterator() {
        return handVouchers.iterator();
    }

    public boolean addHandVoucher(RelationGLResult newObj) {
        return addNewObj(handVouchers, newObj);
    }

    public boolean addHandVouchers(List<RelationGLResult> newLst) {
        return addNewLst(handVouchers, newLst);
    }

    /**
     * A single object is wrapped in a list so that it goes through the same limit check.
     */
    private boolean addNewObj(List<RelationGLResult> srcLst, RelationGLResult newObj) {
        List<RelationGLResult> newLst = new ArrayList<>();
        newLst.add(newObj);
        return addNewLst(srcLst, newLst);
    }

    private boolean addNewLst(List<RelationGLResult> srcLst, List<RelationGLResult> newLst) {
        boolean isFull = false;
        if (!param.isShowAll()) {
            // The check uses this list's own size, so hand vouchers and errors are capped
            // separately. With size 100 and limit 100, adding 1 gives 101 and returns true.
            if (srcLst.size() + newLst.size() > RelationDataParam3.getDetailLimit()) {
                isFull = true;
                notAllData = true;
            }
        }
        srcLst.addAll(newLst);
        return isFull;
    }

    public List<RelationGLResult> getErrors() {
        return new ArrayList<>(errors);
    }

    public Iterator<RelationGLResult> getErrorIterator() {
        return errors.iterator();
    }

    public boolean addErrors(List<RelationGLResult> newLst) {
        return addNewLst(errors, newLst);
    }

    /**
     * Nothing in this class sets the flag back to false once it is true.
     */
    public boolean isNotAllData() {
        return notAllData;
    }

    public RelationDataParam3 getParam() {
        return param;
    }
}
