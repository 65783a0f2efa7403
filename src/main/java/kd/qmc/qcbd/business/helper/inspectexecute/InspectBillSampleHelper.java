/*
 * Works out how many units of a material lot to sample for one inspection item, from the item's
 * sampling scheme and the lot quantity held in a CkSampleCaleModel. getSampleInfo is the entry
 * point. setSampleCaleRes picks the first batch row of the scheme whose quantity range holds the
 * lot, and getSampleSize turns that row into a raw size according to the sampling type.
 * getPrecisionVal rounds that size to the unit's precision, and getSampQty caps it at the lot
 * quantity and rounds it to a whole count. setCKProjectSampleRow copies a finished result onto an
 * item sub-row and its parent material row.
 */
package kd.qmc.qcbd.business.helper.inspectexecute;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.qcbd.common.enums.SamplingTypeEnum;
import kd.qmc.qcbd.common.model.inspbill.project.CkSampleCaleModel;
import kd.qmc.qcbd.common.model.inspbill.project.CkSampleCaleResModel;
import kd.qmc.qcbd.common.util.BigDecimalUtil;
import kd.qmc.qcbd.common.util.CalculatorEval;
import kd.qmc.qcbd.common.util.DynamicObjDataUtil;

public class InspectBillSampleHelper {
	/**
	 * Used only to record calculation failures in getSampleSize.
	 */
	private static Log logger = LogFactory.getLog(InspectBillSampleHelper.class);
	
	/**
	 * Private constructor, since every member is static.
	 */
	private InspectBillSampleHelper() {
		
	}
	
	/**
	 * Always returns a new result; when the model has no sampling scheme, the result keeps all its
	 * defaults.
	 */
	public static CkSampleCaleResModel getSampleInfo(CkSampleCaleModel model) {
		CkSampleCaleResModel resModel = new CkSampleCaleResModel();
		setSampleCaleRes(model, resModel);
		return resModel;
	}
	
	// 通过检验项目的抽检方案计算得出样本数信息
		private static void setSampleCaleRes(CkSampleCaleModel model, CkSampleCaleResModel resModel) {
			// 获取项目检验抽检方案
			DynamicObject sampeSchemObj = model.getSampeSchemObj();
			// Without a scheme there are no batch rows to match, so nothing is written to the
			// result.
			if(sampeSchemObj == null) {
				return;
			}
			// 获取物料数量
			BigDecimal sampeQty = model.getSampeQty();
			// 抽样类型
			String sampingtype = sampeSchemObj.getString("samplingtype");
			DynamicObjectCollection recColls = sampeSchemObj.getDynamicObjectCollection("receiveinfoentity");

			// 存储样本信息
			boolean isMatch = false;
			BigDecimal sampleSize = BigDecimal.ZERO;
			for (DynamicObject recColl : recColls) {
				BigDecimal batchinitialValue = BigDecimalUtil.toBigDecimal(recColl.get("batchinitialvalue"));//初始值
				BigDecimal batchcutoffValue = BigDecimalUtil.toBigDecimal(recColl.get("batchcutoffvalue"));//截止值
				// A cutoff of zero means the row has no upper bound, so with rows [0, 50] and [51,
				// 0] a lot of 80 falls in the second row.
				if(batchcutoffValue.compareTo(BigDecimal.ZERO)==0) {
					batchcutoffValue = BigDecimal.valueOf(Double.MAX_VALUE);
				}
				// 当前物料量在批量规则内
				if (sampeQty.compareTo(batchinitialValue) >= 0 && sampeQty.compareTo(batchcutoffValue) <= 0) {
					// Both bounds are inclusive, so where two ranges share a quantity the earlier
					// row wins.
					sampleSize = getSampleSize(model,recColl);
					isMatch = true;
				}

				// The first matching row also becomes the acceptance row, and the loop stops
				// there, so later overlapping rows are ignored.
				if (isMatch) {
					resModel.setAcceptyObj(recColl);
					break;
				}
			}
			
			// With no matching row, full inspection samples the whole lot rounded to unit
			// precision, exemption samples zero, and every other type keeps zero.
			if(!isMatch) {
				if (SamplingTypeEnum.FULL_INSPECTION.getValue().equals(sampingtype)) {
					sampleSize = sampeQty;
				}else if (SamplingTypeEnum.EXEMPTION_INSPECTION.getValue().equals(sampingtype)) {
					sampleSize = BigDecimal.ZERO;
				}
				if (SamplingTypeEnum.FULL_INSPECTION.getValue().equals(sampingtype)) {
					sampleSize = getPrecisionVal(model, sampleSize);
				}
			}
			// 不直接将计算出的样本数作为最终样本数
			// 而是对比进行判定的样本数和物料数量两者的大小，以较小数作为最终的样本数
			if(resModel.getAcceptyObj() != null) {
				// Accept and reject counts come only from the matched row; when no row matched
				// they stay unset.
				BigDecimal acceptyQty = BigDecimalUtil.toBigDecimal(resModel.getAcceptyObj().get("acstr"));
				BigDecimal rejQty = BigDecimalUtil.toBigDecimal(resModel.getAcceptyObj().get("re"));
				resModel.setAcceptyQty(acceptyQty);
				resModel.setRejQty(rejQty);
			}
			resModel.setSampleSchemObj(sampeSchemObj);
			resModel.setSampleSize(sampleSize);
			// The final count is the smaller of the sample size and the lot quantity, made whole
			// by the transaction's rounding rule.
			resModel.setRinsQty(getSampQty(sampleSize, model.getRule(), sampeQty));
		}

