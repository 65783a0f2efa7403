// Stand-in for the application platform (kd.bos): parameters for showing a form.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

/** 打开表单的参数。 */
public class FormShowParameter {

    private final Map<String, Object> customParams = new HashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private String formId;
    private CloseCallBack closeCallBack;

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
}
