/*
 * Links joint inspection application bills, joint inspection bills and inspection bills, and
 * writes joint inspection results back into inspection bills. getEntityModel resolves the three
 * bill entities from the "joininspect_reflex_S" parameter map into a JoinInspectEntityModel whose
 * operate string ("audit" or "unaudit") selects between overwriting and reversing. Inspection
 * bills are loaded with the shared field list from getSelectField and paired row by row with joint
 * inspection rows in joinInspectToInspect. For each pair, joinRowToInspRow runs samples,
 * sub-items, measured values and then sample results, in that order, because each later step reads
 * what the earlier ones produced. One cacheMap is shared by every pair in a call and passed to
 * unit conversion.
 */
package kd.qmc.qcbd.business.helper.inspectexecute;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.qmc.qcbd.common.model.joininspect.JoinInspectEntityModel;
import kd.qmc.qcbd.common.util.BaseUnitQtyConVertUtil;
import kd.qmc.qcbd.common.util.BigDecimalUtil;
import kd.qmc.qcbd.common.util.ParameterUtil;

/**
 * 联合检验帮助类
 *
 */
public class JoinInspectHelper {
    // 私有构造函数，禁止实例化
    private JoinInspectHelper() {
    }

    /**
     * 联合检验申请单，联合检验单，报检单，关联关系
     * <p>
     * 联合检验申请单
     * 联合检验单
     * 报检单：来料检验,入库检验
     *
     */
    public static JoinInspectEntityModel getEntityModel(String joinInspectBill, String operate) {
        // Stays null when the parameter map has no entry for this joint inspection bill, so
        // callers must handle a null model.
        JoinInspectEntityModel model = null;
        Map<String, String> joinInspReflex = ParameterUtil.getQmcSystemPropMap("joininspect_reflex_S");

        // 联合检验申请单，联合检验单，报检单
        String matchAttrKey = String.format("joininsp_%s", joinInspectBill);
        // For a joint bill "X" the keys read are "joininsp_X", "joininsp_X_apply" and
        // "joininsp_X_insp". Only the first is checked, so the apply or inspection bill may come
        // back null if its key is absent.
        if (joinInspReflex.containsKey(matchAttrKey)) {
            String applyBill = joinInspReflex.get(String.format("joininsp_%s_apply", joinInspectBill));
            String inspectBill = joinInspReflex.get(String.format("joininsp_%s_insp", joinInspectBill));
            model = new JoinInspectEntityModel(applyBill, joinInspectBill, inspectBill, operate);
        }
        return model;
    }

    /**
     * 联合检验申请单，联合检验单，报检单，关联关系
     * <p>
     * 联合检验申请单
     * 联合检验单
     * 报检单：来料检验,入库检验
     *
     */
    public static JoinInspectEntityModel getEntityModel(String inspectBill) {
        // Reverse of the other overload: it starts from the inspection bill and finds the joint
        // inspection key whose value names it.
        JoinInspectEntityModel model = null;
        Map<String, String> joinInspReflex = ParameterUtil.getQmcSystemPropMap("joininspect_reflex_S");

        // 联合检验申请单，联合检验单，报检单
        String matchAttrKey = null;
        // Takes the first entry whose value equals the inspection bill, ignoring case. If several
        // entries share that value, the map's iteration order decides which one wins.
        for (Map.Entry<String, String> entry : joinInspReflex.entrySet()) {
            if (StringUtils.equalsIgnoreCase(inspectBill, entry.getValue())) {
                String key = entry.getKey();
                int length = key.length();
                // 去掉键尾的 "_insp"
                matchAttrKey = key.substring(0, length - 5);
                break;
            }
        }
        // matchAttrKey is still null when no entry matched; only a matched prefix that exists as a
        // key produces a model.
        if (joinInspReflex.containsKey(matchAttrKey)) {
            String applyBill = joinInspReflex.get(String.format("%s_apply", matchAttrKey));
            String joinInspectBill = joinInspReflex.get(matchAttrKey);
            // The operate is fixed to "audit", so a model built from an inspection bill always
            // takes the overwrite branches below.
            model = new JoinInspectEntityModel(applyBill, joinInspectBill, inspectBill, "audit");
        }
        return model;
    }

