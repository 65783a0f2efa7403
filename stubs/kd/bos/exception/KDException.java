// Stand-in for the application platform (kd.bos): business exception carrying an error code.
package kd.bos.exception;

/** 业务异常：消息为错误码消息（有参数时按 String.format 填充）。 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(args == null || args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args),
                cause);
    }
}
