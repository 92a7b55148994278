// Stand-in for the host platform: the host's unchecked exception, optionally with an error code.
package kd.bos.exception;

import java.text.MessageFormat;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
    }

    private static String format(ErrorCode errorCode, Object[] args) {
        if (errorCode == null) {
            return null;
        }
        String msg = errorCode.getMessage();
        return msg == null || args == null || args.length == 0 ? msg : MessageFormat.format(msg, args);
    }
}
