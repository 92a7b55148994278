/*
 * Expression kinds; EntityFieldTreeOption defaults to Condition.
 */
package kd.fi.frm.common.util;

/**
 * 表达式类型：条件表达式或动态文本
 */
public enum ExpressionType {
    Condition, DynamicText
}
