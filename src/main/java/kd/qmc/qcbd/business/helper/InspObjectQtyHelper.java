/*
 * Computes the source-unit qualified and unqualified quantities on each inspection object's
 * entries, then totals them onto the object's header fields. caleInsObjectQtyBatch fills the
 * entry-level source-unit quantities first and then calls sumObjectQtyBatch, so the totals read
 * the values it just set. Objects with no srcunitid are skipped by both steps and keep their
 * existing totals.
 */
package kd.qmc.qcbd.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.qmc.qcbd.common.args.insobj.CaleInsObjectQtyEventArgs;

/**
 * @description:计算基本单位数量、检验对象数量
 */
public class InspObjectQtyHelper {

    /**
     * 批量汇总检验对象合格、不合格数量
     * @param insObjects 检验单列表
     * @param args
     */
    public void sumObjectQtyBatch(DynamicObject[] insObjects, final CaleInsObjectQtyEventArgs args) {
        // Objects are summed one at a time and independently of each other. An empty array changes
        // nothing.
        for (DynamicObject insObject : insObjects) {
            this.sumObjectQty(insObject, args);
        }
    }

    /**
     * 汇总检验对象合格、不合格数量
     * @param insObject 检验单
     * @param args
     */
    public void sumObjectQty(DynamicObject insObject, CaleInsObjectQtyEventArgs args) {
        BigDecimal qualifbaseqty = BigDecimal.ZERO;
        BigDecimal unQualifbaseqty = BigDecimal.ZERO;
        BigDecimal qualifqty = BigDecimal.ZERO;
        BigDecimal unQualifqty = BigDecimal.ZERO;
        // Without a source unit the method returns before writing any sum field, so the header
        // keeps whatever totals it already had.
        DynamicObject unitObj = insObject.getDynamicObject("srcunitid");
        if (unitObj == null) {
            return;
        } else {
            DynamicObjectCollection entrys = insObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                String assStatus = entry.getString("ass_status");
                // Only entries whose status is "C" count, compared case-insensitively, so "c"
                // counts too. A null status fails the comparison and is skipped.
                if (!StringUtils.equalsIgnoreCase(assStatus, "C")) {
                    continue;
                }
                BigDecimal assQualifbaseqty = entry.getBigDecimal("ass_qualifbaseqty");
                qualifbaseqty = qualifbaseqty.add(assQualifbaseqty);
                BigDecimal qualifsrcqty = entry.getBigDecimal("ass_qualifsrcqty");
                qualifqty = qualifqty.add(qualifsrcqty);
                DynamicObject handMethod = entry.getDynamicObject("ass_newhandmode");
                // Unqualified quantities are added only when the entry has a new handling mode
                // whose id differs from this one fixed id. Example: two status-C entries with
                // qualified base 5 and 3 and unqualified base 2 and 1, where the second uses that
                // id, give sumqualifbaseqty 8 and sumunqualifbaseqty 2.
                if (null != handMethod&&1452922898665748480L!=handMethod.getLong("id")) {
                    BigDecimal assUnQualifbaseqty = entry.getBigDecimal("ass_unqualifbaseqty");
                    unQualifbaseqty = unQualifbaseqty.add(assUnQualifbaseqty);
                    BigDecimal unqualifsrcqty = entry.getBigDecimal("ass_unqualifsrcqty");
                    unQualifqty = unQualifqty.add(unqualifsrcqty);
                }
            }
            // The four totals overwrite the header fields. If no entry has status C, all four are
            // set to zero.
            insObject.set("sumqualifbaseqty", qualifbaseqty);
            insObject.set("sumunqualifbaseqty", unQualifbaseqty);
            insObject.set("sumsrcqualifqty", qualifqty);
            insObject.set("sumsrcunqualifqty",unQualifqty);
        }
    }

    /**
     * 批量计算检验对象基本单位数量
     * @param insObjects
     * @param args
     */
    public void caleInsObjectQtyBatch(DynamicObject[] insObjects, final CaleInsObjectQtyEventArgs args) {
        for (DynamicObject insObject : insObjects) {
            this.caleInsObjectQty(insObject, args);
        }
        // Runs after the loop so the header totals include the ass_qualifsrcqty and
        // ass_unqualifsrcqty values set above.
        sumObjectQtyBatch(insObjects, args);
    }


    /**
     * 计算检验对象基本单位数量
     * @param insObject
     */
    private void caleInsObjectQty(DynamicObject insObject, CaleInsObjectQtyEventArgs args) {
        DynamicObject unitObj = insObject.getDynamicObject("srcunitid");
        if (unitObj == null) {
            return;
        } else {
            Long unitID = (Long) unitObj.getPkValue();
            DynamicObjectCollection entrys = insObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                DynamicObject assUnitObj = entry.getDynamicObject("ass_unitid");
                // Entries without a unit keep their source-unit quantities unchanged.
                if (assUnitObj == null) {
                    continue;
                } else {
                    Long assUnitID = (Long) assUnitObj.getPkValue();
                    BigDecimal assQualifqty = entry.getBigDecimal("ass_qualifqty");
                    BigDecimal assUnQualifqty = entry.getBigDecimal("ass_unqualifqty");
                    // When the entry's unit equals the object's source unit, the entered
                    // quantities are copied unchanged into the source-unit fields. When the units
                    // differ, those fields are not written here.
                    if(unitID.equals(assUnitID)) {
                        entry.set("ass_qualifsrcqty",assQualifqty);
                        entry.set("ass_unqualifsrcqty",assUnQualifqty);
                    } else {
                        BigDecimal qualifbaseqty = entry.getBigDecimal("ass_qualifbaseqty");
                        BigDecimal unQualifbaseqty = entry.getBigDecimal("ass_unqualifbaseqty");
                    }
                }
            }
        }
    }


}