		// 根据匹配的批量规则计算样本数
		private static BigDecimal getSampleSize(CkSampleCaleModel model, DynamicObject recColl) {
			DynamicObject sampeSchemObj = model.getSampeSchemObj();
			BigDecimal sampeQty = model.getSampeQty();
			String sampingtype = sampeSchemObj.getString("samplingtype");
			// 抽样百分比
			BigDecimal sampPercentage = new BigDecimal(recColl.get("samppercentage").toString());
			// 自定义公式
			String formula = recColl.get("formula").toString();
			// 抽样大小
			BigDecimal samplingSize = new BigDecimal(recColl.get("samplingsize").toString());
			// 检验规则
			String inspectionrule = recColl.getString("inspectionrule");
			BigDecimal sampleSize = BigDecimal.ZERO;

			try {
				// For the percentage type, a lot of 500 at 8 percent gives 500 × 8 × 0.01 = 40.
				// For a custom formula, every "N" is replaced by the lot quantity as plain text
				// before CalculatorEval parses it, so "N/10" with a lot of 200 becomes "200/10".
				if (SamplingTypeEnum.PERCENTAGE.getValue().equals(sampingtype)) {
					// 按抽样百分比
					sampleSize = sampeQty.multiply(sampPercentage).multiply(new BigDecimal("0.01"));
				}else if (SamplingTypeEnum.CUSTOM.getValue().equals(sampingtype)) {
					// 按自定义公式
					sampleSize = new CalculatorEval(formula.replace("N", sampeQty.toPlainString())).parse();
				}else if (SamplingTypeEnum.ZERO_AQL.getValue().equals(sampingtype)
						|| SamplingTypeEnum.GB_2828.getValue().equals(sampingtype)
						|| SamplingTypeEnum.FIXED_QUANTITY.getValue().equals(sampingtype)) {
					// 按AQL法或GB/T 2828.1或按指定数量
					sampleSize = samplingSize;
				}else if(SamplingTypeEnum.CUSTOM_INSPECTION.getValue().equals(sampingtype)) {
					// Under custom inspection, the row's own rule letter picks the method: A takes
					// the whole lot, B a percentage, C and D the fixed size, and E the formula.
					// Any other letter leaves zero.
					if ("A".equals(inspectionrule)) {
						// 全检
						// 取物料数量
						sampleSize = sampeQty;
					} else if ("B".equals(inspectionrule)) {
						// 百分比
						sampleSize = sampeQty.multiply(sampPercentage).multiply(new BigDecimal("0.01"));
					} else if ("C".equals(inspectionrule) || "D".equals(inspectionrule)) {
						// 免检 , 不抽检
						// 按指定数量
						sampleSize = samplingSize;
					} else if ("E".equals(inspectionrule)) {
						// 公式
						sampleSize = new CalculatorEval(formula.replace("N", sampeQty.toString())).parse();
					}
				}
				
				// Every branch is rounded to the unit's decimal precision here, before getSampQty
				// later rounds the value to a whole count.
				sampleSize = getPrecisionVal(model, sampleSize);
			} catch (Exception ex) {
				// A failure is only logged, and the method returns the size reached before the
				// failure, which is zero when the formula evaluation throws.
				logger.info("getSampleSize计算:" + ex.getMessage());
			}
			return sampleSize;
		}
		