    /**
     * 联合检验是从申请单生成联合检验单，联合检验单携带申请单源头信息
     * 单据id为key，申请单明细id为value
     *
     */
    public static Map<Long, Set<Long>> getApplyBillEntryMap(DynamicObject[] billObjs, JoinInspectEntityModel entityModel) {
        Map<Long, Set<Long>> srcBillEntryMap = new HashMap<>(16);
        // A null or empty array returns an empty map, never null.
        if (ArrayUtils.isEmpty(billObjs)) {
            return srcBillEntryMap;
        }
        // Gathers the material rows of every bill into one collection, so a single pass groups
        // them all by source bill.
        DynamicObjectCollection matRows = new DynamicObjectCollection();
        for (DynamicObject billObj : billObjs) {
            matRows.addAll(billObj.getDynamicObjectCollection("matintoentity"));
        }
        return getApplyIds(matRows, entityModel);
    }

    /**
     * 联合检验是从申请单生成联合检验单，联合检验单携带申请单源头信息
     * 单据id为key，申请单明细id为value
     *
     */
    public static Map<Long, Set<Long>> getApplyIds(DynamicObjectCollection matEntry, JoinInspectEntityModel entityModel) {
        Map<Long, Set<Long>> applyIds = new HashMap<>(16);
        for (DynamicObject matRow : matEntry) {
            // Rows whose source entity is not the apply bill are skipped. The model's apply bill
            // is dereferenced here, so it must be set.
            if (!entityModel.getApplyBill().equals(matRow.getString("srcbillentity"))) {
                continue;
            }
            // Groups source entry ids under their source bill id. The set absorbs duplicates, so
            // two rows pointing at the same application entry add it once.
            Long srcBillId = matRow.getLong("srcbillid");
            Set<Long> entryIdSet = applyIds.get(srcBillId);
            if (null == entryIdSet) {
                entryIdSet = new HashSet<>(16);
                applyIds.put(srcBillId, entryIdSet);
            }
            entryIdSet.add(matRow.getLong("srcbillentryid"));
        }
        return applyIds;
    }

    /**
     * 获取报检单据
     *
     */
    public static DynamicObject[] getInspectInfoCommon(String billEntity, Set<Long> billIds, Set<Long> entryIds, Set<Long> srcEntryIds,
                                                       String billStatus, String... otherField) {
        QFilter filter = new QFilter("id", "in", billIds);
        // A null status loads bills in any status.
        if (null != billStatus) {
            filter.and("billstatus", "=", billStatus);
        }
        DynamicObject[] inspectInfos = BusinessDataServiceHelper.load(billEntity, JoinInspectHelper.getSelectField(otherField), filter.toArray());

        // The loaded bills are trimmed in place, so callers see only the material rows that pass
        // both id filters.
        for (DynamicObject inspectInfo : inspectInfos) {
            // Because && binds before ||, a row is removed when either non-null set does not
            // contain its id. For example, entryIds {1} and a null srcEntryIds keep only the row
            // with id 1. A null set disables that side of the filter.
            inspectInfo.getDynamicObjectCollection("matintoentity")
                    .removeIf(o -> Objects.nonNull(entryIds) && !entryIds.contains(o.getLong("id")) || Objects.nonNull(srcEntryIds) && !srcEntryIds.contains(o.getLong("srcbillentryid")));
        }
        return inspectInfos;
    }

    /**
     * 根据联合检验单获取报检单数据，联合检验单携带联合检验子项明细，联合检验子项携带报检子项明细id
     * 报检子项携带联合检验子项明细id
     *
     */
    public static DynamicObject[] getInspectInfo(String billEntity, Set<Long> itemEntryIds, String... otherField) {
        // Selects only bills in status "A" that have at least one sub-item whose joininspentryid
        // is among the given ids. The whole bill is loaded, and its material rows are not trimmed.
        QFilter filter = new QFilter("billstatus", "=", "A").and(String.format("%s.%s.%s", "matintoentity", "inspsubentity", "joininspentryid"), "in", itemEntryIds);
        return BusinessDataServiceHelper.load(billEntity, JoinInspectHelper.getSelectField(otherField), filter.toArray());
    }

