/*
 * Turns an exception into full stack-trace text through ThrowableHelper.
 */
package kd.fi.frm.common.util;

/**
 * 异常信息转文本，与 ThrowableHelper 相同
 */
public class ErrorInfoToStringUtil {

    public static String errInfo(Exception e) {
        return ThrowableHelper.toString(e);
    }
}
