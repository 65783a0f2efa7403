// Stand-in for the application platform (kd.bos): base form plug-in bound to a view.
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

/** 表单插件基类。 */
public abstract class AbstractFormPlugin implements IFormPlugin {

    private IFormView view;

    public IFormView getView() {
        return view;
    }

    /** 测试钩子：绑定视图。 */
    public void setView(IFormView view) {
        this.view = view;
    }
}
