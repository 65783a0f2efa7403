// Stand-in for the application platform (kd.bos): error code with message.
package kd.bos.exception;

/** 错误码。 */
public class ErrorCode {

    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
