// Stand-in for the application platform (kd.bos): one operation error.
package kd.bos.entity.operate.result;

public class OperateErrorInfo {
    private final String message;

    public OperateErrorInfo(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