    /**
     * 联合检验的值写入报检
     *
     */
    public static void joinInspectToInspect(DynamicObject[] joinInspects, DynamicObject[] inspects, JoinInspectEntityModel entityModel) {
        // A single cache serves the whole call, so repeated unit conversions for the same material
        // and unit can reuse earlier lookups.
        Map<String, DynamicObject> cacheMap = new HashMap<>(16);
        for (DynamicObject joinInspect : joinInspects) {
            DynamicObjectCollection joinMatEntry = joinInspect.getDynamicObjectCollection("matintoentity");

            // Every joint row is tried against every inspection bill. The work grows with joint
            // rows × inspection bills × inspection rows.
            for (DynamicObject joinMatRow : joinMatEntry) {
                Long srcBillId = joinMatRow.getLong("srcbillid");
                Long srcBillEntryId = joinMatRow.getLong("srcbillentryid");

                for (DynamicObject inspect : inspects) {
                    // The joint row's source ids are read once and passed in, so the inner loop
                    // does not look them up for each inspection bill.
                    joinInspSingleToInspSingle(entityModel, joinMatRow, srcBillId, srcBillEntryId, inspect, cacheMap);
                }
            }
        }
    }

    /**
     * 联合检验单的每一行匹配上报检单的每一行，报检单是按照行写入的
     *
     */
    private static void joinInspSingleToInspSingle(JoinInspectEntityModel entityModel, DynamicObject joinMatRow, Long srcBillId, Long srcBillEntryId, DynamicObject inspect, Map<String, DynamicObject> cacheMap) {
        DynamicObjectCollection inspMatEntry = inspect.getDynamicObjectCollection("matintoentity");
        for (DynamicObject inspRow : inspMatEntry) {
            Long inspSrcBillId = inspRow.getLong("srcbillid");
            Long inspSrcBillEntryId = inspRow.getLong("srcbillentryid");
            // The first test matches on the same source bill and source entry, and applies only
            // when both source ids are non-zero. Otherwise the rows are linked through the
            // sub-items, below.
            if (0 != srcBillId && 0 != srcBillEntryId && srcBillId.equals(inspSrcBillId) && srcBillEntryId.equals(inspSrcBillEntryId)) {
                // addNew is FALSE here, so only sub-items already present on the inspection row
                // are overwritten; none are appended.
                joinRowToInspRow(joinMatRow, inspRow, entityModel, Boolean.FALSE, cacheMap);
            } else {
                // 取报检单项目子项的源头id
                Set<Long> srcItemIds = inspRow.getDynamicObjectCollection("inspsubentity").stream()
                        .filter(x -> x.getLong("srcitementryid") > 0L)
                        .map(x -> x.getLong("srcitementryid"))
                        .collect(Collectors.toSet());
                // 联合检验项目id
                Set<Long> joinInspItemIds = joinMatRow.getDynamicObjectCollection("inspsubentity").stream()
                        .map(x -> x.getLong("id"))
                        .collect(Collectors.toSet());
                // 如果有交集，为同一张联合检验
                srcItemIds.retainAll(joinInspItemIds);
                // A non-empty intersection means some inspection sub-item was created from one of
                // this joint row's sub-items. retainAll only changes the local set.
                if (!srcItemIds.isEmpty()) {
                    joinRowToInspRow(joinMatRow, inspRow, entityModel, Boolean.FALSE, cacheMap);
                }
            }
        }
    }

