/*
 * Builds the return data for a call that posts bills against inspection: which linked bill rows
 * trace back to each call entry, how much of each was sent to inspection, and the qualified,
 * unqualified and checked quantities taken from audited inspection results. The setters and
 * initRetParam supply the inputs. buildEntryIdReflex writes the entry map into postParam, and
 * buildSendBillInfo reads it back into entryIdReflex, sendBillIds and sendEntryIds, so the two
 * must run in that order. The query methods read sendEntryIds, and appendSendQty and
 * addInspresInfo add their sums into the row maps of the "data" list held in retParam. The parts
 * are joined by string keys made of entity number, bill id and entry id, concatenated with no
 * separator.
 */
package kd.qmc.qcbd.business.inspres;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.qmc.qcbd.business.helper.InspObjectHelper;
import kd.qmc.qcbd.common.constant.InspResultConst;
import kd.qmc.qcbd.common.util.MainEntityTypeUtil;

import org.apache.commons.collections.MapUtils;

/**
 * @ClassName: InspResHelperBase
 *
 * 检验结果帮组基类
 */
public abstract class InspResHelperBase {

    /**
     * 返回参数
     */
    private Map<String, Object> retParam;

    /**
     * 返回参数类型
     */
    private String retType;

    /**
     * 检验申请单标识
     */
    private List<String> appNumbers;

    /**
     * 过账单据实体编号
     */
    private String callEntity;

    /**
     * 过账单据ID
     */
    private Long callBillId;

    /**
     * 过账单据集合
     */
    private List<Long> callBillIds;

    /**
     * 过账单据分录集合
     */
    private List<Long> callEntryIds;

    /**
     * 记录了所有的上游单据（轻量过账的实体），同一分录下的上游分录
     */
    private Map<Long, List<Long>> callEntryIdReflex;

    /**
     * 单位反射集合
     */
    private Map<Long, DynamicObject> unitReflex;

    /**
     * 单据和轻量单据分录关联关系:String-轻量单据实体编号;Long-过账单据分录ID;Collection<Map<String, Long>>-当前单据或者上游单据ID及分录ID
     */
    private Map<String, Map<Long, Collection<Map<String, Long>>>> entryIdReflex;

    /**
     * 触发上游单据的单据
     */
    private Set<String> sendEntitys;

    /**
     * 触发上游单据的单据Map:String上游单据实体，Set<Long> 触发上游单据的单据ID
     */
    private Map<String, Set<Long>> sendBillIds;

    /**
     * 触发上游单据的单据Map:String上游单据实体，Set<Long> 触发上游单据的分录ID
     */
    private Map<String, Set<Long>> sendEntryIds;

    /**
     * common select fields
     */
    private static final String[] COMMON_SELECT_FIELDS = new String[]{"id", "ass_entitynumber", "ass_billid", "ass_billno", "ass_billentryid", "ck_unitid",
            "ck_baseunitid", "ck_newhandmode", String.format("%s.%s %s", "splitbatchentity", "m_srcentitynumber", "m_srcentitynumber"),
            String.format("%s.%s %s", "splitbatchentity", "m_srcbillid", "m_srcbillid"),
            String.format("%s.%s %s", "splitbatchentity", "m_srcbillentryid", "m_srcbillentryid"),
            String.format("%s.%s %s", "splitbatchentity", "m_qualifqty", "m_qualifqty"),
            String.format("%s.%s %s", "splitbatchentity", "m_qualifybaseqty", "m_qualifybaseqty"),
            String.format("%s.%s %s", "splitbatchentity", "m_unqualifqty", "m_unqualifqty"),
            String.format("%s.%s %s", "splitbatchentity", "m_unqualifbaseqty", "m_unqualifbaseqty"),
            String.format("%s.name", "ck_newhandmode")};

    /**
     *初始化返回结果
     */
    public abstract void initRetParam(Map<String, Object> postParam);

