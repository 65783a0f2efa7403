// Stand-in for the application platform (kd.bos): callback fired when a shown form closes.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

/** 关闭回调：回调插件与动作标识。 */
public class CloseCallBack {

    private final IFormPlugin plugin;
    private final String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
