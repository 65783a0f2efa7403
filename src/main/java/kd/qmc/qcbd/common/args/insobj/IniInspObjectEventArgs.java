/*
 * Plain holder of two strings that the caller sets before the initialisation hook; both stay null
 * until set.
 */
package kd.qmc.qcbd.common.args.insobj;

/**
 * 检验对象初始化参数：应用编码与当前单据实体标识。
 */
public class IniInspObjectEventArgs {
    private String appId;
    private String formId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }
}
