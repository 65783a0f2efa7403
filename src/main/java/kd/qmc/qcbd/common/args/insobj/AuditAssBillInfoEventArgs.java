/*
 * Carries the bill keys, the operation name, the link models and the loaded inspection-object
 * records that the hooks before and after audit or unaudit share. The model list is final with
 * only a getter, so hooks add to it in place; the key list and the object map can be replaced
 * through setters.
 */
package kd.qmc.qcbd.common.args.insobj;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.qmc.qcbd.common.model.insobj.InspObjAssModel;

/**
 * 审核/反审核关联单据参数，operator 为 "audit" 或 "unaudit"。
 */
public class AuditAssBillInfoEventArgs {
    private List<Object> pkVals = new ArrayList<>();
    private String operator;
    private final List<InspObjAssModel> inspObjAsss = new ArrayList<>();
    /**
     * Keyed by inspection-object id as a Long. It starts empty, not null.
     */
    private Map<Long, DynamicObject> ckObjectMap = new HashMap<>();

    public List<Object> getPkVals() {
        return pkVals;
    }

    public void setPkVals(List<Object> pkVals) {
        this.pkVals = pkVals;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public List<InspObjAssModel> getInspObjAsss() {
        return inspObjAsss;
    }

    public Map<Long, DynamicObject> getCkObjectMap() {
        return ckObjectMap;
    }

    public void setCkObjectMap(Map<Long, DynamicObject> ckObjectMap) {
        this.ckObjectMap = ckObjectMap;
    }
}
