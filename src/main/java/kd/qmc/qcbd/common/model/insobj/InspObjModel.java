/*
 * Holds what is taken from one bill entry row to fill an inspection object's header: the identity
 * of the bill and entry being saved, a business type id, source bill identity and entry sequence,
 * material, units and quantities, and the inspection-object record itself. Only id has a default.
 * Other object fields start null and the primitives start at 0.
 */
package kd.qmc.qcbd.common.model.insobj;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 检验对象模型：单据分录到检验对象表头的取值。id 为 0 表示需新建检验对象。
 */
public class InspObjModel {
    /**
     * Boxed Long starting at 0. Test it with equals or longValue rather than == against another
     * Long.
     */
    private Long id = 0L;
    private String sbillNo;
    /**
     * Primitive long, so it reads 0 when unset, unlike the boxed id.
     */
    private long bizTypeId;
    /**
     * Bill and entry identifiers are kept as strings.
     */
    private String sbillEntryID;
    private String sbillId;
    private String sentityNumber;
    private String srcBillNo;
    private String srcBillId;
    private String srcEntryId;
    private String scSystem;
    private String srcEntityNumber;
    /**
     * Primitive, so 0 when not set.
     */
    private int srcEntrySeq;
    /**
     * Material and unit are whole records, not ids.
     */
    private DynamicObject srcMaterialIdObj;
    private DynamicObject srcUnitIdObj;
    private DynamicObject srcBaseUnitIdObj;
    /**
     * No default, unlike the quantities in the link model, so these can be null and need a check
     * before arithmetic.
     */
    private BigDecimal srcQty;
    private BigDecimal srcBaseQty;
    private DynamicObject srcBillDyncObj;
    /**
     * Null until set.
     */
    private DynamicObject inspObject;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSbillNo() {
        return sbillNo;
    }

    public void setSbillNo(String sbillNo) {
        this.sbillNo = sbillNo;
    }

    public long getBizTypeId() {
        return bizTypeId;
    }

    public void setBizTypeId(long bizTypeId) {
        this.bizTypeId = bizTypeId;
    }

    public String getSbillEntryID() {
        return sbillEntryID;
    }

    public void setSbillEntryID(String sbillEntryID) {
        this.sbillEntryID = sbillEntryID;
    }

    public String getSbillId() {
        return sbillId;
    }

    public void setSbillId(String sbillId) {
        this.sbillId = sbillId;
    }

    public String getSentityNumber() {
        return sentityNumber;
    }

    public void setSentityNumber(String sentityNumber) {
        this.sentityNumber = sentityNumber;
    }

    public String getSrcBillNo() {
        return srcBillNo;
    }

    public void setSrcBillNo(String srcBillNo) {
        this.srcBillNo = srcBillNo;
    }

    public String getSrcBillId() {
        return srcBillId;
    }

    public void setSrcBillId(String srcBillId) {
        this.srcBillId = srcBillId;
    }

    public String getSrcEntryId() {
        return srcEntryId;
    }

    public void setSrcEntryId(String srcEntryId) {
        this.srcEntryId = srcEntryId;
    }

    public String getScSystem() {
        return scSystem;
    }

    public void setScSystem(String scSystem) {
        this.scSystem = scSystem;
    }

    public String getSrcEntityNumber() {
        return srcEntityNumber;
    }

    public void setSrcEntityNumber(String srcEntityNumber) {
        this.srcEntityNumber = srcEntityNumber;
    }

    public int getSrcEntrySeq() {
        return srcEntrySeq;
    }

    public void setSrcEntrySeq(int srcEntrySeq) {
        this.srcEntrySeq = srcEntrySeq;
    }

    public DynamicObject getSrcMaterialIdObj() {
        return srcMaterialIdObj;
    }

    public void setSrcMaterialIdObj(DynamicObject srcMaterialIdObj) {
        this.srcMaterialIdObj = srcMaterialIdObj;
    }

    public DynamicObject getSrcUnitIdObj() {
        return srcUnitIdObj;
    }

    public void setSrcUnitIdObj(DynamicObject srcUnitIdObj) {
        this.srcUnitIdObj = srcUnitIdObj;
    }

    public DynamicObject getSrcBaseUnitIdObj() {
        return srcBaseUnitIdObj;
    }

    public void setSrcBaseUnitIdObj(DynamicObject srcBaseUnitIdObj) {
        this.srcBaseUnitIdObj = srcBaseUnitIdObj;
    }

    public BigDecimal getSrcQty() {
        return srcQty;
    }

    public void setSrcQty(BigDecimal srcQty) {
        this.srcQty = srcQty;
    }

    public BigDecimal getSrcBaseQty() {
        return srcBaseQty;
    }

    public void setSrcBaseQty(BigDecimal srcBaseQty) {
        this.srcBaseQty = srcBaseQty;
    }

    public DynamicObject getSrcBillDyncObj() {
        return srcBillDyncObj;
    }

    public void setSrcBillDyncObj(DynamicObject srcBillDyncObj) {
        this.srcBillDyncObj = srcBillDyncObj;
    }

    public DynamicObject getInspObject() {
        return inspObject;
    }

    public void setInspObject(DynamicObject inspObject) {
        this.inspObject = inspObject;
    }
}
