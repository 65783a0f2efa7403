/*
 * Static helpers for an inspection form whose material rows (matintoentity) each hold three
 * sub-entries: inspection items (inspsubentity), samples (subsampleresentity) and measured values
 * (submeasuredvalentity). A measured-value row is tied to an item when its projuuid equals the
 * item's uquuid, and to a sample when its exmapleid equals the sample's samplenumid. Field-change
 * handlers recount per-item and per-sample tallies from the measured-value rows and derive
 * pass/fail results by comparing unqualified or not-yet-qualified counts with an acceptance
 * quantity. They also refresh the "(count/total)" display texts and copy back data returned from a
 * modal entry form. Import validation parses JSON sample values held on each item into
 * measured-value rows. Many methods read the model's current material row, so one should be
 * selected before they run.
 */
package kd.qmc.qcbd.business.helper.inspectexecute;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.qmc.qcbd.business.helper.CommonInspectParamHelper;
import kd.qmc.qcbd.common.enums.ErrorTypeEnum;
import kd.qmc.qcbd.common.errorcode.QmcBaseErrorCode;
import kd.qmc.qcbd.common.errorcode.QmcErrorCode;
import kd.qmc.qcbd.common.errorcode.QmcErrorCodeUtils;
import kd.qmc.qcbd.common.model.inspbill.project.CkSampleCaleModel;
import kd.qmc.qcbd.common.model.inspbill.project.CkSampleCaleResModel;
import kd.qmc.qcbd.common.util.BaseUnitQtyConVertUtil;
import kd.qmc.qcbd.common.util.BigDecimalUtil;
import kd.qmc.qcbd.common.util.DataModelUtil;
import kd.qmc.qcbd.common.util.DynamicObjDataUtil;
import kd.qmc.qcbd.common.util.StringQMCUtil;

public class InspectCkvalHelper {
	/**
	 * Resource project key passed to every ResManager.loadKDString call in this class.
	 */
	private static final String SYSTEM_TYPE = "qmc-qcbd-business";
	 private static final Log logger = LogFactory.getLog(InspectCkvalHelper.class);
	/**
	 * 校验项目分录数据合计
	 * @param isWebApi WebApi更新项目判定结果
	 * @param subMeasureEntry 实测值子分录
	 * @param sampCount 样本数量
	 * @param inspEntry 项目分录
	 * @param reSetPassCntUnPassCount 是否重置合格品数、不合格品数
	 */
	public static void dealProjEntry(boolean isWebApi,DynamicObjectCollection subMeasureEntry,int sampCount,DynamicObjectCollection inspEntry,boolean reSetPassCntUnPassCount) {
		// Each item row is matched to its measured-value rows by uquuid == projuuid; the counts
		// below are recomputed from scratch, so calling this repeatedly gives the same result.
		for (DynamicObject inspRow : inspEntry) {
			// 分录项目已选样本数量合计
			long chooseSampCount = subMeasureEntry.stream().filter(x -> inspRow.getString("uquuid").equals(x.getString("projuuid"))).count();
			inspRow.set("choosesampqty", chooseSampCount);
			// 分录项目实测值数量合计
			long projSampCount = subMeasureEntry.stream().filter(x -> inspRow.getString("uquuid").equals(x.getString("projuuid"))&&( StringUtils.isNotEmpty(x.getString("measuredval_deter"))||StringUtils.isNotEmpty(x.getString("measuredval_rat")) )).count();
			inspRow.set("projckval", projSampCount);
			// WebApi设置分录项目中合格品数、不合格品数、检验结果
			if (isWebApi) {
				BigDecimal projAcceptQty = inspRow.getBigDecimal("projacceptqty");
				long unPassCount=subMeasureEntry.stream()
						.filter(
                                x -> inspRow.getString("uquuid").equals(x.getString("projuuid")) &&
                                        "N".equals(x.getString("measuredval_judge"))
                        )
						.count();
				long passCount=subMeasureEntry.stream()
						.filter(
                                x -> inspRow.getString("uquuid").equals(x.getString("projuuid")) &&
                                        "Y".equals(x.getString("measuredval_judge"))
                        )
						.count();
				// The tallies are written only when asked for, but the result below is always
				// derived from the fresh tallies.
				if(reSetPassCntUnPassCount) {
					inspRow.set("projunqualifiyqty", unPassCount);
					inspRow.set("projqualifiyqty", passCount);
				}
				// Example with sampCount 5 and projacceptqty 1: two N rows give 2 > 1, so N. Zero
				// N rows and four Y rows give 5 - 4 = 1 <= 1, so Y. Three Y rows and one N row
				// match neither test, and projckresult keeps its earlier value.
				if (new BigDecimal(unPassCount).compareTo(projAcceptQty) > 0) {
					inspRow.set("projckresult", "N");//WebApi拼接不合格项目
				} else if (new BigDecimal(sampCount - passCount).compareTo(projAcceptQty) <= 0) {
					inspRow.set("projckresult", "Y");
				} 
			}
		}
	}

	/**
	 * 校验样本分录数据合计
	 * @param isWebApi
	 * @param subMeasureEntry 实测值子分录
	 * @param sampEntry 样本分录
	 * @param inspSize 项目校验数量
	 */
	public static void dealSampEntry(boolean isWebApi,DynamicObjectCollection subMeasureEntry,DynamicObjectCollection sampEntry,int inspSize) {
		// Sample rows are matched to measured-value rows by samplenumid == exmapleid, compared as
		// long values.
		for (DynamicObject sampRow : sampEntry) {
			// 样本分录已选项目数量合计
			long sampCkCount = subMeasureEntry.stream()
					.filter(
                            x -> sampRow.getLong("samplenumid") == x.getLong("exmapleid") &&
                                    (StringUtils.isNotEmpty(x.getString("measuredval_deter")) || StringUtils.isNotEmpty(x.getString("measuredval_rat")))
                    )
					.count();
			// sampckval becomes the number of items that have a value entered for this sample.
			sampRow.set("sampckval", sampCkCount);

			// WebApi设置样本分录中样本判定结果
			if (isWebApi) {
				long unPassCount = subMeasureEntry.stream()
						.filter(
                                x -> sampRow.getLong("samplenumid") == x.getLong("exmapleid") &&
                                        "N".equals(x.getString("measuredval_judge"))
                        )
						.count();
				//WebApi拼接只要有一个项目不合格，判为不合格
				if (unPassCount > 0) {
					sampRow.set("sampleres", "N");
				}else {//WebApi拼接如果合格>=项目数，判为合格
					// Example with inspSize 3: three Y rows give Y. Two Y rows and no N leave
					// sampleres unchanged, because not every item is judged yet.
					long passCount=subMeasureEntry.stream()
							.filter(
                                    x -> sampRow.getLong("samplenumid") == x.getLong("exmapleid") &&
                                            "Y".equals(x.getString("measuredval_judge"))
                            )
							.count();
					if(passCount>=inspSize){
						sampRow.set("sampleres", "Y");
					}
				}
			}
		}
	}
	
	/**
	 * 删除实测值时,清空界面行明细的数据
	 * @param model
	 * @param view
	 * @param rowIndex
	 */
	public static void clearExampleInfo(IDataModel model, IFormView view,int rowIndex) {
		// rowIndex here is the material row whose sample and measured-value sub-entries are
		// removed through DataModelUtil.deleteSubEntry.
		DataModelUtil.deleteSubEntry(model, view, "matintoentity", "subsampleresentity", rowIndex);
		DataModelUtil.deleteSubEntry(model, view, "matintoentity", "submeasuredvalentity", rowIndex);
	}
	