    /**
     * 联合检验的每一行其实是报检单的一行
     *
     */
    public static void joinRowToInspRow(DynamicObject joinMatRow, DynamicObject inspMatRow, JoinInspectEntityModel entityModel,
                                        Boolean addNew, Map<String, DynamicObject> cacheMap) {
        // A missing inspection quantity counts as zero, so any positive joint quantity replaces
        // it.
        BigDecimal rinsQty = null == inspMatRow.getBigDecimal("rinsqty")
                ? BigDecimal.ZERO : inspMatRow.getBigDecimal("rinsqty");
        BigDecimal joinRinsQty = joinMatRow.getBigDecimal("rinsqty");
        // 只要大于，再覆盖
        if (null != joinRinsQty && joinRinsQty.compareTo(rinsQty) > 0) {
            // The quantity only grows; a smaller joint quantity leaves the inspection value
            // untouched.
            inspMatRow.set("rinsqty", joinRinsQty);
        }
        // 联合检验里新增的样本要为报检补充样本
        Map<Long, Long> sampIdReflex = JoinInspectHelper.joinSampToInspSamp(joinMatRow, inspMatRow, entityModel);
        // The sub-item step returns every item uuid on the inspection row after any additions;
        // measured values for other uuids are then skipped.
        Set<String> uuidSet = JoinInspectHelper.joinSubInspToInspSubInsp(joinMatRow, inspMatRow, entityModel, addNew);
        JoinInspectHelper.joinMeasureToInspMeasure(joinMatRow, inspMatRow, entityModel, sampIdReflex, uuidSet);
        // 联合检验修改了样本值后重算样本结果
        JoinInspectHelper.dealSampRes(inspMatRow, cacheMap);
    }

    /**
     * 联合检验单审核时，将选择的数据整理到当前行
     *
     */
    public static void chooseJoinData(DynamicObject joinMatRow, List<Integer> seqs) {
        DynamicObjectCollection inspSubEntry = joinMatRow.getDynamicObjectCollection("inspsubentity");
        // Positions are recovered from seq, so this relies on seq being 1-based and matching each
        // row's index in the collection.
        List<Integer> removedSeq = inspSubEntry.stream().filter(x -> !seqs.contains(x.getInt("seq"))).map(x -> x.getInt("seq")).collect(Collectors.toList());
        // Removing from the highest seq down keeps the lower indexes valid. For example, with seqs
        // [1,3] out of four rows, seqs 2 and 4 are removed: index 3 first, then index 1.
        removedSeq.stream().sorted(Comparator.reverseOrder()).forEach(seq -> {
            inspSubEntry.remove(seq - 1);
        });

        // After the sub-items are trimmed, measured values are kept only for the uuids that
        // remain.
        Set<String> chosenUuids = inspSubEntry.stream().map(x -> x.getString("uquuid")).collect(Collectors.toSet());
        DynamicObjectCollection subMeasureEntry = joinMatRow.getDynamicObjectCollection("submeasuredvalentity");
        subMeasureEntry.removeIf(x -> !chosenUuids.contains(x.getString("projuuid")));

        // Groups the remaining measured values by sample id, so each sample's check count can be
        // read in one lookup.
        Map<Long, List<DynamicObject>> exampleIdGroup  = subMeasureEntry.stream().collect(Collectors.groupingBy(x -> x.getLong("exmapleid")));
        DynamicObjectCollection subSampEntry = joinMatRow.getDynamicObjectCollection("subsampleresentity");
        for (DynamicObject subSampRow : subSampEntry) {
            Long sampId = subSampRow.getLong("samplenumid");
            List<DynamicObject> values = exampleIdGroup.get(sampId);
            // A sample with no remaining measured values gets a count of 0.
            int sampCkval = null == values ? 0 : values.size();
            subSampRow.set("sampckval", sampCkval);
        }
    }

