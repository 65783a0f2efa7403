/*
 * Checks and fills in the link between quality bills' material entries and inspection
 * configuration records (bd_inspect_cfg). A static table built at class load groups bill entity
 * numbers by category; getBillFieldKeyMap picks entry and field keys per category, and
 * getBillFieldMap prefixes them with the entry key to form query paths. validZJ runs only when the
 * system parameter verifymaterialcfg is true: it finds distinct materials on unconfigured entries
 * of the given bills and reports each one with no audited, enabled config. repairZJMaterial walks
 * every registered entity, fills empty entry configs from bd_inspect_cfg, clears that entity's
 * cache and saves the loaded bills.
 */
package kd.qmc.qcbd.business.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.qmc.qcbd.common.util.ParameterUtil;

public class ZJMaterialHelper {

     /**
      * Used only by repairZJMaterial to record a failure before it is rethrown.
      */
     private Log log = LogFactory.getLog(ZJMaterialHelper.class);

    //key 单据分类; value 该分类下的单据实体集合
    static private Map<String, Set<String>> mValidBillEntitys = null;


    /**
     * These keys index the field maps and serve as query aliases; KEY_MATERIALCFG and KEY_MASTERID
     * are also real field names, on bill entries and on bd_inspect_cfg respectively.
     */
    public final static String KEY_ENTITYENTITY = "EntityEntity";
    public final static String KEY_ENTRYID = "entryid";
    public final static String KEY_MATERIEL = "materiel";
    public final static String KEY_MATERIEL_NUMBER = "materielNumber";
    public final static String KEY_MATERIALCFG = "materialcfg";
    public final static String KEY_MASTERID = "masterid";

    static {
        // Runs once at class load, so the table is filled before any instance method reads it;
        // getBillFieldKeyMap dereferences it with no null check.
        iniParas();
    }

    /**
     * Returns "" when the check is off, pkVals is empty, the entity is unregistered or no entry
     * matches; otherwise one line per unconfigured material, each prefixed with CRLF, so a
     * non-empty result starts with a line break. pkVals must not be null.
     */
    public String validZJ(String entityNumber,  List<Long> pkVals){

        String qcSysProp = ParameterUtil.getQmcSystemProp("verifymaterialcfg") ;

        // Only "true" in any letter case enables the check; null or any other value skips it.
        if ( !"true".equalsIgnoreCase(qcSysProp ) ){
            return  "";
        }

        StringBuilder sbErr = new StringBuilder() ;

        if (pkVals.size() <= 0 ){
            return sbErr.toString() ;
        }

        ORM orm = ORM.create();

        Map<String, String> fieldMap = getBillFieldMap(entityNumber);

        // An empty map means the entity belongs to no registered category.
        if (fieldMap.size() <= 0 ){
            return sbErr.toString();
        }

        QFilter qfilter = getBillQfilter(entityNumber);
        // Adds the bill ids to the filter that already requires an empty config and a set
        // material, so entries that are already configured are never reported.
        qfilter.and("id","in",pkVals);

        StringBuilder sbField = new StringBuilder();
        // For qcp_inspecapply this yields "materialentry.materielid as
        // materiel,materialentry.materielid.number as materielNumber".
        sbField.append(String.format("%s as %s,",fieldMap.get(KEY_MATERIEL),KEY_MATERIEL));
        sbField.append(String.format("%s as %s",fieldMap.get(KEY_MATERIEL) + ".number" ,KEY_MATERIEL_NUMBER));

        // Grouping collapses entries of the same material across all bills into one row.
        DataSet dsMaterial = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityNumber, sbField.toString(), qfilter.toArray(), null)
                .groupBy(new String[]{KEY_MATERIEL, KEY_MATERIEL_NUMBER}).finish();

        DynamicObjectCollection materialObjs = orm.toPlainDynamicObjectCollection(dsMaterial);