	/**
	 * 获取当前子分录中某一行的uquuid
	 * @param model
	 * @param rowIndex
	 * @return
	 */
	public static String getUquuid(IDataModel model, int rowIndex) {
		// rowIndex is an item row index inside the item sub-entry of the currently selected
		// material row.
		int matRowIndex = model.getEntryCurrentRowIndex("matintoentity");
		DynamicObjectCollection inspSubEntry = DataModelUtil.getSubEntry(model, "matintoentity", "inspsubentity",
				matRowIndex);
		return DynamicObjDataUtil.getDynamicObjectStringData(inspSubEntry.get(rowIndex), "uquuid");
	}
	/**
	 * grid绑定cellClickListener
	 * @param entryKey
	 * @param view
	 * @param listener
	 */
	public static void addCellClick(String entryKey, IFormView view, CellClickListener listener) {
		// getControl may give null when the key is not a grid on this view; the listener is then
		// not attached.
		EntryGrid eg = view.getControl(entryKey);
		if (eg != null) {
			eg.addCellClickListener(listener);
		}
	}
	/**
	 * 复核实测值录入:校验项目
	 * @param errInfo 错误集合
	 * @param firstMatIndex 默认为0
	 * @param nextMatRowIndex 默认为0,下个行错误时再叠加
	 * @param matRow 物料行
	 * @param rinsQty 行数量
	 * @return 返回项目分录中的项目(为保持和其他地方校验名称一致)
	 */
	public static DynamicObjectCollection validInspEntry(Map<Integer, List<String>> errInfo, int firstMatIndex,
			int nextMatRowIndex, DynamicObject matRow, BigDecimal rinsQty) {
		// 校验项目
		DynamicObjectCollection inspsubentity = matRow.getDynamicObjectCollection("inspsubentity");
		// Each item row collects its own error list, which is merged into errInfo under one key
		// per item.
		int inspSize = inspsubentity.size();
		for (int j = 0; j < inspSize; j++) {
			DynamicObject inspRow = inspsubentity.get(j);
			List<String> inspErrList = new ArrayList<>(32);
			// 上下限录入规则:
			// 指标类型为定量数值的记录，行匹配规则为大于、大于等于的记录，清空上限值；
			// 指标类型为定量数值的记录，行匹配规则为小于、小于等于的记录，清空下限值；
			// 指标类型为定量数值的记录，行匹配规则为等于、不等于时记录，上下限不做搬取；
			String normType = inspRow.getString("normtype");
			DynamicObject matchFlag = inspRow.getDynamicObject("matchflag");
			String matchFlagNumber = DynamicObjDataUtil.getDynamicObjectStringData(matchFlag, "number");
			// An empty norm type or a missing match flag also clears both limits, before any
			// type-specific rule runs.
			if (kd.bos.util.StringUtils.isEmpty(normType) || null == matchFlag
					|| StringQMCUtil.inside(matchFlag.getString("number"), new String[] { "=", "≠" })) {
				inspRow.set("topvalue", null);
				inspRow.set("downvalue", null);
			} else if (StringQMCUtil.inside(matchFlag.getString("number"), new String[] { ">", ">=" })) {
				inspRow.set("topvalue", null);
			} else if (StringQMCUtil.inside(matchFlag.getString("number"), new String[] { "<", "<=" })) {
				inspRow.set("downvalue", null);
			}
			// For qualitative items, clearing runs after the limit rule above, so the limits are
			// already gone when the flag is dropped.
			if ("B".equals(normType)) {// 指标类型为定性描述，比较符为除了等于、不等于以外的记录，清空比较符；
				if (null != matchFlag && !StringQMCUtil.inside(matchFlag.getString("number"), new String[] { "=", "≠" })) {
					inspRow.set("matchflag", null);
				}
			} else if ("A".equals(normType)) {// 指标类型为定量数值，标准值录入的值非数值的，清空值
				String specValue = inspRow.getString("specvalue"); // 标准值
				if (kd.bos.util.StringUtils.isNotEmpty(specValue) && !BigDecimalUtil.stringIsDouble(specValue)) {
					inspRow.set("specvalue", "");
					inspErrList.add(ResManager.loadKDString("指标类型为定量时，标准值只能录入数值。", "InspectCkvalHelper_0",
							SYSTEM_TYPE));
				} else {
					inspRow.set("specvalue", BigDecimalUtil.parserBigDecimal(specValue, 10));
				}
				BigDecimal topValue = inspRow.getBigDecimal("topvalue");
				BigDecimal downValue = inspRow.getBigDecimal("downvalue");
				// The first check exempts the case where both limits are zero. Example: top 5,
				// down 5 gives an error; top 0, down 0 does not.
				if (null != topValue && null != downValue) {
					if (topValue.compareTo(downValue) <= 0
							&& (BigDecimal.ZERO.compareTo(topValue) != 0 || BigDecimal.ZERO.compareTo(downValue) != 0)) {
						inspErrList.add(ResManager.loadKDString("上限值应大于下限值，请重新输入上限值。", "InspectCkvalHelper_1",
								SYSTEM_TYPE));
					}
					// For the interval flags "[ )" and "( ]" the comparison is repeated without
					// the zero exemption, so top 0 and down 0 are rejected here. Top 3 and down 5
					// add the same message a second time.
					if (ArrayUtils.contains(new String[] { "[ )", "( ]" }, matchFlagNumber)) {
						if (topValue.compareTo(downValue) <= 0) {
							inspErrList.add(ResManager.loadKDString("上限值应大于下限值，请重新输入上限值。", "InspectCkvalHelper_1",
									SYSTEM_TYPE));
						}
					}
				}
				// A quantitative item without a match flag loses specvalue, overriding the parsed
				// value set above.
				if (null == matchFlag) {
					inspRow.set("specvalue", null);
				}
			}
			// 处理项目和样本分录中的实测值保存到实测值子分录中
			String examples = inspRow.getString("examples_tag");
			if (examples.length() > 0) {
				inspRow.set("examples", "");
				inspRow.set("examples_tag", "");
				Object exampleObj = JSONObject.parse(examples);
				// Only a JSON array is processed. checkCkVals runs first because it blanks bad
				// values and fills inspErrList, and addCkVals writes rows only when that list is
				// still empty.
				if (exampleObj instanceof List) {
					List<Map> exampleList = (List<Map>) exampleObj;
					checkCkVals(rinsQty, inspRow, inspErrList, exampleList);
					addCkVals(matRow, inspRow, inspErrList, exampleList);
				}
			}
			if (!inspErrList.isEmpty()) {
				// Error key example: firstMatIndex 0, nextMatRowIndex 3, j 2 give key 5. An
				// existing list under that key is extended rather than replaced.
				int so = firstMatIndex + nextMatRowIndex + j;
				List<String> list = errInfo.get(so);
				if (list == null) {
					errInfo.put(so, inspErrList);
				} else {
					list.addAll(inspErrList);
				}
			}
		}
		// Returns the same collection it modified in place.
		return inspsubentity;
	}
	/**
	 * 补全数据,如:校验项目-分录级标准编码、名称
	 * @param view
	 * @param matRow
	 * @param addSamps 需新增的样本数量
	 */
	public static void completeData(IFormView view, DynamicObject matRow, int addSamps) {
		// 处理校验项目-分录级标准编码、名称
		Object inspStd = DynamicObjDataUtil.getDynamicObjectData(matRow, "inspectionstd");
		// The items are rebuilt from the inspection standard (or given new uquuids) before samples
		// are added.
		DynamicObjectCollection inspSubEntry = matRow.getDynamicObjectCollection("inspsubentity");
		dealStdItem(view, inspStd, inspSubEntry);
		// 处理新增的样本
		DynamicObjectCollection sampEntry = matRow.getDynamicObjectCollection("subsampleresentity");
		int sampSize = sampEntry.size();
		if (addSamps > 0) {
			// Example: 3 existing samples and addSamps 2 create rows with seq 4 and 5, labelled
			// through the "样本%s" format with those numbers.
			for (int i = 1; i <= addSamps; i++) {
				DynamicObject sampRow = sampEntry.addNew();
				int seq = sampSize + i;
				sampRow.set("seq", seq);
				sampRow.set("samplenum", String.format(ResManager.loadKDString("样本%s", "InspectCkvalHelper_3", SYSTEM_TYPE), seq));
			}
		}
		// Runs even when no samples were added and assigns fresh generated ids to every sample
		// row, including existing ones.
		appendSampNumId(view, sampEntry);
	}
	/**
	 * 刷新实测值文本
	 * @param model
	 * @param view
	 */
	public static void refreshCkValStr(IDataModel model,IFormView view) {
		// 刷新样本-实测值文本
    	logger.info("--刷新实测值文本开始---");
    	// Both sub-entries belong to the currently selected material row.
    	DynamicObjectCollection sampEntry = DataModelUtil.getSubEntry(model, "matintoentity", "subsampleresentity", model.getEntryCurrentRowIndex("matintoentity"));
    	DynamicObjectCollection inspSubEntry = DataModelUtil.getSubEntry(model, "matintoentity", "inspsubentity", model.getEntryCurrentRowIndex("matintoentity"));
    	// Without items the method returns before any sample text is touched.
    	if(null==inspSubEntry || inspSubEntry.size()<=0){
    		return;
    	}
    	int inspSize = inspSubEntry.size();
    	for (DynamicObject sampObj : sampEntry) {
			// Sample text shows values entered over item count. Example: sampckval 2 with 4 items
			// gives (2/4).
			String sampCkvalStr = String.format( ResManager.loadKDString("实测值(%1$s/%2$s)", "InspectCkvalHelper_4", SYSTEM_TYPE), BigDecimalUtil.toBigDecimal(sampObj.get("sampckval")).intValue(), inspSize);
			sampObj.set("sampckvalstr", sampCkvalStr);
			logger.info("--------实测值--------sampCkvalStr--"+sampObj.getPkValue()+sampCkvalStr);
		}
    	// The entry cache is updated before the view refresh so the grid shows the new texts.
    	model.updateEntryCache(sampEntry);
		view.updateView("subsampleresentity");
		// 刷新项目-实测值文本
		for (DynamicObject inspObj : inspSubEntry) {
			// Item text shows values entered over samples chosen. Example: projckval 3 and
			// choosesampqty 5 give (3/5).
			String projCkValStr =String.format( ResManager.loadKDString("实测值(%1$s/%2$s)", "InspectCkvalHelper_4", SYSTEM_TYPE), BigDecimalUtil.toBigDecimal(inspObj.get("projckval")).intValue(), BigDecimalUtil.toBigDecimal(inspObj.get("choosesampqty")).intValue());
			inspObj.set("projckvalstr", projCkValStr);
			logger.info("--------实测值--------projCkValStr--"+inspObj.getPkValue()+projCkValStr);
		}
		model.updateEntryCache(inspSubEntry);
		view.updateView("inspsubentity");
	}

