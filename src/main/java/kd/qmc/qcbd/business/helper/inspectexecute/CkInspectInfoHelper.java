/*
 * Helps find and check inspection configuration records ("bd_inspect_cfg") for quality-inspection
 * requests given as JSON objects that carry material, use-organization and business-type values. A
 * caller first runs iniResReqObjs to validate the requests, drop invalid ones and build one result
 * object per "org_bizType_material" key. It then splits the rest with getReqObjsByOrg into groups
 * that share an org and business type. Next it passes each group to setSingleInspectInfo, which
 * marks the matching results as successful and collects their configuration ids. Finally
 * updateResult gives each failed result that has no message a readable text. judgeInspectInfo
 * works on its own and returns the configuration records that are not usable.
 */
package kd.qmc.qcbd.business.helper.inspectexecute;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 检验方案相关帮助类，主要实现检验方案的查询和可用性校验。
 * 
 */
public class CkInspectInfoHelper {

	/**
	 * Separator for both key shapes: "org_bizType" groups and "org_bizType_material" result keys.
	 */
	private static final String SPLIT_CHAR = "_";

	/**
	 * The next three keys are read only by judgeInspectInfo, whose requests use camel-case names
	 * instead of the lowercase "userorg"/"biztype" used elsewhere.
	 */
	private static final String BIZTYPE = "bizType";
	private static final String MATERIALCFG = "materialCfg";
	private static final String USERORG = "userOrg";

	/**
	 * 单据校验下，设置检验方案信息，为下一步创建检验单做准备
	 * 
	 * @param reResult
	 * @param lstReqObj
	 */
	public void setSingleInspectInfo(Map<String, JSONObject> reResult, List<JSONObject> lstReqObj) {
		if (lstReqObj == null || lstReqObj.size() <= 0) {
			return;
		}
		// Org and business type come from the first element only, so every element must share
		// them, as each group from getReqObjsByOrg does.
		JSONObject reqObj = lstReqObj.get(0);
		String userOrgID = reqObj.getString("userorg");
		Long userOrgIDL = reqObj.getLong("userorg");
		String bizTypeNumber = reqObj.getString("biztype");

		Set<Long> materialID = lstReqObj.stream().map(p -> p.getLong("materialid")).collect(Collectors.toSet());
		// Audited ("C") and enabled configurations visible to the org, of the given business type,
		// whose master id is one of the requested materials.
		QFilter qfilter = BaseDataServiceHelper.getBaseDataFilter("bd_inspect_cfg", userOrgIDL);
		qfilter.and("status", "=", "C");
		qfilter.and("enable", "=", "1");
		Set<Long> bizTypeIdSet = getBizTypeId(bizTypeNumber);
		// An unknown business-type number leaves every result in the group untouched, so they stay
		// unsuccessful.
		if (null == bizTypeIdSet || bizTypeIdSet.isEmpty()) {
			return;
		}
		qfilter.and("entryentity.inspecttype", "in", bizTypeIdSet);
		qfilter.and("masterid", "in", materialID);
		String sbField = getInsPectCFG();
		DynamicObjectCollection colls = QueryServiceHelper.query("bd_inspect_cfg", sbField, qfilter.toArray());
		for (DynamicObject coll : colls) {
			String cfgMaterialID = coll.getString("masterid");
			// Rebuilds the key the same way iniResReqObjs did, so a configuration reaches the
			// result of its own material; a configuration with no matching result is skipped.
			String resKey = getResultKey(userOrgID, bizTypeNumber, cfgMaterialID);

			JSONObject reResultObj = reResult.get(resKey);
			if (reResultObj == null) {
				continue;
			}
			// getObject converts the stored value into a Set, which is written back below so the
			// added id is kept in the result; several configurations for one material all collect
			// here.
			Set<Long> materialCfgIds = reResultObj.getObject("materialcfgids", new TypeReference<Set<Long>>() {
			});
			materialCfgIds.add(coll.getLong("id"));

			reResultObj.put("successful", Boolean.TRUE);
			reResultObj.put("materialcfgids", materialCfgIds);
		}
	}