    /**
     * 追加返回结果数据
     */
    public void appendSendQty() {
        // For each send entity, sums the source quantity of its inspection objects per source bill
        // row, then adds each sum to send_qty of every "data" row whose call entry maps to that
        // bill row in entryIdReflex. It needs entryIdReflex, sendEntryIds, unitReflex and retParam
        // set first.
        Set<String> sendEntitys = getSendEntitys();
        for (String sendEntity : sendEntitys) {
            // 申请数量
            Map<String, BigDecimal> applyCountMap = new HashMap<>(16);
            // key-过账单据分录ID,value-上游单据ID及分录ID集合
            Map<Long, Collection<Map<String, Long>>> sendEntityBizInfos = getEntryIdReflex().get(sendEntity);
            // An entity with no reflex map has no linked rows, so no data row can receive a
            // quantity from it.
            if (MapUtils.isEmpty(sendEntityBizInfos)) {
                continue;
            }
            // Only inspection objects whose source bill is audited remain here; getInspObjInfos
            // drops the rest.
            Map<String, List<DynamicObject>> inspObjInfos = getInspObjInfos(sendEntity);
            Map<Long, DynamicObject> unitMap = getUnitReflex();
            Set<Map.Entry<String, List<DynamicObject>>> entrySet = inspObjInfos.entrySet();
            for (Map.Entry<String, List<DynamicObject>> entry : entrySet) {
                List<DynamicObject> inspObjInfoList = entry.getValue();
                for (DynamicObject inspInfo : inspObjInfoList) {
                    //校验对象的来源业务单据Id
                    Long srcBillId = inspInfo.getLong("srcbillid");
                    Long srcEntryId = inspInfo.getLong("srcentryid");
                    //	校验对象的来源单据的主数量单位
                    Long unit = inspInfo.getLong("srcunitid");
                    // Rounded to the source unit's precision before summing. A unit missing from
                    // unitReflex, or a null srcqty, yields ZERO, so that object adds nothing. For
                    // example, 3.456 and 1.2 at precision 2 with precisionaccount "1" give 3.46 +
                    // 1.20 = 4.66 under one key.
                    BigDecimal srcQty = formatPrecision(inspInfo.getBigDecimal("srcqty"), unitMap.get(unit));
                    // Same form as the key built from biz_billId and biz_entryid below, so objects
                    // and reflex rows meet on entity + bill id + entry id.
                    String uniKey = sendEntity + srcBillId + srcEntryId;
                    if (!applyCountMap.containsKey(uniKey)) {
                        applyCountMap.put(uniKey, srcQty);
                    } else {
                        BigDecimal nowQty = applyCountMap.get(uniKey);
                        applyCountMap.put(uniKey, nowQty.add(srcQty));
                    }
                }
            }
            Map<String, Object> retParam = getRetParam();
            // The cast assumes initRetParam stored a List of row maps under "data", and each row's
            // send_qty must already be a BigDecimal for the add below.
            List<Map<String, Object>> datas = (List<Map<String, Object>>) retParam.get("data");
            for (Map<String, Object> dataMap : datas) {
                // Only "data" rows whose call_entryid has a reflex entry are handled; a row that
                // was never sent keeps the send_qty set by initRetParam.
                Collection<Map<String, Long>> collection = sendEntityBizInfos.get(dataMap.get("call_entryid"));
                // The lookup matches only when the row stores call_entryid as a Long, because the
                // reflex map is keyed by Long.
                if (collection == null) {
                    continue;
                }
                for (Map<String, Long> bizInfoMap : collection) {
                    // For example, entity E with reflex entry {biz_billId 7, biz_entryid 8} looks
                    // up "E78". If two reflex entries share one call entry, both sums are added to
                    // that row.
                    String key = sendEntity + bizInfoMap.get("biz_billId") + bizInfoMap.get("biz_entryid");
                    if (applyCountMap.containsKey(key)) {
                        BigDecimal sendQty = (BigDecimal) dataMap.get("send_qty");
                        dataMap.put("send_qty", sendQty.add(applyCountMap.get(key)));
                    }
                }
            }
        }
    }

    /**
     * 通过检验结果获取已生成的相关信息
     *
     * @return
     */
    public DynamicObjectCollection getInspectRes() {
        // Queries audited inspection results once for each pair of app number and send entity, and
        // appends all rows into one collection ordered by id within each query.
        List<String> appNumbers = getAppNumbers();
        DynamicObjectCollection inspectRes = new DynamicObjectCollection();
        for (String appNumber : appNumbers) {
            Set<String> bizEntitys = getSendEntitys();
            for (String entity : bizEntitys) {
                Set<Long> bizEntryIdSet = getSendEntryIds().get(entity);
                // App numbers without a mapped result entity, and entities with no sent entry ids,
                // are skipped without querying.
                String inspResultEntity = InspResultConst.getInspresultAppMap().get(appNumber);
                if (CollectionUtils.isEmpty(bizEntryIdSet) || StringUtils.isEmpty(inspResultEntity)) {
                    continue;
                }
                // 业务状态已审核
                QFilter qFilter = new QFilter("billstatus", "=", "C")
                        .and(String.format("%s.%s", "splitbatchentity", "m_srcbillentryid"), "in",
                                bizEntryIdSet.stream().map(String::valueOf).collect(Collectors.toSet()))
                        .and(String.format("%s.%s", "splitbatchentity", "m_srcentitynumber"), "in", getSendEntitys());
                // The splitbatchentity fields are aliased to their short names, so later code
                // reads m_srcbillid and the quantity fields directly from each row.
                StringBuilder sb = new StringBuilder();
                sb.append(String.join(",", COMMON_SELECT_FIELDS));
                // Rows are appended, not merged, so a result that matches the filter in more than
                // one pass appears more than once in the returned collection.
                inspectRes.addAll(QueryServiceHelper.query(this.getClass().getName(), inspResultEntity, sb.toString(), qFilter.toArray(), "id"));
            }
        }
        return inspectRes;
    }

