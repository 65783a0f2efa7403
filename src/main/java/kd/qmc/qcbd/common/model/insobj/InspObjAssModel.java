/*
 * Carries the data of one bill entry row for one link row of an inspection object: which object
 * and link row, which bill and entry, unit, source record, quantities and handling. The helper
 * fills the identity fields from a query. Quantities start at zero and the status starts empty, so
 * they can be added to or compared without a null check; the remaining object fields stay null
 * until set.
 */
package kd.qmc.qcbd.common.model.insobj;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 检验对象关联模型：单据分录到检验对象关联分录（entryentity）的取值。
 * objectId、assId 为 0 表示尚未关联；数量默认 0，状态默认空。
 */
public class InspObjAssModel {
    /**
     * Boxed Long defaulting to 0. Compare by value (equals or longValue), because == on Long
     * outside the small cached range compares references.
     */
    private Long objectId = 0L;
    private Long assId = 0L;
    /**
     * Kept as strings; the helper reads them with getString from the query row.
     */
    private String billId;
    private String billEntryId;
    /**
     * Entry sequence number, which the helper takes from the entry's seq field.
     */
    private int billEntrySeq;
    private String billNo;
    /**
     * Entry name, e.g. "materialentry", which the helper takes from the part of its field pattern
     * before the dot.
     */
    private String entryNumber;
    /**
     * Bill form entity number, set by the helper to the formId it queried.
     */
    private String entityNumber;
    private DynamicObject unitIdObj;
    private DynamicObject srcBillDyncObj;
    /**
     * Boxed Boolean with no default, so it can be null, and unboxing it without a check throws.
     */
    private Boolean secondck;
    /**
     * Starts as an empty string, not null.
     */
    private String inspfirstentryid = "";
    private String billStatus = "";
    /**
     * Four quantities (in the entry unit and in the base unit, qualified and unqualified) start at
     * BigDecimal.ZERO, so adding to them works at once.
     */
    private BigDecimal qualifQty = BigDecimal.ZERO;
    private BigDecimal qualifBaseQty = BigDecimal.ZERO;
    private BigDecimal unQualifQty = BigDecimal.ZERO;
    private BigDecimal unQualifBaseQty = BigDecimal.ZERO;
    /**
     * No default, so it stays null until set.
     */
    private String handMethed;
    private Long newHandMode;
    private DynamicObject objectEntryObj;

    public Long getObjectId() {
        return objectId;
    }

    public void setObjectId(Long objectId) {
        this.objectId = objectId;
    }

    public Long getAssId() {
        return assId;
    }

    public void setAssId(Long assId) {
        this.assId = assId;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getBillEntryId() {
        return billEntryId;
    }

    public void setBillEntryId(String billEntryId) {
        this.billEntryId = billEntryId;
    }

    public int getBillEntrySeq() {
        return billEntrySeq;
    }

    public void setBillEntrySeq(int billEntrySeq) {
        this.billEntrySeq = billEntrySeq;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getEntryNumber() {
        return entryNumber;
    }

    public void setEntryNumber(String entryNumber) {
        this.entryNumber = entryNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public DynamicObject getUnitIdObj() {
        return unitIdObj;
    }

    public void setUnitIdObj(DynamicObject unitIdObj) {
        this.unitIdObj = unitIdObj;
    }

    public DynamicObject getSrcBillDyncObj() {
        return srcBillDyncObj;
    }

    public void setSrcBillDyncObj(DynamicObject srcBillDyncObj) {
        this.srcBillDyncObj = srcBillDyncObj;
    }

    public Boolean getSecondck() {
        return secondck;
    }

    public void setSecondck(Boolean secondck) {
        this.secondck = secondck;
    }

    public String getInspfirstentryid() {
        return inspfirstentryid;
    }

    public void setInspfirstentryid(String inspfirstentryid) {
        this.inspfirstentryid = inspfirstentryid;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public BigDecimal getQualifQty() {
        return qualifQty;
    }

    public void setQualifQty(BigDecimal qualifQty) {
        this.qualifQty = qualifQty;
    }

    public BigDecimal getQualifBaseQty() {
        return qualifBaseQty;
    }

    public void setQualifBaseQty(BigDecimal qualifBaseQty) {
        this.qualifBaseQty = qualifBaseQty;
    }

    public BigDecimal getUnQualifQty() {
        return unQualifQty;
    }

    public void setUnQualifQty(BigDecimal unQualifQty) {
        this.unQualifQty = unQualifQty;
    }

    public BigDecimal getUnQualifBaseQty() {
        return unQualifBaseQty;
    }

    public void setUnQualifBaseQty(BigDecimal unQualifBaseQty) {
        this.unQualifBaseQty = unQualifBaseQty;
    }

    public String getHandMethed() {
        return handMethed;
    }

    public void setHandMethed(String handMethed) {
        this.handMethed = handMethed;
    }

    public Long getNewHandMode() {
        return newHandMode;
    }

    public void setNewHandMode(Long newHandMode) {
        this.newHandMode = newHandMode;
    }

    public void setObjectEntryObj(DynamicObject objectEntryObj) {
        this.objectEntryObj = objectEntryObj;
    }
}