	public static String getCkValStr(){
		// The (0/0) text is used as the reset value for cleared items.
		return getCkValStr(0,0);
	}
	public static String getCkValStr(int valCount,int chooseCount){
		return String.format( ResManager.loadKDString("实测值(%1$s/%2$s)", "InspectCkvalHelper_4", SYSTEM_TYPE), valCount, chooseCount);
	}
	
	/**
	 * 更新数量时,需清空之前的实测值,如果数量被减小,需清空所有的实测值
	 * @param changeData
	 * @param model
	 * @param view
	 */
	public static void updateRinsQtyRealValue(ChangeData changeData,IDataModel model, IFormView view) {
		// 如果选择样本时更改数量,跳出界面清空所有数据
		int rowIndex = changeData.getRowIndex();
		BigDecimal rinsQty = BigDecimalUtil.toBigDecimal(changeData.getNewValue());
		//验证样本数量不可大于物料数量
		BigDecimal matQty = BigDecimalUtil.toBigDecimal(model.getValue("materialqty", rowIndex));
		// Exceeding the material quantity only shows a message; processing continues.
		if(rinsQty.compareTo(matQty)>0) {
			QmcErrorCodeUtils.showMessge(view, QmcBaseErrorCode.getErrorInfo(ErrorTypeEnum.Msg_SampOverMatQty));
		}

		BigDecimal rinsQtyOld = BigDecimalUtil.toBigDecimal(changeData.getOldValue());
		// Only a decrease clears data. An increase keeps existing measured values, since more
		// samples can simply be added.
		if (rinsQty.compareTo(rinsQtyOld) < 0) {
			DynamicObjectCollection inspEntrys = DataModelUtil.getSubEntry(model, "matintoentity", "inspsubentity", rowIndex);
			int size = inspEntrys.size();
			for (int i = 0; i < size; i++) {
				DynamicObject inspEntry = inspEntrys.get(i);
				inspEntry.set("projckval", null);
				inspEntry.set("choosesampqty", null);
				inspEntry.set("projqualifiyqty", null);
				inspEntry.set("projunqualifiyqty", null);
				// projckresult is set through the model with both item and material indexes, while
				// the other fields are written on the object directly.
				model.setValue("projckresult", null,i,rowIndex);
            	inspEntry.set("projckvalstr", getCkValStr());
			}
			model.updateEntryCache(inspEntrys);
			view.updateView("inspsubentity");
			//清空行明细的数据
			clearExampleInfo(model, view, rowIndex);
		}
	}
	
	/**
	 * 项目合格品数量、不合格品数量变化事件
	 * @param model
	 * @param view
	 * @param rowIndex
	 */
	public static void projqulifyChange(IDataModel model,IFormView view,int rowIndex) {
			// rowIndex is an item row of the current material row; a sample quantity of zero or
			// less skips evaluation.
			BigDecimal rinsQty = BigDecimalUtil.toBigDecimal(model.getValue("projsampqty", rowIndex));
			if(rinsQty.compareTo(BigDecimal.ZERO)<=0) {
				return;
			}
			BigDecimal qualifyQty = BigDecimalUtil.toBigDecimal(model.getValue("projqualifiyqty",rowIndex));
			BigDecimal unqualifyQty = BigDecimalUtil.toBigDecimal(model.getValue("projunqualifiyqty",rowIndex));
			// When qualified plus unqualified exceeds the sample quantity, a message is shown and
			// the result is left as it was.
			if (qualifyQty.add(unqualifyQty).compareTo(rinsQty) > 0) {
				QmcErrorCodeUtils.showMessge(view, QmcBaseErrorCode.getErrorInfo(ErrorTypeEnum.Msg_ProjOver));
				return;
			}
			BigDecimal acQty = BigDecimalUtil.toBigDecimal(model.getValue("projacceptqty",rowIndex));
			// Example with projsampqty 5 and projacceptqty 1: unqualified 2 gives N; qualified 4
			// gives 5 - 4 = 1 <= 1, so Y; qualified 3 and unqualified 1 match neither, so the
			// earlier result stays.
			if (unqualifyQty.compareTo(acQty) > 0) {
				model.setValue("projckresult", "N",rowIndex);
			} else if (rinsQty.subtract(qualifyQty).compareTo(acQty) <= 0) {
				model.setValue("projckresult", "Y",rowIndex);
			}

	}
	