    /**
     * 填充ret_data相关信息
     *
     * @param inspectRes
     */
    public void addInspresInfo(DynamicObjectCollection inspectRes, Map<String, BigDecimal> inspCountMap) {
        // Rounds the result quantities, groups them by their source bill row, and adds each group
        // into the first "data" row of every call entry that maps to that bill row. inspCountMap
        // comes from getInspectCount and is used only for the "qulipanel" type.
        Map<String, Object> retParam = getRetParam();
        Set<String> bizEntitys = getSendEntitys();
        for (String bizEntity : bizEntitys) {
            Map<Long, List<Long>> srcEntryIdMap = this.getCallEntryIdReflex();
            String callType = getRetType();
            // Both the unit and the base unit ids are collected so one query loads the precision
            // for every quantity field.
            Set<Long> ckUnitIdSet = inspectRes.stream().map(x -> x.getLong("ck_unitid")).collect(Collectors.toSet());
            ckUnitIdSet.addAll(inspectRes.stream().map(x -> x.getLong("ck_baseunitid")).collect(Collectors.toSet()));
            DynamicObjectCollection precisionInfos = QueryServiceHelper.query("bd_measureunits", "id, precisionaccount, precision",
                    new QFilter("id", "in", ckUnitIdSet).toArray());
            // toMap would throw on a repeated id, but the query returns each unit id once.
            Map<Long, DynamicObject> ckUnitInfos = precisionInfos.stream().collect(Collectors.toMap(x -> x.getLong("id"), x -> x));
            // setPrecision overwrites the quantity fields in inspectRes itself, so callers see
            // rounded values afterwards. Running it again for the next entity leaves the values
            // unchanged.
            for (DynamicObject inspectRow : inspectRes) {
                setPrecision(inspectRow, ckUnitInfos, "ck_unitid", "m_qualifqty", "m_unqualifqty");
                setPrecision(inspectRow, ckUnitInfos, "ck_baseunitid", "m_qualifybaseqty", "m_unqualifbaseqty");
            }
            // 按照 源始单据上游来源单据ID、上游来源分录ID 分组
            Map<String, List<DynamicObject>> entryGroups = inspectRes.stream().collect(Collectors.groupingBy(x -> x.getString("m_srcentitynumber")
                    + x.getLong("m_srcbillid") + x.getLong("m_srcbillentryid")));

            // 已经存在的结果
            List<Map<String, Object>> dataList = (List<Map<String, Object>>) retParam.get("data");
            // The key concatenates call_billid and call_entryid, matching String.valueOf(billId) +
            // entryId below when both are stored as Longs.
            Map<String, List<Map<String, Object>>> dataGroupByEntry = dataList.stream()
                    .collect(Collectors.groupingBy(x -> "" + x.get("call_billid") + x.get("call_entryid")));
            Set<Map.Entry<Long, List<Long>>> entrySet = srcEntryIdMap.entrySet();
            for (Map.Entry<Long, List<Long>> entry : entrySet) {
                Long billId = entry.getKey();
                // 一张过账单下的所有过账分录
                List<Long> entryIds = entry.getValue();
                for (Long entryId : entryIds) {
                    // For example, call bill 100 with entry 5 looks up "1005".
                    List<Map<String, Object>> entryRetDatas = dataGroupByEntry.get(String.valueOf(billId) + entryId);
                    if (CollectionUtils.isNotEmpty(entryRetDatas)) {
                        Map<String, Map<Long, Collection<Map<String, Long>>>> entryIdReflex = getEntryIdReflex();
                        Map<Long, Collection<Map<String, Long>>> bizEntityReflexMap = entryIdReflex.get(bizEntity);
                        if (!MapUtils.isEmpty(bizEntityReflexMap)) {
                            // Call entries with no linked row for this entity have nothing to add.
                            if (!bizEntityReflexMap.containsKey(entryId)) {
                                continue;
                            }
                            Collection<Map<String, Long>> bizInfoCollection = bizEntityReflexMap.get(entryId);
                            for (Map<String, Long> bizInfoMap : bizInfoCollection) {
                                String key = bizEntity + bizInfoMap.get("biz_billId") + bizInfoMap.get("biz_entryid");
                                // Only the first "data" row for the entry is filled; its
                                // unqualified_info and totals add up across the keys.
                                addSingleInspResInfo(entryGroups, entryRetDatas.get(0), key, ckUnitInfos, inspCountMap, callType);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * 获取本次生成的所有检验流水
     * key-实体,value-关联单据ID
     *
     * @param type
     * @return
     */
    public Map<String, Set<Object>> getBillInfos(String type) {
        // Returns, per bill entity of the chosen kind, the ids of the bills that produced the
        // current results, including entities that inherit from the named base entity.
        DynamicObjectCollection inspectRes = getInspectRes();
        Map<String, List<DynamicObject>> billGroups = new HashMap<>(16);
        // An unknown type leaves billGroups empty, so the result is an empty map.
        switch (type) {
            case "qcp_inspecapplypbill":
                //查询检验申请单
                billGroups = inspectRes.stream().filter(x -> MainEntityTypeUtil.isInherit(x.getString("ass_entitynumber"), "qcp_inspecapplypbill"))
                        .collect(Collectors.groupingBy(x -> x.getString("ass_entitynumber")));
                break;
            case "inspect_type":
                //查询质量检验单（包含紧急放行单）
                billGroups = inspectRes.stream().filter(x -> MainEntityTypeUtil.isInherit(x.getString("ass_entitynumber"), "qcp_inspecpbill")
                        || MainEntityTypeUtil.isInherit(x.getString("ass_entitynumber"), "qcbd_urgentpass")).collect(Collectors.groupingBy(x -> x.getString("ass_entitynumber")));
                break;
            case "baddeal_type":
                //查询不良品处理单
                billGroups = inspectRes.stream().filter(x -> MainEntityTypeUtil.isInherit(x.getString("ass_entitynumber"), "qcp_baddealpbill"))
                        .collect(Collectors.groupingBy(x -> x.getString("ass_entitynumber")));
                break;
            default:
                break;
        }
        Map<String, Set<Object>> billInfoRetmap = new HashMap<>(16);
        Set<Map.Entry<String, List<DynamicObject>>> entrySet = billGroups.entrySet();
        for (Map.Entry<String, List<DynamicObject>> entry : entrySet) {
            String entity = entry.getKey();
            // ass_billid is read as a string and parsed to a Long; duplicates collapse in the set.
            Set<Object> billIds = entry.getValue().stream().map(x -> Long.parseLong(x.getString("ass_billid"))).collect(Collectors.toSet());
            billInfoRetmap.put(entity, billIds);
        }
        return billInfoRetmap;
    }

    /**
     * 获取检验数据
     *
     * @param inspectRes
     * @return
     */
    public Map<String, BigDecimal> getInspectCount(DynamicObjectCollection inspectRes) {
        // Computes, for each source bill row, the total material quantity of the quality
        // inspection entries that produced results for it. The map keys match the keys used in
        // addInspresInfo.
        Map<String, BigDecimal> inspectCountMap = new HashMap<>(16);
        // Only results whose inspection bill inherits from qcp_inspecpbill count. Urgent-pass and
        // bad-deal results are left out.
        List<DynamicObject> inspectResList = inspectRes.stream().filter(x -> MainEntityTypeUtil.isInherit(x.getString("ass_entitynumber"), "qcp_inspecpbill"))
                .collect(Collectors.toList());
        Map<String, List<DynamicObject>> inspectResGroup = inspectResList.stream().collect(Collectors.groupingBy(x -> x.getString("ass_entitynumber")));
        // Loads materialqty per inspection entry, keyed by inspection entity + entry id.
        Map<String, List<DynamicObject>> inspectInfos = getInspectInfos(inspectResGroup);
        // Groups by source entity + bill id + entry id, the same form as the reflex keys, so the
        // counts can be looked up per linked bill row.
        Map<String, List<DynamicObject>> srcEntryGroup = inspectResList.stream()
                .collect(Collectors.groupingBy(x -> x.getString("m_srcentitynumber") + x.get("m_srcbillid") + x.get("m_srcbillentryid")));
        Set<Map.Entry<String, List<DynamicObject>>> entrySet = srcEntryGroup.entrySet();
        for (Map.Entry<String, List<DynamicObject>> entry : entrySet) {
            // Each group starts at zero, so a source row whose results match no inspection entry
            // still gets a ZERO entry.
            BigDecimal inspCount = BigDecimal.ZERO;
            Set<String> countedEntrys = new HashSet<>(16);
            for (DynamicObject inspInfo : entry.getValue()) {
                String inspEntityId = inspInfo.getString("ass_entitynumber");
                Long entryId = Long.parseLong(inspInfo.getString("ass_billentryid"));
                // The key is entity plus entry id, matching the key built in getInspectInfos.
                // Results with no matching inspection entry add nothing; an inspection entry with
                // several results (e.g. one per hand mode) counts once.
                List<DynamicObject> inspInfoList = inspectInfos.get(inspEntityId + entryId);
                if (CollectionUtils.isEmpty(inspInfoList) || !countedEntrys.add(inspEntityId + entryId)) {
                    continue;
                }
                // Only the first row for the entry is read. For example, results on entries 5, 5
                // and 6 with materialqty 10 and 4 give 14, not 24.
                inspCount = inspCount.add(inspInfoList.get(0).getBigDecimal("materialqty"));
            }
            inspectCountMap.put(entry.getKey(), inspCount);
        }
        return inspectCountMap;
    }

    /**
     * 获取检验对象
     * KEY-检验对象实体,value-检验对象集合
     *
     * @param sendEntity
     * @return
     */
    public Map<String, List<DynamicObject>> getInspObjInfos(String sendEntity) {
        // Loads, per inspection-object entity of each app number, the objects created from this
        // send entity's sent entries. It returns an empty map when nothing was sent.
        Map<String, List<DynamicObject>> inspObjInfos = new HashMap<>(16);
        List<String> appNumbers = getAppNumbers();
        Set<Long> sendEntryIds = getSendEntryIds().get(sendEntity);
        if (CollectionUtils.isEmpty(sendEntryIds)) {
            return inspObjInfos;
        }
        // The ids are compared as strings, so they are converted once before querying.
        Set<String> srcBillEntryIds = sendEntryIds.stream().map(x -> String.valueOf(x)).collect(Collectors.toSet());
        for (String appNumber : appNumbers) {
            String entityNumber = InspObjectHelper.getInspObjEntityNumberByAppid(appNumber);
            String selectFields = String.join(",", "sbillid", "sbillentryid", "sbillno", "sentitynumber", "srcentitynumber",
                    "srcbillid", "srcentryid", "srcunitid", "srcbaseunitid", "srcqty", "srcbaseqty", "createtime");
            // Limiting entryentity.seq to 1 keeps one row per object even though the filter
            // reaches into its entry rows.
            QFilter qFilter = new QFilter("srcentryid", "in", srcBillEntryIds).and("srcentitynumber", "=", sendEntity)
                    .and(String.format("%s.%s", "entryentity", "seq"), "=", 1);
            DynamicObjectCollection inspObjCollection = QueryServiceHelper.query(entityNumber, selectFields, qFilter.toArray());
            // Objects are grouped by their source bill entity so each group can check its bill
            // status with one query.
            Map<String, List<DynamicObject>> sentityGroup = inspObjCollection.stream().collect(Collectors.groupingBy(x -> x.getString("sentitynumber")));

            for (Map.Entry<String, List<DynamicObject>> entry : sentityGroup.entrySet()) {
                String entity = entry.getKey();
                Set<Long> sbillIdSet = entry.getValue().stream().map(x -> Long.parseLong(x.getString("sbillid"))).collect(Collectors.toSet());
                // Objects whose source bill exists but is not audited are removed. Ids not found
                // by the status query stay in the list.
                DynamicObjectCollection idToRemoveInfos = QueryServiceHelper.query(entity, "id", new QFilter("id", "in", sbillIdSet).and("billstatus", "!=", "C").toArray());
                if (CollectionUtils.isNotEmpty(idToRemoveInfos)) {
                    Set<String> idToRemove = idToRemoveInfos.stream().map(x -> String.valueOf(x.getLong("id"))).collect(Collectors.toSet());
                    inspObjCollection.removeIf(x -> entity.equals(x.getString("sentitynumber")) && idToRemove.contains(x.getString("sbillid")));
                }
            }
            // If two app numbers map to the same object entity, the later query result replaces
            // the earlier one.
            inspObjInfos.put(entityNumber, inspObjCollection);
        }
        return inspObjInfos;
    }

    /**
     * 精度转换
     *
     * @param origin 目标值
     * @param unit   精度
     * @return 转换后的值
     */
    protected BigDecimal formatPrecision(BigDecimal origin, DynamicObject unit) {
        // Rounds to the unit's precision, using the rounding mode given by getRoundType.
        if (null != origin && null != unit) {
            return origin.setScale(unit.getInt("precision"), getRoundType(unit));
        }
        // A missing value or unit yields ZERO, not the original value, so an unknown unit drops
        // the quantity.
        return BigDecimal.ZERO;
    }

    /**
     * 构建反射集合
     *
     * @param postParam 请求参数
     */
    protected void buildEntryIdReflex(Map<String, Object> postParam) {
        // The empty map is put into postParam before it is filled, so buildSendBillInfo later
        // reads the filled map from postParam. Keys are entity number, then call entry id, then a
        // set of {biz_billId, biz_entryid} maps.
        Map<String, Map<Long, Set<Map<String, Long>>>> entryIdReflex = new HashMap<>(16);
        postParam.put("entryid_reflex", entryIdReflex);
        // 触发上游单据的单据实体集合
        Set<String> sendEntitys = getSendEntitys();
        // When the call entity is itself a send entity, each of its entries maps to its own bill
        // and entry.
        if (sendEntitys.contains(this.getCallEntity())) {
            buildEntryIdReflexOwn(entryIdReflex);
        }
        // Linked entities are resolved through the bill tracker. The call entity is skipped there,
        // since it was handled above.
        if (CollectionUtils.isNotEmpty(sendEntitys)) {
            buildEntryIdReflexOther(entryIdReflex, sendEntitys, postParam);
        }
    }

    /**
     * 构建上游申请单信息集合
     *
     * @param postParam 请求参数
     */
    protected void buildSendBillInfo(Map<String, Object> postParam) {
        // String-当前单据实体,Long-当前单据主键ID或者上游单据主键ID,Set<Long>当前单据分录主键ID或者上游单据分录主键ID
        Object entryidReflexObj = postParam.get("entryid_reflex");
        // Without an "entryid_reflex" map in postParam, none of the three send fields is set, and
        // later methods that read them will find them unset.
        if (entryidReflexObj instanceof Map) {
            Map<String, Map<Long, Collection<Map<String, Long>>>> entryidReflex = (Map<String, Map<Long, Collection<Map<String, Long>>>>) entryidReflexObj;
            // 给上游单据反射集合赋值
            this.setEntryIdReflex(entryidReflex);

            // 存储上游单据ID
            Map<String, Set<Long>> bizBillIds = new HashMap<>(16);
            // 存储上游单据ID分录包含自身
            Map<String, Set<Long>> bizEntryIds = new HashMap<>(16);

            // 从entryid_reflex 中获取上游单据集合
            Set<Map.Entry<String, Map<Long, Collection<Map<String, Long>>>>> entries = entryidReflex.entrySet();
            for (Map.Entry<String, Map<Long, Collection<Map<String, Long>>>> entry : entries) {
                // 当前单据实体下的单据主键ID
                Set<Long> bizBillIdSet = new HashSet<>(16);
                // Ids from all call entries of one entity are merged, so sendEntryIds holds each
                // linked entry once per entity.
                Set<Long> bizEntryIdSet = new HashSet<>(16);
                Map<Long, Collection<Map<String, Long>>> entryReflex = entry.getValue();
                // 分录集合
                Collection<Collection<Map<String, Long>>> bizEntryInfos = entryReflex.values();
                for (Collection<Map<String, Long>> bizEntryInfoSet : bizEntryInfos) {
                    bizBillIdSet.addAll(bizEntryInfoSet.stream().map(x -> x.get("biz_billId")).collect(Collectors.toSet()));
                    bizEntryIdSet.addAll(bizEntryInfoSet.stream().map(x -> x.get("biz_entryid")).collect(Collectors.toSet()));
                }
                String bizBillEntity = entry.getKey();
                // For the call entity itself these sets are the call bill ids and call entry ids.
                bizBillIds.put(bizBillEntity, bizBillIdSet);
                bizEntryIds.put(bizBillEntity, bizEntryIdSet);
            }

            // From here sendEntryIds feeds the queries in getInspectRes and getInspObjInfos.
            this.setSendBillIds(bizBillIds);

            this.setSendEntryIds(bizEntryIds);
        }
    }

    /**
     * 获取反射参数
     *
     * @param entryIdReflex 反射集合
     */
    private void buildEntryIdReflexOwn(Map<String, Map<Long, Set<Map<String, Long>>>> entryIdReflex) {
        // Requires callEntryIdReflex to hold an entry-id list for every id in callBillIds.
        Map<Long, Set<Map<String, Long>>> entryIdReflexMap = new HashMap<>(16);
        List<Long> billIds = getCallBillIds();
        Map<Long, List<Long>> callEntryIdReflex = getCallEntryIdReflex();
        for (Long billId : billIds) {
            List<Long> entryIds = callEntryIdReflex.get(billId);
            for (Long entryId : entryIds) {
                Set<Map<String, Long>> reflexMapSet = new HashSet<>(16);
                Map<String, Long> reflexMap = new HashMap<>(16);
                reflexMap.put("biz_billId", billId);
                reflexMap.put("biz_entryid", entryId);
                reflexMapSet.add(reflexMap);
                // Each entry maps to a single-element set. For example, bill 100 with entry 5
                // gives 5 -> {biz_billId 100, biz_entryid 5}.
                entryIdReflexMap.put(entryId, reflexMapSet);
            }
        }
        entryIdReflex.put(getCallEntity(), entryIdReflexMap);
    }

    /**
     * 获取反射参数
     *
     * @param entryIdReflex 反射集合
     * @param bizEntitys    上游单据实体
     * @param postParam     请求参数
     */
    private void buildEntryIdReflexOther(Map<String, Map<Long, Set<Map<String, Long>>>> entryIdReflex, Set<String> bizEntitys,
                                         Map<String, Object> postParam) {
        // Finds the tracked bills of the wanted send entities and maps each tracked row back to
        // the call entry it came from, filling entryIdReflex per entity.
        Long[] billIds = getCallBillIds().toArray(new Long[0]);
        // 获取所有的单据对象
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(this.getCallEntity(), billIds);
        // 存储剔除自己后上游单据实体迭代中的上游单据，值是单据ID 实体
        Map<String, Set<Long>> sendBillMap = new HashMap<>(16);
        // 存储上游单据实体迭代中的上游单据ID - 实体映射关系
        Map<Long, String> billidEntityMap = new HashMap<>(16);
        // Only entities that are requested, are not the call entity, and have tracked bills are
        // kept.
        for (String billEntity : bizEntitys) {
            // 跳过自身
            if (billEntity.equals(this.getCallEntity()) || !targetBills.containsKey(billEntity)) {
                continue;
            }
            Set<Long> billIdSet = targetBills.get(billEntity);
            sendBillMap.put(billEntity, billIdSet);
            for (Long srcBillId : billIdSet) {
                // A bill id listed under two entities keeps the entity seen last.
                billidEntityMap.put(srcBillId, billEntity);
            }
        }
        // With no tracked bills of a wanted entity, no rows need loading.
        if (sendBillMap.isEmpty()) {
            return;
        }
        Set<Long> billIdSet = billidEntityMap.keySet();
        // entry_field must name the call entity's entry; a missing value becomes the text "null".
        String entryField = String.valueOf(postParam.get("entry_field"));
        List<BFRow> bfRows = BFTrackerServiceHelper.loadTargetRowIds(this.getCallEntity(), entryField, billIds, this.getCallEntryIds().toArray(new Long[0]), null);
        // Only rows belonging to the kept bills are mapped; the other loaded rows stay in bfRows
        // so the chain walk can pass through them.
        Set<BFRow> sendBfRowSet = bfRows.stream().filter(x -> billIdSet.contains(x.getId().getBillId())).collect(Collectors.toSet());
        for (BFRow bfRow : sendBfRowSet) {
            // Walks back to the row whose source entry is a call entry. For example, call entry 10
            // -> row A (entry 20, source 10) -> row B (entry 30, source 20): for B the walk
            // returns A, so B is filed under call entry 10.
            BFRow srcBfRow = this.getSrcBfRow(bfRow, bfRows, this.getCallEntryIds());
            if (null == srcBfRow) {
                continue;
            }
            // The source entry of the returned row is the call entry, and it becomes the map key.
            Long srcEntryId = srcBfRow.getSId().getEntryId();
            Long targetBillId = bfRow.getId().getBillId();
            // 上游单据实体
            String entity = billidEntityMap.get(targetBillId);
            // Skips rows whose bill has no entity in billidEntityMap.
            if (!StringUtils.isNotEmpty(entity)) {
                continue;
            }
            Map<Long, Set<Map<String, Long>>> entityReflexMap = entryIdReflex.get(entity);
            if (null == entityReflexMap) {
                entityReflexMap = new HashMap<>(16);
                entryIdReflex.put(entity, entityReflexMap);
            }
            Set<Map<String, Long>> targetEntryidSet = entityReflexMap.get(srcEntryId);
            if (null == targetEntryidSet) {
                targetEntryidSet = new HashSet<>(16);
                entityReflexMap.put(srcEntryId, targetEntryidSet);
            }
            Map<String, Long> targetMap = new HashMap<>(16);
            targetMap.put("biz_billId", targetBillId);
            targetMap.put("biz_entryid", bfRow.getId().getEntryId());
            // The set removes repeats, since HashMap equality compares the two values.
            targetEntryidSet.add(targetMap);
        }
    }

    /**
     * 添加单条检验结果到检验插件动结果数据对象
     *
     * @param entryGroups
     * @param dataMap
     * @param key
     * @param ckUnitInfos
     * @param inspCountMap
     * @param type         检验插件类型
     */
    private void addSingleInspResInfo(Map<String, List<DynamicObject>> entryGroups, Map<String, Object> dataMap, String key, Map<Long, DynamicObject> ckUnitInfos,
                                      Map<String, BigDecimal> inspCountMap, String type) {
        // The unqualified_info list is created even when no result matches the key, so every row
        // reached here carries the list.
        List<Map<String, Object>> unqualifyInfos = (List<Map<String, Object>>) dataMap.computeIfAbsent("unqualified_info", k -> new LinkedList<>());
        if (entryGroups.containsKey(key)) {
            List<DynamicObject> inspRes = entryGroups.get(key);
            // checked_qty is read once before the loop, so several results under one key write the
            // same total and the count for that key is added only once.
            BigDecimal checkedQty = (BigDecimal) dataMap.getOrDefault("checked_qty", BigDecimal.ZERO);
            for (DynamicObject inspResRow : inspRes) {
                // Each result overwrites the units, so the row keeps the units of the last result
                // processed.
                dataMap.put("unit_id", inspResRow.getLong("ck_unitid"));
                dataMap.put("baseunit_id", inspResRow.getLong("ck_baseunitid"));
                if ("qulipanel".equals(type)) {
                    // checked_qty is written only for the "qulipanel" type and adds up across the
                    // keys. A key missing from inspCountMap adds ZERO through formatPrecision.
                    dataMap.put("checked_qty", checkedQty.add(formatPrecision(inspCountMap.get(key), ckUnitInfos.get(inspResRow.getLong("ck_unitid")))));
                }
                Long handMode = inspResRow.getLong("ck_newhandmode");
                // Hand mode 0 marks a qualified result. Any other id is reported as unqualified
                // under that hand mode.
                if (Long.valueOf(0).equals(handMode)) {
                    addQualifyValue(dataMap, inspResRow);
                } else {
                    addUnqualifyValue(unqualifyInfos, inspResRow, handMode, dataMap);
                }
            }
        }
    }

    /**
     * 根据检验结果单获取检验数据
     *
     * @param inspectResGroup
     * @return
     */
    private Map<String, List<DynamicObject>> getInspectInfos(Map<String, List<DynamicObject>> inspectResGroup) {
        // Queries materialqty for the given inspection entries of each inspection entity, grouped
        // by entity + entry id as getInspectCount expects.
        Map<String, List<DynamicObject>> groupMap = new HashMap<>(16);
        for (Map.Entry<String, List<DynamicObject>> entry : inspectResGroup.entrySet()) {
            String inspectBilEntity = entry.getKey();
            // The entry id field is also the sort order, and its alias is the same dotted name, so
            // rows are read back with that name.
            String entryIdKeyStr = String.format("%s.%s", "matintoentity", "id");
            Set<Long> entryIds = entry.getValue().stream().map(x -> Long.parseLong(x.getString("ass_billentryid"))).collect(Collectors.toSet());
            String selectFields = String.join(",", entryIdKeyStr, String.format("%s.%s %s", "matintoentity", "materialqty", "materialqty"));
            QFilter qFilter = new QFilter(entryIdKeyStr, "in", entryIds);
            DynamicObjectCollection datas = QueryServiceHelper.query(this.getClass().getName(), inspectBilEntity, selectFields, qFilter.toArray(), entryIdKeyStr);
            // Keys from different entities cannot collide, because the entity number is part of
            // each key.
            groupMap.putAll(datas.stream().collect(Collectors.groupingBy(x -> inspectBilEntity + x.getLong(entryIdKeyStr))));
        }
        return groupMap;
    }

    /**
     * 添加合格品信息
     *
     * @param qualifyValue 合格品信息
     * @param inspResRow   检验单分录信息
     */
    private void addQualifyValue(Map<String, Object> qualifyValue, DynamicObject inspResRow) {
        // The first result sets the qualified quantities, and later results add to them, so the
        // row holds the sum over all hand-mode-0 results.
        if (!qualifyValue.containsKey("qualified_qty")) {
            qualifyValue.put("qualified_qty", inspResRow.getBigDecimal("m_qualifqty"));
            qualifyValue.put("qualified_baseqty", inspResRow.getBigDecimal("m_qualifybaseqty"));
        } else {
            qualifyValue.put("qualified_qty", inspResRow.getBigDecimal("m_qualifqty").add((BigDecimal) qualifyValue.get("qualified_qty")));
            qualifyValue.put("qualified_baseqty", inspResRow.getBigDecimal("m_qualifybaseqty").add((BigDecimal) qualifyValue.get("qualified_baseqty")));
        }
    }

    /**
     * 添加不良品信息
     *
     * @param unqualifyInfos 不良品集合
     * @param inspResRow     质量检验单分录信息
     * @param handMode       信息处理方式
     * @param dataMap        整体数据信息
     */
    private void addUnqualifyValue(List<Map<String, Object>> unqualifyInfos, DynamicObject inspResRow, Long handMode, Map<String, Object> dataMap) {
        // Unqualified quantities are kept as one map per hand mode in unqualified_info; a new hand
        // mode appends a map with its name.
        Optional<Map<String, Object>> optional = unqualifyInfos.stream().filter(x -> handMode.equals(x.get("handmodeid"))).findFirst();
        BigDecimal unqualifyQty = inspResRow.getBigDecimal("m_unqualifqty");
        BigDecimal baseUnqualifyQty = inspResRow.getBigDecimal("m_unqualifbaseqty");
        if (optional.isPresent()) {
            Map<String, Object> unqualifyValue = optional.get();
            unqualifyValue.put("unqualified_qty", unqualifyQty.add((BigDecimal) unqualifyValue.get("unqualified_qty")));
            unqualifyValue.put("unqualified_baseqty", baseUnqualifyQty.add((BigDecimal) unqualifyValue.get("unqualified_baseqty")));
        } else {
            Map<String, Object> unqualifyValue = new HashMap<>(16);
            unqualifyValue.put("handmodeid", handMode);
            unqualifyValue.put("handmodename", inspResRow.getString(String.format("%s.name", "ck_newhandmode")));
            unqualifyValue.put("unqualified_qty", unqualifyQty);
            unqualifyValue.put("unqualified_baseqty", baseUnqualifyQty);
            unqualifyInfos.add(unqualifyValue);
        }
        // baddeal_qty totals the unqualified quantity across all hand modes. basebaddeal_qty is
        // assumed present whenever baddeal_qty is.
        Object badDealQty = dataMap.get("baddeal_qty");
        if (badDealQty instanceof BigDecimal) {
            dataMap.put("baddeal_qty", ((BigDecimal) badDealQty).add(unqualifyQty));
            dataMap.put("basebaddeal_qty", ((BigDecimal) dataMap.get("basebaddeal_qty")).add(baseUnqualifyQty));
        } else {
            dataMap.put("baddeal_qty", unqualifyQty);
            dataMap.put("basebaddeal_qty", baseUnqualifyQty);
        }
    }

    /**
     * 给检验流水精度属性赋值
     *
     * @param inspectRow  检验流水
     * @param ckUnitInfos 单位集合
     * @param unitField   单位字段
     * @param qtyArr      检验流水需要精度处理字段
     */
    private void setPrecision(DynamicObject inspectRow, Map<Long, DynamicObject> ckUnitInfos, String unitField, String... qtyArr) {
        // A unit id absent from ckUnitInfos makes formatPrecision return ZERO, so those quantity
        // fields become zero.
        DynamicObject unit = ckUnitInfos.get(inspectRow.getLong(unitField));
        for (String qtyField : qtyArr) {
            inspectRow.set(qtyField, formatPrecision(inspectRow.getBigDecimal(qtyField), unit));
        }
    }

    /**
     * 获取舍入方式
     *
     * @param unit
     * @return
     */
    private int getRoundType(DynamicObject unit) {
        String precisionAccount = unit.getString("precisionaccount");
        // The default 0 equals BigDecimal.ROUND_UP, so an unmatched precisionaccount rounds away
        // from zero like "3". For example, 2.341 at precision 2 gives 2.34 under "1" and "2", and
        // 2.35 under "3".
        int roundType = 0;
        // 四舍五入
        switch (precisionAccount) {
            case "1":
                roundType = BigDecimal.ROUND_HALF_UP;
                break;
            case "2":
                // 向下取整
                roundType = BigDecimal.ROUND_DOWN;
                break;
            case "3":
                // 向上取整
                roundType = BigDecimal.ROUND_UP;
                break;
            default:
                break;
        }
        return roundType;
    }

    /**
     * 获取当前单据分录来源BFRow
     *
     * @param bfRow
     * @param bfRows
     * @param sendEntryIds
     * @return
     */
    private BFRow getSrcBfRow(BFRow bfRow, List<BFRow> bfRows, List<Long> sendEntryIds) {
        // Follows source links through bfRows until it reaches a row whose source entry is in
        // sendEntryIds. It returns null when the chain breaks.
        if (null != bfRow) {
            Long srcEntryId = bfRow.getSId().getEntryId();
            if (sendEntryIds.contains(srcEntryId)) {
                return bfRow;
            }
        } else {
            return null;
        }
        // The next row is the one whose own entry id equals this row's source entry id.
        Optional<BFRow> optional = bfRows.stream().filter(x -> x.getId().getEntryId().equals(bfRow.getSId().getEntryId())).findFirst();
        if (optional.isPresent()) {
            return this.getSrcBfRow(optional.get(), bfRows, sendEntryIds);
        }
        return null;
    }

    /**
     * Holds the "data" row list that appendSendQty and addInspresInfo update in place.
     */
    public Map<String, Object> getRetParam() {
        return retParam;
    }

    public void setRetParam(Map<String, Object> retParam) {
        this.retParam = retParam;
    }

    public String getRetType() {
        return retType;
    }

    public void setRetType(String retType) {
        this.retType = retType;
    }

    public List<String> getAppNumbers() {
        return appNumbers;
    }

    public void setAppNumbers(List<String> appNumbers) {
        this.appNumbers = appNumbers;
    }

    public String getCallEntity() {
        return callEntity;
    }

    public void setCallEntity(String callEntity) {
        this.callEntity = callEntity;
    }

    public Long getCallBillId() {
        return callBillId;
    }

    public void setCallBillId(Long callBillId) {
        this.callBillId = callBillId;
    }

    public List<Long> getCallBillIds() {
        return callBillIds;
    }

    public void setCallBillIds(List<Long> callBillIds) {
        this.callBillIds = callBillIds;
    }

    public List<Long> getCallEntryIds() {
        return callEntryIds;
    }

    public void setCallEntryIds(List<Long> callEntryIds) {
        this.callEntryIds = callEntryIds;
    }

    /**
     * Used as call bill id -> that bill's entry ids in buildEntryIdReflexOwn and addInspresInfo.
     */
    public Map<Long, List<Long>> getCallEntryIdReflex() {
        return callEntryIdReflex;
    }

    public void setCallEntryIdReflex(Map<Long, List<Long>> callEntryIdReflex) {
        this.callEntryIdReflex = callEntryIdReflex;
    }

    public Map<Long, DynamicObject> getUnitReflex() {
        return unitReflex;
    }

    public void setUnitReflex(Map<Long, DynamicObject> unitReflex) {
        this.unitReflex = unitReflex;
    }

    /**
     * Set by buildSendBillInfo from the map that buildEntryIdReflex put into postParam.
     */
    public Map<String, Map<Long, Collection<Map<String, Long>>>> getEntryIdReflex() {
        return entryIdReflex;
    }

    public void setEntryIdReflex(Map<String, Map<Long, Collection<Map<String, Long>>>> entryIdReflex) {
        this.entryIdReflex = entryIdReflex;
    }

    /**
     * Must be set before buildEntryIdReflex, which uses it to pick the entities to resolve.
     */
    public Set<String> getSendEntitys() {
        return sendEntitys;
    }

    public void setSendEntitys(Set<String> sendEntitys) {
        this.sendEntitys = sendEntitys;
    }

    public Map<String, Set<Long>> getSendBillIds() {
        return sendBillIds;
    }

    public void setSendBillIds(Map<String, Set<Long>> sendBillIds) {
        this.sendBillIds = sendBillIds;
    }

    /**
     * Entity -> linked entry ids, filled by buildSendBillInfo.
     */
    public Map<String, Set<Long>> getSendEntryIds() {
        return sendEntryIds;
    }

    public void setSendEntryIds(Map<String, Set<Long>> sendEntryIds) {
        this.sendEntryIds = sendEntryIds;
    }

    @Override
    public String toString() {
        // Prints every field, including the full maps and lists.
        return "InspResHelperBase{" +
                "retParam=" + retParam +
                ", retType='" + retType + '\'' +
                ", appNumbers=" + appNumbers +
                ", callEntity='" + callEntity + '\'' +
                ", callBillId=" + callBillId +
                ", callBillIds=" + callBillIds +
                ", callEntryIds=" + callEntryIds +
                ", callEntryIdReflex=" + callEntryIdReflex +
                ", unitReflex=" + unitReflex +
                ", entryIdReflex=" + entryIdReflex +
                ", sendEntitys=" + sendEntitys +
                ", sendBillIds=" + sendBillIds +
                ", sendEntryIds=" + sendEntryIds +
                '}';
    }
}