        if (materialObjs.size() <= 0 ){
            return sbErr.toString();
        }

        // Rows with id 0 or a null number are dropped here.
        Map<Long,String> materialIDMap = getMaterialMap(materialObjs);

        Set<Long>  materialIDSet = getMaterialSet(materialIDMap);

        qfilter = getFilterMaterialCFG(materialIDSet);

        // Fetches the masterid of every audited, enabled config for these materials, grouped so
        // each material id appears once.
        DataSet dscfgMaterial = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_inspect_cfg", KEY_MASTERID, qfilter.toArray(), null)
                                .groupBy(new String[]{KEY_MASTERID}).finish();

        DynamicObjectCollection cfgMaterialObjs = orm.toPlainDynamicObjectCollection(dscfgMaterial);

        Set<Long> cfgMaterialIDs = cfgMaterialObjs.stream().map(cfgObj -> cfgObj.getLong(KEY_MASTERID)).collect(Collectors.toSet());


        for (Map.Entry<Long,String> entry : materialIDMap.entrySet()) {

            Long materialID = entry.getKey();
            String number = entry.getValue();

            // Iteration follows HashMap order, so messages are not in bill or entry order.
            if (!cfgMaterialIDs.contains(materialID)){

                String errLine = "\r\n" + String.format(ResManager.loadKDString("物料%s未维护物料质检信息。", "ZJMaterialHelper_0", "qmc-qcbd-business"), number) ;
                sbErr.append(errLine) ;
            }
        }