	/**
	 * 样本评估时更新物料行的基本单位合格品数量&不合格品数量字段
	 * @param model
	 * @param view
	 */
	public static void sampCkResChange(IDataModel model,IFormView view) {
		// Counts samples of the current material row judged Y or N; samples with no result are in
		// neither count.
		DynamicObjectCollection subSampEntity = model.getEntryEntity("subsampleresentity");
		long sampQualQty = subSampEntity.stream().filter(x -> "Y".equals(x.getString("sampleres"))).count();// 本次抽检合格的样本数量
		long samUnqualQty = subSampEntity.stream().filter(x -> "N".equals(x.getString("sampleres"))).count();// 本次抽检不合格的样本数量
		
		DynamicObjectCollection matEntry = model.getEntryEntity("matintoentity");
		int matRowIndex = model.getEntryCurrentRowIndex("matintoentity");
		// A negative current index, meaning no row is selected, falls back to the first material
		// row.
		matRowIndex = matRowIndex<0?0:model.getEntryCurrentRowIndex("matintoentity");
		DynamicObject matEntryRow = matEntry.get(matRowIndex);
		// The material and unit must be set on the row, because their ids are read directly.
		long materialId = matEntryRow.getDynamicObject("materialid").getLong("id");
		long unitField = matEntryRow.getDynamicObject("unitfield").getLong("id");
		DynamicObject baseUnit=matEntryRow.getDynamicObject("baseunit");
		// Both counts are converted from the row's unit to its base unit through
		// BaseUnitQtyConVertUtil.
		BigDecimal baseSampQlyQty=BaseUnitQtyConVertUtil.getQtyConvert(materialId, unitField,BigDecimal.valueOf(sampQualQty), baseUnit);
		BigDecimal baseSampUnqualQty=BaseUnitQtyConVertUtil.getQtyConvert(materialId, unitField, BigDecimal.valueOf(samUnqualQty),baseUnit);			
		matEntryRow.set("sampqualqty", sampQualQty); 
		matEntryRow.set("basesampqlyqty", baseSampQlyQty);
		matEntryRow.set("samunqualqty", samUnqualQty); 
		matEntryRow.set("basesampuqlyqty", baseSampUnqualQty);
		
		model.updateEntryCache(matEntry);
		view.updateView("sampqualqty",matRowIndex);
		view.updateView("basesampqlyqty",matRowIndex);
		view.updateView("samunqualqty",matRowIndex);
		view.updateView("basesampuqlyqty",matRowIndex);

		// Re-evaluates the material row's sampling result from the counts just written.
		sampQualQtyChange(model,view,matRowIndex);
	}
	
	/**
	 * 本次合格样本数量、本次不合格样本数量变化事件
	 * @param model
	 * @param view
	 * @param rowIndex
	 */
	public static void sampQualQtyChange(IDataModel model,IFormView view,int rowIndex) {
		// acstr is read as a number and used as the acceptance count.
		BigDecimal acNum = BigDecimalUtil.toBigDecimal(model.getValue("acstr",rowIndex));
		BigDecimal sampQualQty = BigDecimalUtil.toBigDecimal(model.getValue("sampqualqty",rowIndex));
		BigDecimal samUnqualQty = BigDecimalUtil.toBigDecimal(model.getValue("samunqualqty",rowIndex));
		BigDecimal rinsQty = BigDecimalUtil.toBigDecimal(model.getValue("rinsqty",rowIndex));
		// When the counts together exceed the sample quantity, a message is shown and no result is
		// set.
		if (sampQualQty.add(samUnqualQty).compareTo(rinsQty) > 0) {
			QmcErrorCodeUtils.showMessge(view, QmcBaseErrorCode.getErrorInfo(ErrorTypeEnum.Msg_SampOver));
			return;
		}
		// Example with rinsqty 8 and acstr 2: unqualified 3 gives C; qualified 6 gives 8 - 6 = 2
		// <= 2, so B; qualified 5 and unqualified 1 match neither, so samplingresult is unchanged.
		if (samUnqualQty.compareTo(acNum) > 0) {
			model.setValue("samplingresult", "C",rowIndex);
		} else if (rinsQty.subtract(sampQualQty).compareTo(acNum) <= 0) {
				model.setValue("samplingresult", "B",rowIndex);
		}
	}
	/**
	 * 根据复核实测值录入的项目更新抽样方案/项目样本数量/项目接收数量
	 * @param changeData
	 * @param model
	 * @param view
	 * @param validQty
	 */
	public static void updateProjSamp(ChangeData changeData, IDataModel model, IFormView view,Boolean validQty) {
		// rowIndex is the item row; the parent row index is its material row.
		int rowIndex = changeData.getRowIndex();
		int materialIndex = changeData.getParentRowIndex();
		BigDecimal matQty = DynamicObjDataUtil.getDataModelBigDecimalData(model, "materialqty", materialIndex);//当前物料行数量
		// A material quantity of zero or less leaves the item's sample figures untouched.
		if(matQty.compareTo(BigDecimal.ZERO)<=0) {
			return;
		}
		DynamicObject projSamp = DynamicObjDataUtil.getDataModelDynamicObjectData(model, "projsamp", rowIndex);
		DynamicObject unit = DynamicObjDataUtil.getDataModelDynamicObjectData(model, "unitfield", materialIndex);
		String rule = InspectCommonHelper.getSampNumRule(model);
		// A missing sampling scheme on the item yields an empty result model instead of calling
		// InspectBillHelper.
		CkSampleCaleResModel sampleResModel = getSampInfoByInspRow(projSamp, unit, matQty, rule);
		BigDecimal projsampqty = sampleResModel.getRinsQty();
		model.setValue("projsampqty", projsampqty, rowIndex);					// 更新项目样本数量
		model.setValue("projacceptqty", sampleResModel.getAcceptyQty(), rowIndex);// 更新项目接受数量
		BigDecimal rinsQty  = DynamicObjDataUtil.getDataModelBigDecimalData(model, "rinsqty", materialIndex);
		// The material sample quantity is only raised, never lowered. Example: rinsqty 5 and item
		// sample quantity 8 make rinsqty 8.
		if(projsampqty.compareTo(rinsQty) > 0) {
			model.setValue("rinsqty", projsampqty, materialIndex);
		}
	}
	