    /**
     * 联合检验单子项明细id
     */
    public static Set<Long> getJoinInspItemEntryIds(DynamicObject[] joinInspects) {
        // The ids collected here match the joininspentryid values that getInspectInfo filters on.
        Set<Long> itemEntryIds = new HashSet<>(16);
        for (DynamicObject joinInspect : joinInspects) {
            DynamicObjectCollection joinInspMatEntry = joinInspect.getDynamicObjectCollection("matintoentity");
            for (DynamicObject joinMatRow : joinInspMatEntry) {
                DynamicObjectCollection joinInspSubEntry = joinMatRow.getDynamicObjectCollection("inspsubentity");
                itemEntryIds.addAll(joinInspSubEntry.stream().map(x -> x.getLong("id")).collect(Collectors.toSet()));
            }
        }
        return itemEntryIds;
    }

    /**
     * 联检单明细样本赋值给报检单样本，返回样本id映射关系
     *
     */
    private static Map<Long, Long> joinSampToInspSamp(DynamicObject joinMatRow, DynamicObject inspMatRow, JoinInspectEntityModel entityModel) {
        // 联检单、报检单样本，都是一一对应
        DynamicObjectCollection joinSubSamp = joinMatRow.getDynamicObjectCollection("subsampleresentity");
        // Rows are matched by position, not by id: joint sample i pairs with inspection sample i.
        DynamicObjectCollection inspSubSamp = inspMatRow.getDynamicObjectCollection("subsampleresentity");

        String operate = entityModel.getOperate();

        int joinSampSize = joinSubSamp.size();
        int inspSampSize = inspSubSamp.size();

        // Samples are added only when auditing and the inspection row has fewer samples. Unaudit
        // never adds samples.
        if ("audit".equals(operate) && inspSampSize < joinSampSize) {
            // 报检单的样本，如果少于联检单样本
            inspMatRow.set("rinsqty", joinSampSize);
            // 在报检单补充生成样本
            int count = joinSampSize - inspSampSize;
            // New sample ids are generated against the inspection bill entity through the ORM id
            // generator.
            long[] sampIds = getSampIds(count, entityModel.getInspectBill());
            for (long sampId : sampIds) {
                DynamicObject inspSampRow = inspSubSamp.addNew();
                inspSampRow.set("samplenumid", sampId);
                inspSampSize++;
                inspSampRow.set("seq", inspSampSize);
                inspSampRow.set("samplenum", String.format(ResManager.loadKDString("样本%s", "JoinInspectHelper_0", "qmc-qcbd-business"), inspSampSize));
            }
        }

        Map<Long, Long> sampIdReflex = new HashMap<>(16);
        // Assumes the inspection row holds at least as many samples as the joint row; the audit
        // branch above ensures this.
        for (int i = 0; i < joinSampSize; i++) {
            DynamicObject joinSampRow = joinSubSamp.get(i);
            DynamicObject inspSampRow = inspSubSamp.get(i);
            sampIdReflex.put(joinSampRow.getLong("samplenumid"), inspSampRow.getLong("samplenumid"));
        }
        return sampIdReflex;
    }

