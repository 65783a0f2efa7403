/*
 * Holds four values fixed at construction and exposed only through getters, so one instance can be
 * passed between calculation steps without being changed. No argument is checked, so any of them
 * may be null.
 */
package kd.qmc.qcbd.common.model.inspbill.project;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 样本数计算参数：抽样方案、物料数量、计量单位（精度）与样本数取整规则。
 */
public class CkSampleCaleModel {
    private final DynamicObject sampeSchemObj;
    private final BigDecimal sampeQty;
    private final DynamicObject unitObj;
    private final String rule;

    public CkSampleCaleModel(DynamicObject sampeSchemObj, BigDecimal sampeQty, DynamicObject unitObj, String rule) {
        this.sampeSchemObj = sampeSchemObj;
        this.sampeQty = sampeQty;
        this.unitObj = unitObj;
        this.rule = rule;
    }

    public DynamicObject getSampeSchemObj() {
        return sampeSchemObj;
    }

    public BigDecimal getSampeQty() {
        return sampeQty;
    }

    public DynamicObject getUnitObj() {
        return unitObj;
    }

    public String getRule() {
        return rule;
    }
}