	/**
	 * 判断检验方案是否不可用
	 * 
	 * @param lstReqObj
	 * @return 不可用的记录，包含Id，物料编码、物料名称
	 */
	public DynamicObjectCollection judgeInspectInfo(List<JSONObject> lstReqObj) {

		// Returns null for an empty request list or an unknown business type, otherwise the
		// invalid records with aliases inspectcfgid, masterid.number and masterid.name.
		DynamicObjectCollection invalMaterialCfg = null;
		List<Long> invalCfgIdList = new ArrayList<>(10);
		if (lstReqObj == null || lstReqObj.isEmpty()) {
			return null;
		}
		Set<Long> materialCfg = lstReqObj.stream().map(p -> p.getLong(MATERIALCFG)).collect(Collectors.toSet());
		Long userOrgIDL = lstReqObj.get(0).getLong(USERORG);
		String bizTypeNumber = lstReqObj.get(0).getString(BIZTYPE);
		QFilter qfilter = BaseDataServiceHelper.getBaseDataFilter("bd_inspect_cfg", userOrgIDL);
		qfilter.and("status", "=", "C");
		qfilter.and("enable", "=", "1");
		Set<Long> bizTypeIdSet = getBizTypeId(bizTypeNumber);
		if (null == bizTypeIdSet || bizTypeIdSet.isEmpty()) {
			return null;
		}
		qfilter.and("entryentity.inspecttype", "in", bizTypeIdSet);
		qfilter.and("id", "in", materialCfg);
		String sbField = getInsPectCFG();
		DynamicObjectCollection colls = QueryServiceHelper.query("bd_inspect_cfg", sbField, qfilter.toArray());
		// When no requested configuration passes the filter, every requested id counts as invalid.
		if (colls.isEmpty()) {

			invalCfgIdList.addAll(materialCfg);
			QFilter[] qFilter = { new QFilter("id", "in", invalCfgIdList) };
			invalMaterialCfg = QueryServiceHelper.query("bd_inspect_cfg", "id inspectcfgid,masterid.number,masterid.name", qFilter, null);
			return invalMaterialCfg;
		}
		Set<Long> materialCfgIds = new HashSet<>(10);
		for (DynamicObject dynamicObject : colls) {
			Long id = dynamicObject.getLong("id");
			materialCfgIds.add(id);
		}

		// Ids that did not pass the audit/enable/org/business-type filter are invalid; if all
		// passed, the final query gets an empty id list.
		for (Long materialCfgId : materialCfg) {

			if (!materialCfgIds.isEmpty() && !materialCfgIds.contains(materialCfgId)) {
				invalCfgIdList.add(materialCfgId);
			}
		}

		QFilter[] qFilter = { new QFilter("id", "in", invalCfgIdList) };
		invalMaterialCfg = QueryServiceHelper.query("bd_inspect_cfg", "id inspectcfgid,masterid.number,masterid.name", qFilter, null);
		return invalMaterialCfg;
	}

	/**
	 * 初始化请求参数列表，并填充出参结果集对象
	 * 
	 * @param reqObjs
	 * @param mapRes
	 */
	public void iniResReqObjs(List<JSONObject> reqObjs, Map<String, JSONObject> mapRes) {

		// The loop runs backwards because invalid requests are removed from reqObjs while it
		// iterates; going forwards would skip the element after each removal.
		for (int i = reqObjs.size() - 1; i >= 0; i--) {
			JSONObject reqObj = reqObjs.get(i);
			String reqKey = getResultKey(reqObj);// 使用组织Id + 业务类型 + 物料Id做唯一性判断
			JSONObject resEmptyObj = getEmptyResJsObj();
			// 请求参数校验
			String materialId = reqObj.getString("materialid");
			String userOrg = reqObj.getString("userorg");
			String bizType = reqObj.getString("biztype");

			// Only the first missing field is reported, checked in the order material, org,
			// business type.
			String errMessage = "";
			if (StringUtils.isBlank(materialId)) {
				errMessage = ResManager.loadKDString("物料不能为空。", "CkInspectInfoHelper_0", "qmc-qcbd-business");
			} else if (StringUtils.isBlank(userOrg)) {
				errMessage = ResManager.loadKDString("请填写使用组织。", "CkInspectInfoHelper_1", "qmc-qcbd-business");
			} else if (StringUtils.isBlank(bizType)) {
				errMessage = ResManager.loadKDString("业务类型不能为空。", "CkInspectInfoHelper_2", "qmc-qcbd-business");
			}
			// Invalid requests still get a result entry, keyed with "0" for blank parts, so the
			// caller can report them; valid ones start unsuccessful with an empty message.
			if (errMessage.length() > 0) {
				resEmptyObj.put("successful", Boolean.FALSE);
				resEmptyObj.put("message", errMessage);
				reqObjs.remove(reqObj);
			}
			resEmptyObj.put("materialid", materialId);
			resEmptyObj.put("userorg", userOrg);
			resEmptyObj.put("biztype", bizType);
			mapRes.put(reqKey, resEmptyObj);
		}
	}

