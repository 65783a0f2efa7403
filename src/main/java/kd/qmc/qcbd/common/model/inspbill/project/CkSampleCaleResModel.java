/*
 * Mutable result holder that is filled through setters after a sample-count calculation. Every
 * field starts as null except rinsQty, which starts at BigDecimal.ZERO, so a result that was never
 * filled reads as zero there rather than null.
 */
package kd.qmc.qcbd.common.model.inspbill.project;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 样本数计算结果：匹配的批量规则行、接收数、拒收数、抽样方案、抽样大小与最终样本数。未匹配时样本数为 0，其余各值为空。
 */
public class CkSampleCaleResModel {
    private DynamicObject acceptyObj;
    private BigDecimal acceptyQty;
    private BigDecimal rejQty;
    /**
     * This field has a setter but no getter in this class, so the value can be stored here but
     * cannot be read back through this type.
     */
    private DynamicObject sampleSchemObj;
    private BigDecimal sampleSize;
    private BigDecimal rinsQty = BigDecimal.ZERO;

    public DynamicObject getAcceptyObj() {
        return acceptyObj;
    }

    public void setAcceptyObj(DynamicObject acceptyObj) {
        this.acceptyObj = acceptyObj;
    }

    public BigDecimal getAcceptyQty() {
        return acceptyQty;
    }

    public void setAcceptyQty(BigDecimal acceptyQty) {
        this.acceptyQty = acceptyQty;
    }

    public BigDecimal getRejQty() {
        return rejQty;
    }

    public void setRejQty(BigDecimal rejQty) {
        this.rejQty = rejQty;
    }

    public void setSampleSchemObj(DynamicObject sampleSchemObj) {
        this.sampleSchemObj = sampleSchemObj;
    }

    public BigDecimal getSampleSize() {
        return sampleSize;
    }

    public void setSampleSize(BigDecimal sampleSize) {
        this.sampleSize = sampleSize;
    }

    public BigDecimal getRinsQty() {
        return rinsQty;
    }

    public void setRinsQty(BigDecimal rinsQty) {
        this.rinsQty = rinsQty;
    }
}
