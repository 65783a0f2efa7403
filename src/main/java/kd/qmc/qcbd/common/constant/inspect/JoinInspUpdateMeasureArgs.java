/*
 * Lets an extension step see the calling form plugin and the list settings, read or change the
 * selected items, and flag the update as cancelled. The map and the item list are final and start
 * empty, so they are filled in place.
 */
package kd.qmc.qcbd.common.constant.inspect;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

/**
 * 联合检验更新实测值的扩展参数。operate 为 "update" 时只更新指标类型一致的行。
 */
public class JoinInspUpdateMeasureArgs {
    /**
     * Null until set.
     */
    private AbstractFormPlugin plugin;
    /**
     * False until a handler sets it.
     */
    private boolean cancel;
    /**
     * String-to-string map that starts empty and is filled through the getter.
     */
    private final Map<String, String> listLayOutReflex = new HashMap<>();
    private ListShowParameter listShowParameter;
    /**
     * LinkedList keeps the order in which items are added.
     */
    private final LinkedList<InspItemInfo> inspItemInfos = new LinkedList<>();
    private String operate;

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }

    public void setPlugin(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public Map<String, String> getListLayOutReflex() {
        return listLayOutReflex;
    }

    public ListShowParameter getListShowParameter() {
        return listShowParameter;
    }

    public void setListShowParameter(ListShowParameter listShowParameter) {
        this.listShowParameter = listShowParameter;
    }

    public LinkedList<InspItemInfo> getInspItemInfos() {
        return inspItemInfos;
    }

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }
}
