/*
 * Serializable row model for one reconciliation line that pairs a business bill (org, entity,
 * entry, number, assist text, amount, direction) with its voucher data (id, numbers, type, source,
 * direction, currency) and three amounts: business amount, ledger amount and difference. Values
 * come in through the full constructor or the setters and are stored as given; the class never
 * derives diff from bizAmt and glamt. Two helpers build a voucher display number from the voucher
 * type or a looked-up type name plus vchNum, returning an empty string when either part is
 * missing.
 */
package kd.fi.frm.common.model2;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

public class GLDataParam3Model implements Serializable {

    private Long id;
    private Long entryId;
    private String billOrg;
    private String billEntity;
    private String entryName;
    private String billNo;
    private String billId;
    private String billAssist;
    private BigDecimal billAmount;
    private String bizDc;
    private String acctNum;
    private Long vchId;
    private String vchShowNo;
    private String vchNum;
    private String voucherType;
    private String sourceType;
    private String dc;
    /**
     * Holds a platform DynamicObject rather than an id, so serializing this model also writes that
     * object, which must itself be serializable.
     */
    private DynamicObject currency;
    private BigDecimal bizAmt;
    private BigDecimal glamt;
    private BigDecimal diff;

    public GLDataParam3Model() {
    }

    /**
     * Assigns every argument to the field of the same name with no checks, so nulls are kept as
     * is; argument order must match the parameter list exactly because many adjacent parameters
     * share the type String.
     */
    public GLDataParam3Model(Long id, Long entryId, String billOrg, String billEntity, String entryName, String billNo, String billId, String billAssist, BigDecimal billAmount, String bizDc, String acctNum, Long vchId, String vchShowNo, String vchNum, String voucherType, String sourceType, String dc, DynamicObject currency, BigDecimal bizAmt, BigDecimal glamt, BigDecimal diff) {
        this.id = id;
        this.entryId = entryId;
        this.billOrg = billOrg;
        this.billEntity = billEntity;
        this.entryName = entryName;
        this.billNo = billNo;
        this.billId = billId;
        this.billAssist = billAssist;
        this.billAmount = billAmount;
        this.bizDc = bizDc;
        this.acctNum = acctNum;
        this.vchId = vchId;
        this.vchShowNo = vchShowNo;
        this.vchNum = vchNum;
        this.voucherType = voucherType;
        this.sourceType = sourceType;
        this.dc = dc;
        this.currency = currency;
        this.bizAmt = bizAmt;
        this.glamt = glamt;
        this.diff = diff;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public String getBillOrg() {
        return billOrg;
    }

    public void setBillOrg(String billOrg) {
        this.billOrg = billOrg;
    }

    public String getBillEntity() {
        return billEntity;
    }

    public void setBillEntity(String billEntity) {
        this.billEntity = billEntity;
    }

    public String getEntryName() {
        return entryName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getBillAssist() {
        return billAssist;
    }

    public void setBillAssist(String billAssist) {
        this.billAssist = billAssist;
    }

    public BigDecimal getBillAmount() {
        return billAmount;
    }

    public void setBillAmount(BigDecimal billAmount) {
        this.billAmount = billAmount;
    }

    public String getBizDc() {
        return bizDc;
    }

    public void setBizDc(String bizDc) {
        this.bizDc = bizDc;
    }

    public String getAcctNum() {
        return acctNum;
    }

    public void setAcctNum(String acctNum) {
        this.acctNum = acctNum;
    }

    public String getVchNum() {
        return vchNum;
    }

    public void setVchNum(String vchNum) {
        this.vchNum = vchNum;
    }

    public String getVoucherType() {
        return voucherType;
    }

    public void setVoucherType(String voucherType) {
        this.voucherType = voucherType;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getDc() {
        return dc;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }

    public DynamicObject getCurrency() {
        return currency;
    }

    public void setCurrency(DynamicObject currency) {
        this.currency = currency;
    }

    public BigDecimal getBizAmt() {
        return bizAmt;
    }

    public void setBizAmt(BigDecimal bizAmt) {
        this.bizAmt = bizAmt;
    }

    public BigDecimal getGlamt() {
        return glamt;
    }

    public void setGlamt(BigDecimal glamt) {
        this.glamt = glamt;
    }

    public BigDecimal getDiff() {
        return diff;
    }

    public void setDiff(BigDecimal diff) {
        this.diff = diff;
    }

    /**
     * Returns the stored vchShowNo field, which is independent of the computed vchShowNo() method;
     * setting voucherType or vchNum does not update it.
     */
    public String getVchShowNo() {
        return vchShowNo;
    }

    public void setVchShowNo(String vchShowNo) {
        this.vchShowNo = vchShowNo;
    }

    /**
     * 由凭证类型和凭证号拼接显示号，任一为空时返回空串
     */
    public String vchShowNo() {
        // Both parts must be non-empty: voucherType "A" and vchNum "12" give "A 12", while a null
        // or empty vchNum gives "".
        if (StringUtils.isNotEmpty(voucherType) && StringUtils.isNotEmpty(vchNum)) {
            return String.format("%s %s", voucherType, vchNum);
        }
        return "";
    }

    public Long getVchId() {
        return vchId;
    }

    public void setVchId(Long vchId) {
        this.vchId = vchId;
    }

    /**
     * 按凭证类型名称和凭证号拼接显示号，任一为空时返回空串
     */
    public String vchShowNoByVoucherType(String voucherType, Map<String, String> voucherIdNameMap) {
        // Looks up by the voucherType argument, not the field; the map must be non-null, and a
        // missing key yields null, which fails the check below.
        String voucherTypeName = voucherIdNameMap.get(voucherType);
        // For example, map {"1": "Rec"}, argument "1" and vchNum "7" give "Rec 7"; argument "2"
        // gives "".
        if (StringUtils.isNotEmpty(voucherTypeName) && StringUtils.isNotEmpty(vchNum)) {
            return String.format("%s %s", voucherTypeName, vchNum);
        }
        return "";
    }

}