    /**
     * 联合检验单检验子项明细，根据项目uuid，覆盖报检单检验子项明细
     *
     */
    private static Set<String> joinSubInspToInspSubInsp(DynamicObject joinMatRow, DynamicObject inspMatRow,
                                                        JoinInspectEntityModel entityModel, Boolean addNew) {
        DynamicObjectCollection joinSubInsp = joinMatRow.getDynamicObjectCollection("inspsubentity");
        DynamicObjectCollection inspSubInsp = inspMatRow.getDynamicObjectCollection("inspsubentity");

        String operate = entityModel.getOperate();
        // Sub-items are paired through uquuid, so a joint item and an inspection item with the
        // same uuid count as the same check.
        for (DynamicObject joinRow : joinSubInsp) {
            String uuid = joinRow.getString("uquuid");
            // 通过uuid关联
            Optional<DynamicObject> optional = inspSubInsp.stream()
                    .filter(x -> uuid.equals(x.getString("uquuid")))
                    .findFirst();

            DynamicObject inspRow = null;
            // 已存在的
            if (optional.isPresent()) {
                inspRow = optional.get();
            } else if (addNew) {
                int seq = inspSubInsp.size() + 1;
                inspRow = inspSubInsp.addNew();
                inspRow.set("isjoininspect", Boolean.TRUE);
                inspRow.set("seq", seq);
                // 记录联合检验单项目明细的id、单据
                inspRow.set("srcitementity", entityModel.getJoinInspectBill());
                inspRow.set("srcitementryid", joinRow.getPkValue());
                // 对于新增的行，部分属性根据联合检验单携带
                copyJoinValue(joinRow, inspRow, "inspectmethod", "inspectfreq", "inspectbasis",
                        "inspectinstruct", "inspecunitid", "uquuid");
            }
            // An item that is neither found nor added is skipped, and its uuid will not be in the
            // returned set.
            if (null != inspRow) {
                if ("audit".equals(operate)) {
                    // 覆盖
                    copyJoinValue(joinRow, inspRow,
                            "projqualifiyqty", "projunqualifiyqty", "projckresult",
                            "projckval", "choosesampqty", "projsampqty",
                            "inspectionitem", "inspectioncontent", "keyquality",
                            "normtype", "matchflag", "specvalue",
                            "topvalue", "downvalue", "projsamp", "projacceptqty"
                    );
                    // Records which joint item wrote this row, which is the link getInspectInfo
                    // filters on. Status "Y" marks the item as covered by joint inspection.
                    inspRow.set("joininspentryid", joinRow.getPkValue());
                    // 同步联检子页签的检验结果
                    inspRow.set("projckresult", joinRow.getString("projckresult"));
                    inspRow.set("joininspectstatus", "Y");
                } else if ("unaudit".equals(operate)) {
                    // 减去联检的值
                    addJoinValue(joinRow, inspRow, operate,
                            "projqualifiyqty", "projunqualifiyqty", "projckval",
                            "choosesampqty", "projsampqty", "projacceptqty"
                    );
                    inspRow.set("projckresult", "");
                    inspRow.set("joininspectstatus", "P");
                }
            }
        }
        // The set holds every inspection item uuid, including items that no joint row touched.
        return inspSubInsp.stream().map(x -> x.getString("uquuid")).collect(Collectors.toSet());
    }

    /**
     * 联合检验检验结果赋值给报检单，用projuuid和样本id组合主键将联合检验结果赋给报检结果
     *
     */
    private static void joinMeasureToInspMeasure(DynamicObject joinMatRow, DynamicObject inspMatRow,
                                                 JoinInspectEntityModel entityModel, Map<Long, Long> sampIdReflex, Set<String> uuidSet) {
        DynamicObjectCollection joinSubMeasure = joinMatRow.getDynamicObjectCollection("submeasuredvalentity");
        DynamicObjectCollection inspSubMeasure = inspMatRow.getDynamicObjectCollection("submeasuredvalentity");

        String operate = entityModel.getOperate();
        if ("audit".equals(operate)) {
            // New measured values are appended after the existing ones, with seq starting at the
            // current size plus one. Existing measured values are kept.
            int seqBegin = inspSubMeasure.size() + 1;
            for (DynamicObject joinMeasureRow : joinSubMeasure) {
                // 跳过报检子项明细中不存在的项目值
                if (!uuidSet.contains(joinMeasureRow.getString("projuuid"))) {
                    continue;
                }
                DynamicObject inspMeasureRow = inspSubMeasure.addNew();
                inspMeasureRow.set("seq", seqBegin++);
                // The sample id is translated to the inspection row's own sample. If the joint
                // sample has no entry in the map, null is stored.
                inspMeasureRow.set("exmapleid", sampIdReflex.get(joinMeasureRow.getLong("exmapleid")));
                copyJoinValue(joinMeasureRow, inspMeasureRow, "projuuid", "samp_seq",
                        "measuredval_deter", "measuredval_rat",
                        "measuredval_judge", "measure_comment"
                );
            }
        } else if ("unaudit".equals(operate)) {
            // 撤销联检的反向操作
            for (DynamicObject joinMeasureRow : joinSubMeasure) {
                // Removal is keyed on the item uuid together with the translated sample id, so
                // only values written for that item and sample are dropped.
                String projUuid = joinMeasureRow.getString("projuuid");
                Long exampleId = sampIdReflex.get(joinMeasureRow.getLong("exmapleid"));
                inspSubMeasure.removeIf(x -> projUuid.equals(x.getString("projuuid"))
                        && exampleId.equals(x.getLong("exmapleid")));
            }

            // 重新赋seq
            int size = inspSubMeasure.size();
            // Renumbers the values 1..n, because the removals leave gaps in seq.
            for (int i = 0; i < size; i++) {
                DynamicObject inspMeasureRow = inspSubMeasure.get(i);
                inspMeasureRow.set("seq", i + 1);
            }
        }
    }