	/**
	 * 更改项目分录中的项目数量后,更新物料分录中的数量
	 * @param changeData
	 * @param model
	 * @param view
	 * @param validQty
	 * 
	 */
	public static void updateProjSampQty(ChangeData changeData, IDataModel model, IFormView view,Boolean validQty) {
		int rowIndex = changeData.getRowIndex();
		int materialIndex = changeData.getParentRowIndex();
		BigDecimal newQty = (BigDecimal) changeData.getNewValue();
		// With validQty the new value is only checked and a warning shown. Otherwise rinsqty is
		// raised to the largest item sample quantity.
		if(validQty) {
			validSchemResult(materialIndex, rowIndex, newQty, view);
		}else {
			// 需获取项目分录中的项目数量最大值
			DynamicObjectCollection subEntry = model.getEntryEntity("inspsubentity");
			// Takes the maximum projsampqty over all item rows of the current material row.
			BigDecimal maxProjSampQty = subEntry.stream().map(x -> x.getBigDecimal("projsampqty")).max(Comparator.comparing(x -> x)).get();
			BigDecimal rinQty  = DynamicObjDataUtil.getDataModelBigDecimalData(model, "rinsqty", materialIndex);
			if(maxProjSampQty.compareTo(rinQty) > 0){
				model.setValue("rinsqty", maxProjSampQty, materialIndex);
			}
		}
	}
	
	/**
	 * 检验和复核实测值录入是请求列表通用的
	 * @param fieldKey
	 * @param model
	 * @param view
	 * @param plugin
	 * @param actionId
	 * @param isInsp
	 */
	public static void showBillFieldForm(String fieldKey, IDataModel model, IFormView view, IFormPlugin plugin, String actionId, Boolean isInsp) {
		// Needs a sample quantity of at least 1; otherwise an error message asking for a value
		// greater than zero is shown.
		Object sampNum = model.getValue("rinsqty");
		BigDecimal rinsqtyvalue=DynamicObjDataUtil.getDataModelBigDecimalData(model, "rinsqty");
		if (null != sampNum && rinsqtyvalue.compareTo(BigDecimal.ONE)>=0) {
			int entrySize = model.getEntryEntity("subsampleresentity").size();
			// Example: rinsqty 10 with 7 sample rows adds 3 rows; surplus rows are never removed
			// here.
			int addSampSize = rinsqtyvalue.intValue() - entrySize;
			if (addSampSize > 0) {
				batchAddSamples(model, view, addSampSize);
			}
			FormShowParameter showParameter = new FormShowParameter();
			// The three sub-entry collections are passed to the modal form as custom parameters,
			// together with the edit flag and the mode.
			Map<String, Object> customParams = showParameter.getCustomParams();
			customParams.put("enable", Boolean.TRUE);
			customParams.put("isInsp", isInsp);
			DynamicObjectCollection inspSubEntry = model.getEntryEntity("inspsubentity");
			customParams.put("subsampleresentity", model.getEntryEntity("subsampleresentity"));
			customParams.put("inspsubentity", inspSubEntry);
			customParams.put("submeasuredvalentity", model.getEntryEntity("submeasuredvalentity"));
			int inspRowIndex;
			// Clicking the sample text opens the by-sample form at the current sample row; any
			// other field opens the by-item form at the current item row.
			if ("sampckvalstr".equals(fieldKey)) {
				showParameter.setFormId("qcbd_insp_entrybysample");
				customParams.put("rowIndex", model.getEntryCurrentRowIndex("subsampleresentity"));
				// In inspection mode, editing by sample is allowed only when no item has a
				// joininspectstatus.
				if (isInsp) {
					customParams.put("enable", inspSubEntry.stream().allMatch(x -> kd.bos.util.StringUtils.isEmpty(x.getString("joininspectstatus"))));
				}
			} else {
				showParameter.setFormId("qcbd_insp_entrybyitem");
				inspRowIndex = model.getEntryCurrentRowIndex("inspsubentity");
				customParams.put("rowIndex", inspRowIndex);

			}
			String billStatus = DynamicObjDataUtil.getDataModelStringData(model, "billstatus");
			// Any bill status other than A disables editing, overriding the choices above.
			if (!"A".equalsIgnoreCase(billStatus)) {
				customParams.put("enable", Boolean.FALSE);
			}
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			// On close, the result is routed back to the given plugin under actionId.
			showParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
			view.showForm(showParameter);
		} else {
			QmcErrorCodeUtils.showMessge(view, QmcBaseErrorCode.getErrorInfo(ErrorTypeEnum.MSG_GtZero,
					ResManager.loadKDString("样本数量", "InspectCkvalHelper_5", SYSTEM_TYPE)));
		}
	}

	/**
	 * 在物料明细中新增分录
	 * @param model
	 * @param view
	 * @return
	 */
	public static Boolean addEntryRow(IDataModel model, IFormView view) {
		// A material row must be selected; otherwise nothing is added.
		int curRowIndex = model.getEntryCurrentRowIndex("matintoentity");
		if(curRowIndex<0) {
			return false;
		}
		// 行数量单据头默认带出物料数量，且可编辑
		BigDecimal rinsQtyVal = DynamicObjDataUtil.getDataModelBigDecimalData(model, "rinsqty", curRowIndex);// 行数量
		int rinsQtyValInt = rinsQtyVal.intValue();
		// Only sample rows with a positive samplenumid count as real samples.
		long  realSampQty=model.getEntryEntity("subsampleresentity").stream().filter(x->BigDecimalUtil.toBigDecimal(x.get("samplenumid")).compareTo(BigDecimal.ZERO)>0).count();//实际样本数
		// Example: rinsqty 0.5 becomes 0, and with no real samples 0 >= 0, so the has-samples
		// message is shown instead of adding rows.
		if(realSampQty>=rinsQtyValInt) {//只有实际样本后，才不允许添加样本
			QmcErrorCodeUtils.showMessge(view, QmcBaseErrorCode.getErrorInfo(ErrorTypeEnum.Msg_HasSamp));
			return false;
		}
		// Quantities from 1 to 10000 inclusive add the missing rows. Example: rinsqty 6 with 4
		// real samples adds 2. Larger quantities show the maximum-value error.
		if (rinsQtyVal.compareTo(new BigDecimal(10000))<=0 && rinsQtyVal.compareTo(BigDecimal.ONE)>=0) {
			batchAddSamples(model, view, (int) (rinsQtyValInt-realSampQty));
		}else {
			QmcErrorCode qmcErr=QmcBaseErrorCode.getErrorInfo(ErrorTypeEnum.MSG_MAX_RINSQTYVALUE);
			QmcErrorCodeUtils.showMessge(view, qmcErr);
			return false;
		}
		// After the rows are added, the firstentry operation is invoked on the view.
		view.invokeOperation("firstentry");
		return true;
	}

	
	/**
	 * 从检验执行单回调
	 * @param retDataMap
	 * @param model
	 * @param view
	 */
	public static void refreshBackTab(Map<String,DynamicObjectCollection> retDataMap,IDataModel model,IFormView view) {
		logger.info("检验单调用回调函数：refreshBackTab开始...");
		// Only columns whose names end in _v are copied from the returned measured-value
		// collection.
		DynamicObjectCollection subMeasureEntryV = retDataMap.get("submeasuredvalentity_v");
		// 需要取得数据的列名
		Set<String> reflexCols = subMeasureEntryV.getDynamicObjectType().getProperties().stream()
				.map(IMetadata::getName)
				.filter(name -> name.endsWith("_v"))
				.collect(Collectors.toSet());
		DynamicObjectCollection subMeasureEntry = DataModelUtil.getSubEntry(model, "matintoentity", "submeasuredvalentity", model.getEntryCurrentRowIndex("matintoentity"));
		logger.info("检验单调用回调函数：refreshBackTab：subMeasureEntry"+subMeasureEntry);
		// The current material row's measured values are cleared and rebuilt entirely from the
		// returned data.
		subMeasureEntry.clear();
		logger.info("检验单调用回调函数：refreshBackTab：subMeasureEntry-clear"+subMeasureEntry);
		int size = subMeasureEntryV.size();
		if (size > 0) {
			for (DynamicObject dynamicObject : subMeasureEntryV) {
				DynamicObject newSubMeasureObj = subMeasureEntry.addNew();
				for (String colNameV : reflexCols) {
					Object colValue = dynamicObject.get(colNameV);
					//换行后，会出现0.0的情况
					if("measuredval_rat_v".equals(colNameV)) {
						// The rational value is cast to BigDecimal and written as plain text, so a
						// value held as 1E+3 becomes "1000"; null becomes an empty string.
						colValue=null==colValue?"":((BigDecimal)colValue).toPlainString();
					}
					// Every "_v" in the column name is removed to reach the target field. Example:
					// measuredval_rat_v becomes measuredval_rat.
					newSubMeasureObj.set(colNameV.replace("_v", ""), colValue);
				}
			}
		}
		model.updateEntryCache(subMeasureEntry);
		view.updateView("submeasuredvalentity");
		logger.info("检验单调用回调函数：refreshBackTab：subMeasureEntry-update"+subMeasureEntry);
	}
	