        return sbErr.toString() ;
    }


    /**
     * Any exception is logged and rethrown as a KDException with code repairZJMaterial and a
     * localized prefix plus the message, or toString() when the message is null. Entities handled
     * before the failure have already been saved by their own call.
     */
    public void repairZJMaterial() {

        try {

            Set<String> billEntitys = getSetValidBillEntitys();

            for (String entityNumber : billEntitys) {
                repairZJMaterial(entityNumber);
            }
            return;
        } catch (Exception e) {
            log.error(e) ;
            String err = ResManager.loadKDString("历史数据修复失败，出错原因：", "ZJMaterialHelper_1", "qmc-qcbd-business");
            throw new KDException(e ,new ErrorCode("repairZJMaterial" , e.getMessage() != null ? err + e.getMessage() : err + e.toString())) ;
        }
    }

    private void repairZJMaterial(String entityNumber){


        //只需要物料分录的物料和质检配置字段
        Map<String, String> fieldKeyMap = getBillFieldKeyMap(entityNumber);

        String entryKey = fieldKeyMap.get(KEY_ENTITYENTITY);
        String materialKey = fieldKeyMap.get(KEY_MATERIEL);
        String materialcfgKey = fieldKeyMap.get(KEY_MATERIALCFG);

        QFilter qfilter = getBillQfilter(entityNumber);

        StringBuilder sbField = new StringBuilder();
        sbField.append(materialKey) ;
        sbField.append(",") ;
        sbField.append(materialcfgKey);
        sbField.append(",") ;
        // Removes the trailing comma, leaving e.g. "materielid,materialcfg".
        sbField.deleteCharAt(sbField.length()-1);

        // Loads at most 10000 bills per run with the same unconfigured-entry filter as validZJ but
        // without an id restriction; further bills stay for a later run.
        DynamicObject[] colls = BusinessDataServiceHelper.load(entityNumber, sbField.toString(), qfilter.toArray(), "", 10000);

        for (DynamicObject coll : colls) {

            DynamicObjectCollection entryObjs = coll.getDynamicObjectCollection(entryKey);

            if (entryObjs != null){

                for (DynamicObject entryObj : entryObjs) {

                    DynamicObject materialObj = entryObj.getDynamicObject(materialKey);
                    DynamicObject materialCfgObj = entryObj.getDynamicObject(materialcfgKey);

                    // Only entries with a material but no config are touched; all others keep
                    // their value.
                    if (materialCfgObj == null && materialObj != null){

                        Long materialID = (Long) materialObj.getPkValue();

                        qfilter = getFilterMaterialCFG(materialID) ;

                        // One lookup per entry; when no audited, enabled config exists the entry
                        // is left empty.
                        materialCfgObj = BusinessDataServiceHelper.loadSingleFromCache("bd_inspect_cfg","id", qfilter.toArray()) ;

                        if (materialCfgObj != null) {
                            // Setting by KEY_MATERIALCFG works because every category in
                            // getBillFieldKeyMap maps the config field to that same name.
                            entryObj.set(KEY_MATERIALCFG, materialCfgObj);
                        }
                    }
                }
            }
        }

        // 清除质检配置基础资料缓存
        IDataEntityType type = EntityMetadataCache.getDataEntityType("bd_inspect_cfg");
        // Drops cached bd_inspect_cfg objects after the lookups above.
        DataEntityCacheManager cacheManager = new DataEntityCacheManager(type);
        cacheManager.removeByDt();

        // Every loaded bill is saved, including bills where no entry changed.
        if (colls.length > 0 ){
            SaveServiceHelper.save(colls);
        }
    }

    /**
     * For an unregistered entity both field names are null, since the field map is empty.
     */
    private QFilter getBillQfilter(String entityNumber) {

        Map<String, String> fieldMap = getBillFieldMap(entityNumber);

        String materialcfgField = fieldMap.get(KEY_MATERIALCFG);
        String materialField = fieldMap.get(KEY_MATERIEL);

        QFilter qfilter = new QFilter(materialcfgField, "<=", 0);

        qfilter.and(materialField, ">", 0);

        return qfilter;
    }


    /**
     * This overload and the single-id one below must apply the same status C and enable 1
     * conditions, or validZJ and repair would disagree on which configs count.
     */
    private QFilter getFilterMaterialCFG(Set<Long> materialIDSet) {

        QFilter qfilter = new QFilter(KEY_MASTERID, "in", materialIDSet);
        qfilter.and("status","=","C");
        qfilter.and("enable","=","1");

        return qfilter;
    }

    private QFilter getFilterMaterialCFG(Long materialId) {

        QFilter qfilter = new QFilter(KEY_MASTERID, "=", materialId);
        qfilter.and("status","=","C");
        qfilter.and("enable","=","1");

        return qfilter;
    }

    private Map<Long, String> getMaterialMap(DynamicObjectCollection materialObjs) {
        //返回物料ID与物料编码的映射
        Map<Long,String> materialIDs = new HashMap<>(16);

        for (DynamicObject materialObj : materialObjs) {

            Long materialid = materialObj.getLong(KEY_MATERIEL);
            String materialNumber = materialObj.getString(KEY_MATERIEL_NUMBER) ;

            // getLong yields 0 for an empty material, which is why 0 is excluded.
            if (!materialid.equals(0L) && materialNumber != null){
                materialIDs.put(materialid,materialNumber);
            }
        }

        return materialIDs;
    }

    /**
     * 给定传进来的单据实体，生成需要关注的字段
     */
    private Map<String, String> getBillFieldKeyMap(String billentityNumber) {

        Map<String, String> mapField = new HashMap<>();

        // Looks up the three category keys put in by iniParas; an entity in none of them gets an
        // empty map, which callers treat as unsupported.
        Set<String> applyEntitys = mValidBillEntitys.get("qcp_inspecapplypbill");
        Set<String> inspeEntitys = mValidBillEntitys.get("qcp_inspecpbill");
        Set<String> baddealEntitys = mValidBillEntitys.get("qcp_baddealpbill");

        // Apply and bad-deal bills share the materialentry entry and materielid field; inspection
        // bills use matintoentity and materialid.
        if (applyEntitys.contains(billentityNumber) || baddealEntitys.contains(billentityNumber)) {

            mapField.put(KEY_ENTITYENTITY, "materialentry");
            mapField.put(KEY_MATERIEL, "materielid");
            mapField.put(KEY_MATERIALCFG, KEY_MATERIALCFG);
            mapField.put(KEY_ENTRYID, "id");

        } else if (inspeEntitys.contains(billentityNumber)) {

            mapField.put(KEY_ENTITYENTITY, "matintoentity");
            mapField.put(KEY_MATERIEL, "materialid");
            mapField.put(KEY_MATERIALCFG, KEY_MATERIALCFG);
            mapField.put(KEY_ENTRYID, "id");
        }

        return mapField;
    }


    /**
     * 给定传进来的单据实体，生成关注字段的全路径（分录标识.字段标识）
     */
    private Map<String, String> getBillFieldMap(String billentityNumber) {

        Map<String, String> mapField = new HashMap<>();

        Map<String, String> fieldKeyMap = getBillFieldKeyMap(billentityNumber);

        if (fieldKeyMap.size() <= 0) {
            return mapField;
        }

        // For an inspection bill this gives "matintoentity.materialid",
        // "matintoentity.materialcfg" and "matintoentity.id".
        String entryKey = fieldKeyMap.get(KEY_ENTITYENTITY) + ".%s";

        String materialKey = String.format(entryKey, fieldKeyMap.get(KEY_MATERIEL));
        String materialcfgKey = String.format(entryKey, fieldKeyMap.get(KEY_MATERIALCFG));
        String entryIDKey = String.format(entryKey, fieldKeyMap.get(KEY_ENTRYID));

        mapField.put(KEY_MATERIEL, materialKey);
        mapField.put(KEY_MATERIALCFG, materialcfgKey);
        mapField.put(KEY_ENTRYID, entryIDKey);

        return mapField;
    }


    /**
     * 初始化单据分类与单据实体集合的对应关系
     */
    private static void iniParas() {

        // Builds a new map, so a second call rebuilds the table instead of adding to it.
        mValidBillEntitys = new HashMap<>(16);

        Set<String> mApplyEntitys = new HashSet<>(16);
        mApplyEntitys.add("qcp_inspecapply");
        mApplyEntitys.add("qcpp_manuinspecapply");
        mValidBillEntitys.put("qcp_inspecapplypbill", mApplyEntitys);

        Set<String> mInsPectEntitys = new HashSet<>(16);
        mInsPectEntitys.add("qcp_incominginspct");
        mInsPectEntitys.add("qcpp_manuinspec");
        mInsPectEntitys.add("qcp_inspecpbill_example");
        mValidBillEntitys.put("qcp_inspecpbill", mInsPectEntitys);

        Set<String> mBadBillEntitys = new HashSet<>(16);
        mBadBillEntitys.add("qcp_baddeal");
        mBadBillEntitys.add("qcpp_manubaddeal");
        mBadBillEntitys.add("qcp_baddealpbill_example");
        mValidBillEntitys.put("qcp_baddealpbill", mBadBillEntitys);
    }



    /**
     * 获取所有需要处理的单据实体
     */
    private Set<String> getSetValidBillEntitys() {

        // Union of all categories; an entity listed under two categories is processed only once.
        Set<String> setValidEntity = new HashSet<>(16);

        for (Map.Entry<String, Set<String>> entry : mValidBillEntitys.entrySet()) {

            Set<String> billEntitys = entry.getValue();

            for (String billEntity : billEntitys) {

                setValidEntity.add(billEntity);
            }
        }
        return setValidEntity;
    }


    /**
     * Copies the map keys into a set for the in filter on masterid.
     */
    private Set<Long> getMaterialSet(Map<Long, String> materialIDMap) {

        Set<Long> materialSet = new HashSet<>(100);

        for (Map.Entry<Long, String> entry : materialIDMap.entrySet()) {
            materialSet.add(entry.getKey()) ;
        }

        return materialSet;
    }

}
