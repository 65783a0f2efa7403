/*
 * Holds the keys of the bills being deleted, their entity type and a list of link models, which
 * the hooks before and after deletion share.
 */
package kd.qmc.qcbd.common.args.insobj;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.qmc.qcbd.common.model.insobj.InspObjAssModel;

/**
 * 删除单据时处理检验对象的参数。
 */
public class DeleteInspObjectEventArgs {
    private List<Object> pkVals = new ArrayList<>();
    private MainEntityType billEntityType;
    /**
     * Final and starts empty, so callers fill it through the getter instead of replacing it.
     */
    private final List<InspObjAssModel> inspObjAsss = new ArrayList<>();

    public List<Object> getPkVals() {
        return pkVals;
    }

    public void setPkVals(List<Object> pkVals) {
        this.pkVals = pkVals;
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
}