	/**
	 * 从检验执行单回调,刷新分录-项目分录tab
	 * @param retDataMap
	 * @param model
	 * @param view
	 */
	public static void refreshSubInsp(Map<String, DynamicObjectCollection> retDataMap, IDataModel model,IFormView view,Boolean ignoreJoinInsp) {
		logger.info("检验单回调方法：refreshSubInsp开始...");
		// 映射到字段取值
		Map<String, DynamicObject> subInspMap = retDataMap.get("inspsubentity_v").stream().collect(Collectors.toMap(x -> x.getString("uquuid_v"), x -> x));
		DynamicObjectCollection subInspEntry = DataModelUtil.getSubEntry(model, "matintoentity", "inspsubentity",model.getEntryCurrentRowIndex("matintoentity"));
		logger.info("检验单回调方法：refreshSubInsp:subInspEntry"+subInspEntry);
		int size = subInspEntry.size();
		for (int i = 0; i < size; i++) {
			DynamicObject subInspObj = subInspEntry.get(i);
			// When ignoreJoinInsp is true, items whose joininspectstatus is P or Y keep their
			// current values.
			if (!ignoreJoinInsp || !StringQMCUtil.inside(subInspObj.getString("joininspectstatus"), new String[] { "P", "Y" })) {
				DynamicObject inspObjV = subInspMap.get(subInspObj.getString("uquuid"));
				// The four values are written between beginInit and endInit; the pass/fail result
				// is then derived explicitly by projqulifyChange.
				model.beginInit();
				model.setValue("projckval", inspObjV.get("projckval_v"),i);
				model.setValue("projqualifiyqty", inspObjV.get("projqualifiyqty_v"),i);
				model.setValue("projunqualifiyqty", inspObjV.get("projunqualifiyqty_v"),i);
				model.setValue("choosesampqty", inspObjV.get("choosesampqty_v"),i);
				model.endInit();		
				//汇总检验结果及项目合格品数
				projqulifyChange(model,view, i);
			}
		}
	}

	/**
	 * 从检验执行单回调,刷新分录-样本tab
	 * @param retDataMap
	 * @param model
	 * @param view
	 */
	public static void refreshSubSamp(Map<String, DynamicObjectCollection> retDataMap, IDataModel model,IFormView view,Boolean propChange) {
		logger.info("检验单回调方法：refreshSubSamp开始...");
		// 映射到字段取值
		Map<Long, DynamicObject> subSampMap = retDataMap.get("subsampleresentity_v").stream().collect(Collectors.toMap(x -> x.getLong("samplenumid_v"), x -> x));
		DynamicObjectCollection subSampEntry = DataModelUtil.getSubEntry(model, "matintoentity", "subsampleresentity",model.getEntryCurrentRowIndex("matintoentity"));
		logger.info("检验单回调方法：refreshSubSamp:subSampEntry"+subSampEntry);
		int size = subSampEntry.size();
		// All sample rows are written between beginInit and endInit, followed by a single view
		// refresh.
		model.beginInit();
		for (int i = 0; i < size; i++) {
			copySampCkVal(model, subSampMap, subSampEntry, i);
		}
		model.endInit();
		view.updateView("subsampleresentity");
		//更新评估结果、判定结果、基本单位合格数量、不合格数量
		if(propChange) {
			sampCkResChange(model,view);
		}
	}
	
	private static void copySampCkVal(IDataModel model, Map<Long, DynamicObject> subSampMap,
			DynamicObjectCollection subSampEntry, int i) {
		// The returned sample is found through the row's samplenumid, and its result and value
		// count are copied into row i.
		DynamicObject subSampObj = subSampEntry.get(i);
		DynamicObject sampObjV = subSampMap.get(subSampObj.getLong("samplenumid"));
		model.setValue("sampleres", sampObjV.get("sampleres_v"),i);
		model.setValue("sampckval", sampObjV.get("sampckval_v"),i);
	}
	/**
	 * 点击物料分录下的行
	 * @param model
	 * @param view
	 */
	public static void clickMaterialRow(IDataModel model,IFormView view) {
		// Re-clicks the current material row so the grid's cell-click handling runs for it again.
		EntryGrid entryGrid = view.getControl("matintoentity");
		entryGrid.clickCell("matintoentity", model.getEntryCurrentRowIndex("matintoentity"));
	}
	/**
	 * 删除该项目分录对应的行
	 * @param inspRowIndex
	 * @param model
	 * @param view
	 */
	public static void deleteSubMeasures(int inspRowIndex,IDataModel model,IFormView view) {
		// An item with no chosen samples has no measured values, so nothing is done.
		if(DynamicObjDataUtil.getDataModelBigDecimalData(model, "choosesampqty", inspRowIndex).compareTo(BigDecimal.ZERO)<=0) {
			return;				
		}
		String uqUuid = getUquuid(model, inspRowIndex);
		int matRowIndex = model.getEntryCurrentRowIndex("matintoentity");
		DynamicObjectCollection subMeasureEntry = DataModelUtil.getSubEntry(model, "matintoentity", "submeasuredvalentity", matRowIndex);
		//删除分录-实测值信息
		List<DynamicObject> removeList = subMeasureEntry.stream().filter(x -> uqUuid.equals(x.getString("projuuid"))).collect(Collectors.toList());
		subMeasureEntry.removeAll(removeList);
		model.updateEntryCache(subMeasureEntry);
		//获取实测值，样本id集合
		Set<String> sampIdSet = removeList.stream().filter(x -> StringUtils.isNotEmpty(x.getString("measuredval_deter")) || StringUtils.isNotEmpty(x.getString("measuredval_rat")))
				.map(x -> x.getString("exmapleid")).collect(Collectors.toSet());
		//更新样本分录-实测值
		DynamicObjectCollection sampEntry = DataModelUtil.getSubEntry(model, "matintoentity", "subsampleresentity",matRowIndex);
		for (DynamicObject sampRow : sampEntry) {
			// samplenumid is turned into a string to compare with the collected exmapleid strings.
			if(sampIdSet.contains(String.valueOf(sampRow.get("samplenumid")))) {
				// Each affected sample loses one from its value count. Example: sampckval 3
				// becomes 2.
				sampRow.set("sampckval",sampRow.getBigDecimal("sampckval").subtract(BigDecimal.ONE));
			}
		}
		model.updateEntryCache(sampEntry);
		// The item's own tallies, result and text are reset last.
		clearInspCkVal(inspRowIndex, model, view);
	}
	