    /**
     * 报检单样本合格数、不合格数及抽样结果计算
     *
     */
    private static void dealSampRes(DynamicObject inspMatRow, Map<String, DynamicObject> cacheMap) {
        DynamicObjectCollection subMeasureEntry = inspMatRow.getDynamicObjectCollection("submeasuredvalentity");
        // Measured values are grouped by sample id; each group holds the item checks recorded for
        // that sample.
        Map<Long, List<DynamicObject>> exampleGroup = subMeasureEntry.stream().collect(Collectors.groupingBy(x -> x.getLong("exmapleid")));
        // 检验指标个数
        int inspItemSize = inspMatRow.getDynamicObjectCollection("inspsubentity").size();
        DynamicObjectCollection subSampleEntry = inspMatRow.getDynamicObjectCollection("subsampleresentity");
        int sampUnPassCount = 0;
        int sampPassCount = 0;
        for (DynamicObject subSampRow : subSampleEntry) {
            Long sampleId = subSampRow.getLong("samplenumid");
            // A sample with no measured values gets an empty result and a count of 0, and is
            // counted as neither passed nor failed.
            if (!exampleGroup.containsKey(sampleId)) {
                subSampRow.set("sampleres", "");
                subSampRow.set("sampckval", 0);
                continue;
            }
            List<DynamicObject> ckvals = exampleGroup.get(sampleId);
            subSampRow.set("sampckval", ckvals.size());
            // A single "N" check fails the whole sample, whatever its other checks are.
            Boolean unPass = ckvals.stream().anyMatch(x -> "N".equals(x.getString("measuredval_judge")));
            if (unPass) {
                subSampRow.set("sampleres", "N");
                sampUnPassCount++;
                continue;
            }
            // 样本结果Y,需要样本对应的所有指标值都为Y
            Long passCount = ckvals.stream().filter(x -> "Y".equals(x.getString("measuredval_judge"))).count();
            // Passing needs every item to have a "Y". For example, with 3 items and checks Y,Y the
            // count is 2, so the result is left empty.
            if (inspItemSize == passCount) {
                subSampRow.set("sampleres", "Y");
                sampPassCount++;
                continue;
            }
            subSampRow.set("sampleres", "");
        }
        inspMatRow.set("sampqualqty", sampPassCount);
        inspMatRow.set("samunqualqty", sampUnPassCount);

        // 转换成基本合格数、基本不合格数
        Long materialId = inspMatRow.getDynamicObject("materialid").getLong("id");
        Long unitId = inspMatRow.getDynamicObject("unitfield").getLong("id");
        DynamicObject baseUnit = inspMatRow.getDynamicObject("baseunit");
        BigDecimal sampBaseQty = BaseUnitQtyConVertUtil.getQtyConvert(materialId, unitId, new BigDecimal(sampPassCount), baseUnit, cacheMap);
        BigDecimal sampBaseUqty = BaseUnitQtyConVertUtil.getQtyConvert(materialId, unitId, new BigDecimal(sampUnPassCount), baseUnit, cacheMap);
        inspMatRow.set("basesampqlyqty", sampBaseQty);
        inspMatRow.set("basesampuqlyqty", sampBaseUqty);

        // 合格判定结果
        BigDecimal rinsQty = inspMatRow.getBigDecimal("rinsqty");
        // A result is set only when the judged samples do not exceed the inspection quantity.
        // intValue drops any fraction, and acstr is read as the allowed number of failures.
        if (null != rinsQty && sampPassCount + sampUnPassCount <= rinsQty.intValue()) {
            int acNum = BigDecimalUtil.toBigDecimal(inspMatRow.getString("acstr")).intValue();
            // For example, with rinsqty 10 and ac 1: two failures give "C". Nine passes and no
            // failures give 10−9=1 ≤ 1, so "B". Eight passes give 2 > 1, and the result is left
            // unchanged.
            if (sampUnPassCount > acNum) {
                // 不合格数>允许不合格
                inspMatRow.set("samplingresult", "C");
            } else if (rinsQty.intValue() - sampPassCount <= acNum) {
                inspMatRow.set("samplingresult", "B");
            }
        }
    }

