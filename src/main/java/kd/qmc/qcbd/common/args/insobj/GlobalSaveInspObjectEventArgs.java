/*
 * Shared by every bill in one batch save: a flat list of inspection objects, a map from bill id to
 * a position, and a flat list of link models, all final and filled in place.
 */
package kd.qmc.qcbd.common.args.insobj;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.qmc.qcbd.common.model.insobj.InspObjAssModel;

/**
 * 批量保存检验对象的全局参数：各单据的检验对象、起始下标与关联模型（顺序一致）。
 */
public class GlobalSaveInspObjectEventArgs {
    private final List<DynamicObject> inspObjs = new ArrayList<>();
    /**
     * The keys are boxed Long bill ids, so a lookup with a String id finds nothing.
     */
    private final Map<Long, Integer> billIndexs = new HashMap<>();
    private final List<InspObjAssModel> assModels = new ArrayList<>();

    public List<DynamicObject> getInspObjs() {
        return inspObjs;
    }

    public Map<Long, Integer> getBillIndexs() {
        return billIndexs;
    }

    public List<InspObjAssModel> getAssModels() {
        return assModels;
    }
}