	/**
	 * 修改物料下行的数量，需当前行已选择物料和单位
	 * @param e
	 * @param model
	 * @param view
	 */
	public static void modifyRinsQty(BeforeFieldPostBackEvent e,IDataModel model,IFormView view) {
		// Checks the current material row before the new quantity is posted back.
		int matRowIndex = model.getEntryCurrentRowIndex("matintoentity");
		boolean dataIllegal = null == model.getValue("materialid", matRowIndex) || null == model.getValue("unitfield", matRowIndex);
		// Zero or negative values are allowed without a material and unit; only a positive
		// quantity is cancelled.
		if ( dataIllegal && BigDecimalUtil.toBigDecimal(e.getValue()).compareTo(BigDecimal.ZERO) > 0) {
			e.setCancel(true);
			view.showTipNotification(ResManager.loadKDString("请选择物料和单位。", "InspectCkvalHelper_6", SYSTEM_TYPE));
			// The rinsqtyvalue field is refreshed after the cancelled postback.
			view.updateView("rinsqtyvalue");
		}
	}
	/**
	 * 样本计算规则
	 * @param model
	 * @param matRowIndex
	 * @return
	 */
	public static CkSampleCaleResModel getSampInfoByMatRow(IDataModel model, int matRowIndex) {
		// Returns an empty result model when the row has no sampling scheme object.
		CkSampleCaleResModel resModel = new CkSampleCaleResModel();
		DynamicObject matRow = model.getEntryRowEntity("matintoentity", matRowIndex);
		String rule = InspectCommonHelper.getSampNumRule(model);
		Object sampScheme = matRow.get("sampscheme");
		if (sampScheme instanceof DynamicObject) {
			// The scheme is evaluated against the material quantity and unit using the
			// sample-number rule read from the model.
			CkSampleCaleModel sampleModel = new CkSampleCaleModel((DynamicObject) sampScheme, matRow.getBigDecimal("materialqty"),
					matRow.getDynamicObject("unitfield"), rule);
			resModel = InspectBillSampleHelper.getSampleInfo(sampleModel);
		}
		return resModel;
	}
	/**
	 * 样本计算规则
	 * @param projSamp
	 * @param unit
	 * @param matQty
	 * @param rule
	 * @return
	 */
	public static CkSampleCaleResModel getSampInfoByInspRow(DynamicObject projSamp, DynamicObject unit, BigDecimal matQty, String rule) {
		// Returns an empty result model for a missing scheme, and the caller then reads its
		// default values.
		CkSampleCaleResModel resModel = new CkSampleCaleResModel();
		if (null == projSamp) {
			return resModel;
		}
		CkSampleCaleModel sampleModel = new CkSampleCaleModel(projSamp, matQty, unit, rule);
		return InspectBillHelper.getSampleInfo(sampleModel);
	}

	/**
	 * Resets one item of the current material row: counts to 0, result to a single space, text to
	 * (0/0). updateRinsQtyRealValue clears to null instead.
	 */
	private static void clearInspCkVal(int inspRowIndex,IDataModel model,IFormView view) {
		int matRowIndex = model.getEntryCurrentRowIndex("matintoentity");
		DynamicObjectCollection inspEntry = DataModelUtil.getSubEntry(model, "matintoentity", "inspsubentity", matRowIndex);
		// An empty item entry is left untouched.
		if(inspEntry.isEmpty()) {
			return;
		}
		DynamicObject inspRow = inspEntry.get(inspRowIndex);
		inspRow.set("projqualifiyqty", 0);
		inspRow.set("projunqualifiyqty", 0);
		inspRow.set("projckresult"," ");
		inspRow.set("projckval", 0);
		inspRow.set("choosesampqty",0);
		inspRow.set("projckvalstr", getCkValStr());
		model.updateEntryCache(inspEntry);
		view.updateView("projqualifiyqty", inspRowIndex);
		view.updateView("projunqualifiyqty", inspRowIndex);
		view.updateView("projckresult", inspRowIndex);
		view.updateView("projckval", inspRowIndex);
		view.updateView("choosesampqty", inspRowIndex);
		view.updateView("projckvalstr", inspRowIndex);
	}

	private static void validSchemResult(int materialIndex, int projectRowIndex, BigDecimal newQty, IFormView view) {
		IDataModel model = view.getModel();
		// Negative indexes mean there is no row to check, so nothing is shown.
		if(materialIndex<0 || projectRowIndex<0) {
			return ;
		}
		BigDecimal rinsqty  = DynamicObjDataUtil.getDataModelBigDecimalData(model, "rinsqty",materialIndex);
		// Only warns when the item sample quantity exceeds the material sample quantity; the value
		// itself is kept.
		if(newQty.compareTo(rinsqty)>0) {
			view.showTipNotification(ResManager.loadKDString("项目样本数量应小于等于样本数量。", "InspectCkvalHelper_7", SYSTEM_TYPE));
		}
	}
	
	public static void batchAddSamples(IDataModel model, IFormView view, int count) {
		// A count of zero or less adds nothing and requests no ids.
		if (count <= 0) {
			return;
		}
		// One generated id per new row, taken for the sample sub-entry path of this form's entity.
		long[] sampIds = getSampIds(view.getEntityId(), count);
		int[] rows = model.batchCreateNewEntryRow("subsampleresentity", count);
		int inspSize = model.getEntryEntity("inspsubentity").size();
		for (int i = 0; i < count; i++) {
			int rowIndex = rows[i];
			// The label number follows the row index. Example: new rows at indexes 7 and 8 are
			// labelled with 8 and 9 through the "样本%s" format.
			int sampId = rowIndex + 1;
			model.setValue("samplenumid", sampIds[i], rowIndex);
			model.setValue("samplenum",
					String.format(ResManager.loadKDString("样本%s", "InspectCkvalHelper_3", SYSTEM_TYPE), sampId),
					rowIndex);
			model.setValue("sampckval", 0, rowIndex);
		    // New samples start with value count 0 out of the current number of items.
		    model.setValue("sampckvalstr", getCkValStr(0, inspSize), rowIndex);
		}

	}


