/*
 * Immutable tuple of four strings, set once in the constructor and read through getters, so the
 * entity numbers of one join-inspection flow and its operation travel together as one value; none
 * of them is validated.
 */
package kd.qmc.qcbd.common.model.joininspect;

/**
 * 联合检验实体关系：联合检验申请单、联合检验单、检验单与操作（audit / unaudit）。
 */
public class JoinInspectEntityModel {
    private final String applyBill;
    private final String joinInspectBill;
    private final String inspectBill;
    private final String operate;

    public JoinInspectEntityModel(String applyBill, String joinInspectBill, String inspectBill, String operate) {
        this.applyBill = applyBill;
        this.joinInspectBill = joinInspectBill;
        this.inspectBill = inspectBill;
        this.operate = operate;
    }

    public String getApplyBill() {
        return applyBill;
    }

    public String getJoinInspectBill() {
        return joinInspectBill;
    }

    public String getInspectBill() {
        return inspectBill;
    }

    public String getOperate() {
        return operate;
    }
}
