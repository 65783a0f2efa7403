// Stand-in for the application platform (kd.bos): result of an upgrade step.
package kd.bos.service.upgrade;

/** 升级结果，新建即成功。 */
public class UpgradeResult {

    private boolean success = true;
    private String errorInfo = "";
    private String log = "";

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public String getLog() {
        return log;
    }
}