	/**
	 * 将请求参数按照使用组织id以及业务类型分组
	 * 
	 * @param reqObjs
	 * @return
	 */
	public Map<String, List<JSONObject>> getReqObjsByOrg(List<JSONObject> reqObjs) {

		// Example: requests with org "1001"/biz "A" and two materials, plus org "1002"/biz "A",
		// give two groups, "1001_A" with two items and "1002_A" with one.
		Map<String, List<JSONObject>> mapReqObjsOrg = new HashMap<>(100);
		for (JSONObject reqObj : reqObjs) {
			String cobKey = getReqObjGroupKey(reqObj);
			List<JSONObject> lstReqObj = mapReqObjsOrg.get(cobKey);
			if (lstReqObj == null) {
				lstReqObj = new ArrayList<>();
			}
			lstReqObj.add(reqObj);
			mapReqObjsOrg.put(cobKey, lstReqObj);
		}
		return mapReqObjsOrg;
	}

	/**
	 * 构建默认的返回JSon对象
	 * 
	 * @return
	 */
	private JSONObject getEmptyResJsObj() {
		// Default state of every result: unsuccessful, empty message and an empty, changeable id
		// set that setSingleInspectInfo fills.
		JSONObject resObj = new JSONObject();
		resObj.put("successful", Boolean.FALSE);
		resObj.put("message", "");
		resObj.put("materialcfgids", new HashSet<>(16));
		return resObj;
	}

	/***
	 * 构造方案查询字段
	 * 
	 * @return 检验方案中的相关数据
	 */
	private String getInsPectCFG() {
		// Produces "id,masterid,finishflg,qcpflg"; the trailing comma is cut off.
		StringBuilder sbField = new StringBuilder();
		sbField.append("id,");
		sbField.append("masterid,");
		sbField.append("finishflg,");
		sbField.append("qcpflg,");
		sbField.deleteCharAt(sbField.length() - 1);
		return sbField.toString();
	}

	/**
	 * 构建检验方案信息的key : 组织Id_业务类型 类别。
	 * 
	 * @param reqObj
	 * @return
	 */
	private String getReqObjGroupKey(JSONObject reqObj) {
		// 组织Id以及业务类型
		StringBuilder sbField = new StringBuilder();
		// A missing value is appended as the text "null", so requests that lack the same field
		// fall into one group.
		String bizType = reqObj.getString("biztype");
		String userOrgId = reqObj.getString("userorg");
		sbField.append(userOrgId);
		sbField.append(SPLIT_CHAR);
		sbField.append(bizType);
		return sbField.toString();
	}

	/**
	 * 根据组织Id以及业务类型，物料Id构建组合唯一key
	 * 
	 * @param userOrgId
	 * @param bizType
	 * @param materialID
	 * @return
	 */
	private String getResultKey(String userOrgId, String bizType, String materialID) {
		// Blank parts become "0", e.g. ("1001", "A", "") gives "1001_A_0", so incomplete requests
		// still get a stable key.
		StringBuilder sbField = new StringBuilder();
		// 组织Id以及业务类型，物料Id
		if (StringUtils.isBlank(userOrgId)) {
			userOrgId = "0";
		}

		if (StringUtils.isBlank(materialID)) {
			materialID = "0";
		}

		if (StringUtils.isBlank(bizType)) {
			bizType = "0";
		}
		sbField.append(userOrgId);
		sbField.append(SPLIT_CHAR);
		sbField.append(bizType);
		sbField.append(SPLIT_CHAR);
		sbField.append(materialID);
		return sbField.toString();
	}

	/**
	 * 根据请求参数中的组织、业务类型和物料构建组合唯一key
	 * 
	 * @param resObj
	 * @return
	 */
	private String getResultKey(JSONObject resObj) {
		String materialId = resObj.getString("materialid");
		String userOrg = resObj.getString("userorg");
		String billType = resObj.getString("biztype");

		return getResultKey(userOrg, billType, materialId);
	}

