/*
 * Passed to the hooks around saving one bill's link rows. It points back to that bill's save
 * arguments and collects the link models to write and the link ids to remove.
 */
package kd.qmc.qcbd.common.args.insobj;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.MainEntityType;
import kd.qmc.qcbd.common.model.insobj.InspObjAssModel;

/**
 * 保存检验对象关联单据信息参数。deleteAssID 为需从检验对象中移除的关联行 ID（Long）。
 */
public class SaveAssBillInfoEventArgs {
    /**
     * Null until set. It gives the hooks the context of the single bill being saved.
     */
    private SaveInspObjectEventArgs saveInspArgs;
    private MainEntityType billEntityType;
    private final List<InspObjAssModel> inspObjAsss = new ArrayList<>();
    /**
     * A set, so an id queued twice is removed only once. Boxed Long ids compare by value here.
     */
    private final Set<Object> deleteAssID = new HashSet<>();

    public SaveInspObjectEventArgs getSaveInspArgs() {
        return saveInspArgs;
    }

    public void setSaveInspArgs(SaveInspObjectEventArgs saveInspArgs) {
        this.saveInspArgs = saveInspArgs;
    }

    public MainEntityType getBillEntityType() {
        return billEntityType;
    }

    public void setBillEntityType(MainEntityType billEntityType) {
        this.billEntityType = billEntityType;
    }

    public List<InspObjAssModel> getInspObjAsss() {
        return inspObjAsss;
    }

    public Set<Object> getDeleteAssID() {
        return deleteAssID;
    }
}
