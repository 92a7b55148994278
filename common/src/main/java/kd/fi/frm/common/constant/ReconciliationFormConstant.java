package kd.fi.frm.common.constant;

/**
 * 对账表单常量
 */
public interface ReconciliationFormConstant {
}
