/*
 * Holds the state of one bill being saved: the bill record and its id, its entity type, the
 * inspection-object models derived from it, a map of loaded inspection-object records, and the
 * acting user and time. Collections start empty, not null.
 */
package kd.qmc.qcbd.common.args.insobj;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.qmc.qcbd.common.model.insobj.InspObjModel;

/**
 * 保存检验对象参数（单张单据）。
 */
public class SaveInspObjectEventArgs {
    /**
     * Final list that callers fill through the getter.
     */
    private final List<InspObjModel> inspObjs = new ArrayList<>();
    private DynamicObject saveBillObj;
    /**
     * Boxed, so it can be null before it is set.
     */
    private Long saveBillID;
    private MainEntityType billEntityType;
    /**
     * Keyed by inspection-object id. It can be swapped for a map the caller already loaded.
     */
    private Map<Long, DynamicObject> ckObjectMap = new HashMap<>();
    /**
     * Primitive, so it reads 0 until set.
     */
    private long curUserID;
    /**
     * Captured when the object is built and has no setter, so every read during one save sees the
     * same instant.
     */
    private Date curDate = new Date();

    public List<InspObjModel> getInspObjs() {
        return inspObjs;
    }

    public DynamicObject getSaveBillObj() {
        return saveBillObj;
    }

    public void setSaveBillObj(DynamicObject saveBillObj) {
        this.saveBillObj = saveBillObj;
    }

    public Long getSaveBillID() {
        return saveBillID;
    }

    public void setSaveBillID(Long saveBillID) {
        this.saveBillID = saveBillID;
    }

    public MainEntityType getBillEntityType() {
        return billEntityType;
    }

    public void setBillEntityType(MainEntityType billEntityType) {
        this.billEntityType = billEntityType;
    }

    public Map<Long, DynamicObject> getCkObjectMap() {
        return ckObjectMap;
    }

    public void setCkObjectMap(Map<Long, DynamicObject> ckObjectMap) {
        this.ckObjectMap = ckObjectMap;
    }

    public long getCurUserID() {
        return curUserID;
    }

    public void setCurUserID(long curUserID) {
        this.curUserID = curUserID;
    }

    public Date getCurDate() {
        return curDate;
    }
}