	/**
	 * 按请求参数中的物料Id加载物料信息
	 * 
	 * @param reqObjs
	 * @return
	 */
	private Map<Object, DynamicObject> getAllMaterialMap(List<JSONObject> reqObjs) {
		// Blank material ids are skipped before getLong, so only real ids reach the cache query;
		// the returned map is keyed by primary key.
		Set<Long> materialIDs = reqObjs.stream().filter(p -> StringUtils.isNotBlank(p.getString("materialid"))).map(p -> p.getLong("materialid"))
				.collect(Collectors.toSet());

		QFilter qfilter = new QFilter("id", "in", materialIDs);
		StringBuilder sbField = new StringBuilder();
		sbField.append("id,");
		sbField.append("number");
		Map<Object, DynamicObject> materialMap = BusinessDataServiceHelper.loadFromCache("bd_material", sbField.toString(), qfilter.toArray());
		return materialMap;
	}

	/**
	 * 按请求参数中的使用组织Id加载组织信息
	 * 
	 * @param reqObjs
	 * @return
	 */
	private Map<Object, DynamicObject> getAllOrgMap(List<JSONObject> reqObjs) {
		// Same as getAllMaterialMap, but for use organizations in "bos_org".
		Set<Long> userOrgIDs = reqObjs.stream().filter(p -> StringUtils.isNotBlank(p.getString("userorg"))).map(p -> p.getLong("userorg"))
				.collect(Collectors.toSet());

		QFilter qfilter = new QFilter("id", "in", userOrgIDs);
		StringBuilder sbField = new StringBuilder();
		sbField.append("id,");
		sbField.append("number");
		Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bos_org", sbField.toString(), qfilter.toArray());
		return orgMap;
	}

	/**
	 * 将结果集中无检验方案的错误文本替换成提示文本。
	 * 
	 * 
	 * @param reResult
	 *            结果集
	 * @param reqObjs
	 *            请求参数
	 */
	public void updateResult(Map<String, JSONObject> reResult, List<JSONObject> reqObjs) {
		// Both maps are loaded once for the whole request list, so the loop below makes no query
		// per result.
		Map<Object, DynamicObject> materialMap = getAllMaterialMap(reqObjs);
		Map<Object, DynamicObject> orgMap = getAllOrgMap(reqObjs);

		for (Map.Entry<String, JSONObject> entry : reResult.entrySet()) {

			JSONObject reResultObj = entry.getValue();
			Boolean isSuccess = reResultObj.getBoolean("successful");
			String errMessage = "";
			// Only failed results with no message yet (no scheme found) are rewritten, and only when
			// both material and org were found; otherwise the existing message stays.
			if (!isSuccess) {

				if (StringUtils.isBlank(reResultObj.getString("message"))) {
					Long materialId = reResultObj.getLong("materialid");
					Long userOrgId = reResultObj.getLong("userorg");
					DynamicObject materialObj = materialMap.get(materialId);
					DynamicObject orgObj = orgMap.get(userOrgId);
					if (materialObj != null && orgObj != null) {
						// Example: org number "O1" and material number "M1" fill %1$s and %2$s in
						// that order.
						errMessage = String.format(ResManager.loadKDString("使用组织%1$s，物料%2$s，未维护物料质检信息。", "CkInspectInfoHelper_4",
								"qmc-qcbd-business"), orgObj.getString("number"), materialObj.getString("number"));
					}
				}
			}
			if (errMessage.length() > 0) {
				reResultObj.put("message", errMessage);
			}
		}
	}

	/**
	 * 根据业务类型取得业务业务类型ID
	 * 
	 * @param bizTypeNumber
	 *            业务类型编码
	 * @return 业务类型Id
	 */
	private Set<Long> getBizTypeId(String bizTypeNumber) {

		// The same number filter is used on both entities.
		QFilter[] qFilters = { new QFilter("number", "=", bizTypeNumber) };
		DynamicObjectCollection qcbdBizType = QueryServiceHelper.query("qcbd_biztype", "id", qFilters);
		Set<Long> bizTypeIdSet = new HashSet<>(16);

		// "qcbd_biztype" is tried first; "bd_biztype" is queried only when it has no match, and if
		// neither matches an empty set is returned, never null.
		if (!qcbdBizType.isEmpty()) {
			bizTypeIdSet = qcbdBizType.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
		} else {
			DynamicObjectCollection bdBizType = QueryServiceHelper.query("bd_biztype", "id", qFilters);
			if (!bdBizType.isEmpty()) {
				bizTypeIdSet = bdBizType.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
			}
		}
		return bizTypeIdSet;
	}

}