	/**
	 * 处理项目和样本分录中的实测值保存到实测值子分录中
	 * @param matRow
	 * @param inspRow
	 * @param inspErrList
	 * @param exampleList
	 */
	private static void addCkVals(DynamicObject matRow, DynamicObject inspRow, List<String> inspErrList, List<Map> exampleList) {
		// Nothing is written when the item has any error, so an item is imported either whole or
		// not at all.
		if (inspErrList.isEmpty()) {
			int rinsQty = matRow.getBigDecimal("rinsqty").intValue();
			DynamicObjectCollection sampEntry = matRow.getDynamicObjectCollection("subsampleresentity");
			DynamicObjectCollection subMeasureEntry = matRow.getDynamicObjectCollection("submeasuredvalentity");
			String uquuid = inspRow.getString("uquuid");
			String normType = inspRow.getString("normtype");
			int size = exampleList.size();
			// JSON entries are mapped to sample rows by position. Only the first rinsqty entries
			// are used, and the sample entry must have at least that many rows.
			for (int i = 0; i < size && i < rinsQty; i++) {
				Map map = exampleList.get(i);
				// Entries without an exampleval key create no measured-value row.
				if (map.containsKey("exampleval")) {
					DynamicObject subMeasureObj = subMeasureEntry.addNew();
					subMeasureObj.set("projuuid", uquuid);
					subMeasureObj.set("exmapleid", sampEntry.get(i).getLong("samplenumid"));
                    subMeasureObj.set("samp_seq", i + 1);
					// A stores the value as rational and B as qualitative; any other norm type
					// keeps only the judgement.
					if ("A".equals(normType)) {// 定量
						subMeasureObj.set("measuredval_rat", map.get("exampleval"));
					} else if ("B".equals(normType)) {// 定性
						subMeasureObj.set("measuredval_deter", map.get("exampleval"));
					}
					subMeasureObj.set("measuredval_judge", map.get("examplevalres"));
				}
			}
		}
	}
	/**
	 * 校验分录中的实测值,不合理的数据,清空
	 * @param rinsQty 样本数量
	 * @param inspRow 项目分录
	 * @param inspErrList
	 * @param exampleList
	 */
	private static void checkCkVals(BigDecimal rinsQty, DynamicObject inspRow, List<String> inspErrList, List<Map> exampleList) {
		int size = exampleList.size();
		String normType = inspRow.getString("normtype");
		// 校验样本明细中的错误信息
		Set<String> errInfos = exampleList.stream().filter(x -> null!=x.get("example_errinfo")).map(x -> String.valueOf(x.get("example_errinfo"))).collect(Collectors.toSet());
		if (!errInfos.isEmpty()) {
			inspErrList.addAll(errInfos);
		}
		
		// Entries beyond the sample quantity are not checked, matching the limit used in
		// addCkVals.
		for (int i = 0; i < size&&i<rinsQty.intValue(); i++) {
			Map example = exampleList.get(i);
			if (!example.isEmpty()) {
				String exampleValue = null==example.get("exampleval")?"":String.valueOf(example.get("exampleval"));
				// 实测值字段校验: A-定量,值必须是数字/空；B-定性,必须是Y/N/空
				
				if ("A".equals(normType) ) {// 定量
					// A quantitative value must be empty or pass
					// kd.bos.util.StringUtils.isNumeric; otherwise it is blanked and reported with
					// its 1-based row.
					boolean legal =kd.bos.util.StringUtils.isEmpty(exampleValue)||kd.bos.util.StringUtils.isNumeric(exampleValue);
					if (!legal) {
						example.put("exampleval", "");
						inspErrList.add(
								String.format( ResManager.loadKDString( "样本分录行%1$s，指标类型为定量时，实测值应该为数值:%2$s。", "InspectCkvalHelper_8", SYSTEM_TYPE),
										i + 1, exampleValue));
					}
				}else if("B".equals(normType) ) {// 定性
					// Qualitative values accept Y or N in either case. Example: "y" is accepted
					// here but rejected as a judgement below.
					boolean legal =kd.bos.util.StringUtils.isEmpty(exampleValue)||"Y".equalsIgnoreCase(exampleValue)||"N".equalsIgnoreCase(exampleValue);
					if (!legal) {
						example.put("exampleval", "");
						inspErrList.add(
								String.format( ResManager.loadKDString( "样本分录行%1$s，指标类型为定性时，实测值应该为Y/N:%2$s。", "InspectCkvalHelper_9", SYSTEM_TYPE),
										i + 1, exampleValue));
					}
				}
				// 实测值结果判定字段校验
				String exampleRes =null==example.get("examplevalres")?"":String.valueOf(example.get("examplevalres"));
				// The judgement must be empty or exactly uppercase Y or N; any other value is
				// blanked and reported.
				boolean exampleResLegal =kd.bos.util.StringUtils.isEmpty(exampleRes) || "Y".equals(exampleRes) || "N".equals(exampleRes);				
				if(!exampleResLegal) {
					example.put("examplevalres", "");
					inspErrList.add(String.format(ResManager.loadKDString("样本分录行%1$s，实测值判定结果应该为合格/不合格:%2$s。", "InspectCkvalHelper_10", SYSTEM_TYPE),
							i + 1, exampleRes));
				}
			}
		}
	}

	private static void appendSampNumId(IFormView view, DynamicObjectCollection subSampEntry) {
		int size = subSampEntry.size();
		// Overwrites every sample row's samplenumid with fresh ids, one per row.
		long[] sampIds = getSampIds(view.getEntityId(), size);
		for (int i = 0; i < size; i++) {
			DynamicObject subSampObj = subSampEntry.get(i);
			subSampObj.set("samplenumid", sampIds[i]);
		}
	}
	/**
	 * 获取样本分录的id
	 * @param mainEntityId
	 * @param count
	 * @return
	 */
	public static long[] getSampIds(String mainEntityId,int count) {
		// Ids are generated for the entity path formed as
		// mainEntityId.matintoentity.subsampleresentity.
		String entityId = String.format( "%s.%s.%s", mainEntityId, "matintoentity", "subsampleresentity");
        return ORM.create().genLongIds(entityId, count);
	}
	/**
	 * 处理校验项目-分录级标准编码、名称
	 * @param view
	 * @param inspStd
	 * @param inspSubEntry
	 */
	private static void dealStdItem(IFormView view, Object inspStd, DynamicObjectCollection inspSubEntry) {
		IDataModel model = view.getModel();
		// Item mode is read from the bill's transaction type.
		Boolean inspItemMode = CommonInspectParamHelper.isInspItemMod(DynamicObjDataUtil.getDataModelDynamicObjectData(model, "transactype"));
		// In item mode with existing items, the rows are kept and each only gets a new uquuid; the
		// standard is not applied.
		if (inspItemMode && !inspSubEntry.isEmpty()) {
			for (DynamicObject inspObj : inspSubEntry) {
				inspObj.set("uquuid", Uuid16.create().toString());
			}
		} else if (inspStd instanceof DynamicObject) {
			DynamicObjectCollection inspItems = ((DynamicObject) inspStd).getDynamicObjectCollection("entryentity");
			// Existing item rows are reused by position and new ones created beyond them. Example:
			// 3 rows and 5 standard items reuse rows 1 to 3 and add 2; 5 rows and 3 items drop the
			// last 2.
			if (!inspItemMode || inspSubEntry.isEmpty()) {// 按单模式 或按检验项目模式且inspSubEntry为空
				int inspSubSize = inspSubEntry.size();
				DynamicObjectType inspSubType = inspSubEntry.getDynamicObjectType();
				List<DynamicObject> inspObjList = new LinkedList<>();
				int itemSize = inspItems.size();
				for (int i = 0; i < itemSize; i++) {
					int seq = i + 1;
					DynamicObject inspObj;
					if (seq <= inspSubSize) {// 如果该行存在，直接取值，不存在,new 一条
						inspObj = inspSubEntry.get(i);
					} else {
						inspObj = new DynamicObject(inspSubType);
					}
					inspObjList.add(inspObj);
					// Each row is filled from the matching standard item with its 1-based seq.
					InspectBillHelper.setStandardProjectRow(inspItems.get(i), inspObj, seq);
				}
				// The entry is cleared and refilled so its order and length follow the standard
				// exactly.
				inspSubEntry.clear();
				inspSubEntry.addAll(inspObjList);
			}
		} else if (!inspItemMode) {
			// Without a standard, outside item mode, all items are removed; in item mode the
			// existing empty entry is left alone.
			inspSubEntry.clear();
		}
	}
}
