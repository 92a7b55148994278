/*
 * Renders a throwable as the stack trace text that printStackTrace writes, causes included, or as
 * an empty string for null.
 */
package kd.fi.frm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常转文本
 */
public class ThrowableHelper {

    /** 异常的完整堆栈文本 */
    public static String toString(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