		/**
		 * Rounds half-up to the unit's "precision" scale, so a precision of 2 turns 12.345 into
		 * 12.35. When there is no unit or the value is null, the value comes back unchanged.
		 */
		public static BigDecimal getPrecisionVal(CkSampleCaleModel model, BigDecimal value) {
			if (null != model.getUnitObj() && null != value) {
				int unitPrecision = model.getUnitObj().getInt("precision");
				value = value.setScale(unitPrecision, RoundingMode.HALF_UP);
			}
			return value;
		}
		
		/**
		 * Writes one item's result to its sub-row and raises the material row's rinsqty when this
		 * item needs more, so after all items the material row holds the largest count. A null
		 * count is stored as zero.
		 */
		public static void setCKProjectSampleRow(DynamicObject matRow, 
				  DynamicObject inspsubEntry, 
				  CkSampleCaleResModel sampleResModel) {
			//保存项目检验子实体样板数量及合格数量
			BigDecimal projRinsQty = null == sampleResModel.getRinsQty() ? BigDecimal.ZERO : sampleResModel.getRinsQty() ; 
			inspsubEntry.set("projsampqty", projRinsQty);
			inspsubEntry.set("projacceptqty", sampleResModel.getAcceptyQty());
			
			//存在不同项目子实体抽样数值，待检验实体取存在项目子实体的最大值
			// 取项目检验实体不同项目存在多条数据，样本数取最大值
			BigDecimal rinsQty = DynamicObjDataUtil.getDynamicObjectBigDecimalData(matRow, "rinsqty");
			if(null == rinsQty || projRinsQty.compareTo(rinsQty) > 0) {
				matRow.set("rinsqty", projRinsQty);
			}
		}
		
		/**
		 * Returns null when either input is null. Otherwise it takes the smaller value and rounds
		 * it to zero decimals: rule A rounds half-up, B rounds up and anything else rounds down. A
		 * size of 7.3 with a lot of 50 gives 7 under A, 8 under B and 7 otherwise, while a size of
		 * 12 with a lot of 10 gives 10.
		 */
		private static BigDecimal getSampQty(BigDecimal sampValue, String rule, BigDecimal matQty) {
			if(null != sampValue && null != matQty) {
				BigDecimal scaleSampValue = null;
				BigDecimal calValue = matQty.compareTo(sampValue) > 0 ? sampValue : matQty;
				switch(rule) {
				case "A":  scaleSampValue = calValue.setScale(0,BigDecimal.ROUND_HALF_UP);break;  //四舍五入
				case "B":  scaleSampValue = calValue.setScale(0,BigDecimal.ROUND_UP);break;//向上
				default:   scaleSampValue = calValue.setScale(0,BigDecimal.ROUND_DOWN);break; //向下
				}
				
				return scaleSampValue;
			}else {
				return null;
			}
		}
}