    /**
     * 联合检验的值写入报检
     *
     */
    private static void copyJoinValue(DynamicObject joinRow, DynamicObject inspRow, String... keyIds) {
        // The value is copied under the same key on both rows, with no conversion.
        for (String keyId : keyIds) {
            // keyId属性相同的才能赋值
            inspRow.set(keyId, joinRow.get(keyId));
        }
    }

    /**
     * 联合检验的Qty类型，在审核和反审核时作用相反，审核Qty加，反审核Qty减
     *
     */
    private static void addJoinValue(DynamicObject joinRow, DynamicObject inspRow, String operate, String... keyIds) {
        // Any operate other than "audit" or "unaudit" leaves the fields unchanged.
        for (String keyId : keyIds) {
            if ("audit".equals(operate)) {
                inspRow.set(keyId, inspRow.getBigDecimal(keyId).add(joinRow.getBigDecimal(keyId)));
            } else if ("unaudit".equals(operate)) {
                inspRow.set(keyId, inspRow.getBigDecimal(keyId).subtract(joinRow.getBigDecimal(keyId)));
            }
        }
    }

    /**
     * 获取报检单样本id，按报检单实体生成
     */
    private static long[] getSampIds(int count, String entityId) {
        // Returns count new long ids generated for the given entity.
        return ORM.create().genLongIds(entityId, count);
    }

    /**
     * 联合检验所需的来料检验和入库检验的通用字段
     *
     */
    private static String getSelectField(String... otherField) {
        // Field names from the material, sample, sub-item and measured-value entries are joined
        // together. The seq fields are qualified with their entry name to tell apart the seq of
        // each entry.
        String selectFields = String.join(",",

                "materialid",       // 物料id
                "unitfield",        // 单位
                "baseunit",         // 基本单位
                "srcbillentity",
                "srcbillid",
                "srcbillentryid",
                "rinsqty",
                "sampqualqty",
                "samunqualqty",
                "basesampqlyqty",
                "basesampuqlyqty",
                "acstr",

                "samplenumid",
                "samplenum",
                "sampleres",
                "sampckval",
                String.format("%s.%s", "subsampleresentity", "seq"),

                "uquuid",
                "inspectionitem",
                "inspectioncontent",
                "keyquality",
                "normtype",
                "matchflag",
                "specvalue",
                "topvalue",
                "downvalue",
                "projsamp",
                "projsampqty",
                "projqualifiyqty",
                "projunqualifiyqty",
                "projckresult",
                "projckval",
                "projckvalstr",
                "choosesampqty",
                "projacceptqty",
                String.format("%s.%s", "inspsubentity", "seq"),

                "projuuid",
                "exmapleid",
                "samp_seq",
                "measuredval_deter",
                "measuredval_rat",
                "measuredval_judge",
                "measure_comment",
                String.format("%s.%s", "submeasuredvalentity", "seq")
        );

        StringBuilder sb = new StringBuilder();
        // Each extra field gets a leading comma, so no extra fields leaves the base list
        // unchanged.
        for (String field : otherField) {
            sb.append(",");
            sb.append(field);
        }
        return selectFields + sb;
    }
}
