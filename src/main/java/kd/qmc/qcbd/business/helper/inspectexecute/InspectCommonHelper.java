/*
 * Recomputes sample counts for one material row of an inspection form from its item sub-rows and
 * writes them back into the form model. updateSampAndProjSampQtyCommon runs each item through
 * InspectCkvalHelper.getSampInfoByInspRow and stores each item's count and acceptance number. It
 * then passes the largest count to setRinsQty, which decides whether the row's rinsqty may change
 * given the measured values already entered. The rounding rule comes from the bill's transaction
 * type and defaults to "A".
 */
package kd.qmc.qcbd.business.helper.inspectexecute;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.util.StringUtils;
import kd.qmc.qcbd.common.model.inspbill.project.CkSampleCaleResModel;
import kd.qmc.qcbd.common.util.DataModelUtil;
import kd.qmc.qcbd.common.util.DynamicObjDataUtil;

public class InspectCommonHelper {
	
	/**
	 * maxSampQty is the starting value for the maximum, so the count handed to setRinsQty is never
	 * below what the caller passes in.
	 */
	public static void updateSampAndProjSampQtyCommon(int rowIndex, IDataModel model, IFormView view, BigDecimal maxSampQty, Boolean ignoreJoinInsp) {
		DynamicObject unit = DynamicObjDataUtil.getDataModelDynamicObjectData(model, "unitfield", rowIndex);
		BigDecimal matQty = DynamicObjDataUtil.getDataModelBigDecimalData(model, "materialqty", rowIndex);
		DynamicObjectCollection inspSubEntry = DataModelUtil.getSubEntry(model, "matintoentity", "inspsubentity", rowIndex);
		
		String rule = getSampNumRule(model);
		for(DynamicObject inspSubRow : inspSubEntry) {
			// When ignoreJoinInsp is set, joined-inspection items that point to a source item
			// entry keep their stored counts and do not affect the maximum.
			if(ignoreJoinInsp && inspSubRow.getBoolean("isjoininspect") && inspSubRow.getLong("srcitementryid") > 0L ) { 
				continue;
			}
			CkSampleCaleResModel resModel = InspectCkvalHelper.getSampInfoByInspRow(inspSubRow.getDynamicObject("projsamp"), 
																					unit, 
																					matQty, rule);

			BigDecimal sampleSize = resModel.getRinsQty();
			inspSubRow.set("projsampqty", sampleSize);
			inspSubRow.set("projacceptqty", resModel.getAcceptyQty());
			maxSampQty = getMaxSampQty(maxSampQty, sampleSize);
		}
		
		setRinsQty(rowIndex, model, maxSampQty);
		
		// The sub-rows were changed on the objects themselves, not through setValue, which is why
		// the cache and view are refreshed here.
		model.updateEntryCache(inspSubEntry);
		view.updateView("inspsubentity");
	}
	
	/**
	 * 处理样本数
	 * 1 无检测值时直接取新样本数
	 * 2 新样本数比原样本数大时取新样本数
	 * 3 新样本数比原样本数小时，仅在所有检测值均为空时取新样本数
	 */
	public static void setRinsQty(int rowIndex, IDataModel model, BigDecimal maxSampQty) {
		
		// When the new maximum equals the current rinsqty, no branch applies and nothing is
		// written.
		BigDecimal rinsQty = DynamicObjDataUtil.getDataModelBigDecimalData(model, "rinsqty", rowIndex);
		//检测值
		DynamicObjectCollection subMeasures = DataModelUtil.getSubEntry(model, "matintoentity", "submeasuredvalentity", rowIndex);
		if(subMeasures.isEmpty()) {
			//无检测值
			model.setValue("rinsqty", maxSampQty, rowIndex);
		}else if(maxSampQty.compareTo(rinsQty) > 0) {
			//后样本数相比于改变前的样本数大
			model.setValue("rinsqty", maxSampQty, rowIndex);
		}else if(maxSampQty.compareTo(rinsQty) < 0) {
			//存在检测值 样本数需要逐行判定
			for(DynamicObject subMeasureObj : subMeasures) {
				// Any one filled field in any measured-value row ends the method and keeps the
				// larger old count.
				String measureValueDeter = subMeasureObj.getString("measuredval_deter");//确定值
				if(StringUtils.isNotEmpty(measureValueDeter)) {
					return;
				}
				String measureValueRat = subMeasureObj.getString("measuredval_rat");//百分比
				if(StringUtils.isNotEmpty(measureValueRat)) {
					return;
				}
				String measureValueJudge = subMeasureObj.getString("measuredval_judge");//判断
				if(StringUtils.isNotEmpty(measureValueJudge)) {
					return;
				}
				String measureComment = subMeasureObj.getString("measure_comment");//评语
				if(StringUtils.isNotEmpty(measureComment)) {
					return;
				}
			}
			// Reached only when every measured-value row has all four fields empty.
			model.setValue("rinsqty", maxSampQty, rowIndex);
		}
	}
	
	public static String getSampNumRule(IDataModel model) {
		DynamicObject transactype = DynamicObjDataUtil.getDataModelDynamicObjectData(model, "transactype");
		return getsSampNumRuleBytrans(transactype);
	}
	
	public static String getSampNumRule(DynamicObject billObj) {
		DynamicObject transactype = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(billObj, "transactype");
		return getsSampNumRuleBytrans(transactype);
	}
	
	/**
	 * Returns the larger value, and keeps the existing maximum on a tie.
	 */
	public static BigDecimal getMaxSampQty(BigDecimal maxSampQty, BigDecimal sampleSize) {
		if(maxSampQty.compareTo(sampleSize) < 0) {
			return sampleSize;
		}
		return maxSampQty;
	}
	
	private static String getsSampNumRuleBytrans(DynamicObject transactype) {
		// A missing transaction type and an empty sampnumrule both give "A", which getSampQty
		// rounds half-up.
		return null == transactype ? "A" : StringUtils.isEmpty(transactype.getString("sampnumrule"))
				? "A" : transactype.getString("sampnumrule"); 
	}
}
