/*
 * Keeps inspection-object records and their association rows ("entryentity") in step with a source
 * bill's save, audit, unaudit and delete events. On save, afterSaveInspObject reuses or creates
 * one object per inspection model, appends them to the global list shared by all bills, and
 * records in billIndexs where this bill's objects start. afterSaveAssBillInfo uses that offset to
 * pair each association model with an object by position and fills an entry row.
 * batchSaveInspObject then saves each distinct object once and writes the new ids back to the
 * source lines. iniInspObject must run first, because it resolves the entity number that the
 * loads, queries, new objects and deletes use.
 */
package kd.qmc.qcbd.business.insobj;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.qmc.qcbd.business.helper.InspObjectHelper;
import kd.qmc.qcbd.business.helper.InspObjectQtyHelper;
import kd.qmc.qcbd.common.args.insobj.AuditAssBillInfoEventArgs;
import kd.qmc.qcbd.common.args.insobj.CaleInsObjectQtyEventArgs;
import kd.qmc.qcbd.common.args.insobj.DeleteInspObjectEventArgs;
import kd.qmc.qcbd.common.args.insobj.GlobalSaveInspObjectEventArgs;
import kd.qmc.qcbd.common.args.insobj.IniInspObjectEventArgs;
import kd.qmc.qcbd.common.args.insobj.SaveAssBillInfoEventArgs;
import kd.qmc.qcbd.common.args.insobj.SaveInspObjectEventArgs;
import kd.qmc.qcbd.common.model.insobj.InspObjAssModel;
import kd.qmc.qcbd.common.model.insobj.InspObjModel;
import kd.qmc.qcbd.common.util.DynamicObjUtil;
import kd.qmc.qcbd.common.util.ListQMCUtil;

/**
 * Holds per-instance state that iniInspObject sets and the other hooks read, so one instance
 * carries the init args and entity number of one app id.
 */
public abstract class InspObjectBizBase extends InspObjectBase {
    /**
     * Template for entry-level field paths: formatting it with "id" gives "entryentity.id", which
     * getDistinctInspIds uses to find objects by entry id.
     */
    private String mFormatEntryField = "entryentity.%s";
    /**
     * Empty until iniInspObject resolves it from the app id; a hook that runs before that would
     * pass an empty entity number to every load, query and delete.
     */
    private String mInspObjEntityNumber = "";

    public String getmInspObjEntityNumber() {
        return mInspObjEntityNumber;
    }

    /**
     * Default value, replaced by the args passed to iniInspObject.
     */
    private IniInspObjectEventArgs mIniParam = new IniInspObjectEventArgs();

    public IniInspObjectEventArgs getIniParam() {
        return mIniParam;
    }

    /**
     * Must run before any other hook: it stores the init args and resolves the inspection-object
     * entity number from their app id.
     */
    @Override
    public void iniInspObject(IniInspObjectEventArgs args) {
        this.mIniParam = args;
        this.mInspObjEntityNumber = InspObjectHelper.getInspObjEntityNumberByAppid(args.getAppId());
    }

    /**
     * Loads the stored objects that models with a positive id refer to, stamps the current user,
     * and turns each model into an object, either the loaded one or a new one. Before appending,
     * it records the global list's current size as this bill's start offset. Example: the list
     * already holds 3 objects and this bill adds 2, so billIndexs maps the bill id to 3 and its
     * objects sit at positions 3 and 4.
     */
    @Override
    public void afterSaveInspObject(SaveInspObjectEventArgs args, GlobalSaveInspObjectEventArgs globalargs){
        super.afterSaveInspObject(args,globalargs);
        List<InspObjModel> models = args.getInspObjs();
        List<DynamicObject> inspDyncObjs = new ArrayList<>(16);
        //加载检验对象
        Set<Long> pkVals = models.stream().filter(p -> p.getId() > 0).map(InspObjModel::getId).collect(Collectors.toSet());
        setInspObject(args, pkVals);

        RequestContext rc = RequestContext.get();
        args.setCurUserID(rc.getCurrUserId());
        //遍历待新增或者更新的模型
        for(InspObjModel model:models){
            // Source fields must be filled before the object is built, because
            // saveInspObjectSingle copies them onto new objects.
            iniSaveInspObjectSingle(args, model);
            DynamicObject inspObject = saveInspObjectSingle(args, model);
            inspDyncObjs.add(inspObject);
            model.setInspObject(inspObject);
        }
        List<DynamicObject> inspObjs =  globalargs.getInspObjs();
        // The offset is taken before addAll. Taking it afterwards would point past this bill's
        // objects.
        globalargs.getBillIndexs().put(args.getSaveBillID(),inspObjs.size());
        inspObjs.addAll(inspDyncObjs);
        // Runs after the loop because setInspID reads the object each model was given above.
        setInspID(models);
    }

    /**
     * First removes the entries marked for deletion, then pairs association model i with the
     * global object at startIndex + i. This assumes the association models follow the same order
     * as the inspection models saved for this bill. Example: startIndex 3 and model index 1 give
     * the object at position 4. An existing row is matched by id, or by bill keys when the id is
     * 0; if there is no match, a new row is added.
     */
    @Override
    public void afterSaveAssBillInfo(SaveAssBillInfoEventArgs args, GlobalSaveInspObjectEventArgs globalargs){
        super.afterSaveAssBillInfo(args, globalargs);
        Long saveBillID = args.getSaveInspArgs().getSaveBillID();
        Integer startIndex = globalargs.getBillIndexs().get(saveBillID);
        List<DynamicObject> inspObjs = globalargs.getInspObjs();
        dealDeleteAssId(args);
        // Returns only after dealDeleteAssId, so deletions still happen when this bill has no
        // objects to pair.
        if(null == startIndex || inspObjs.isEmpty()){
            return;
        }

        List<InspObjAssModel> assModels = args.getInspObjAsss();
        int size = assModels.size();
        for(int i = 0; i < size; i++){
            DynamicObject inspObj = inspObjs.get(i + startIndex);
            if(null == inspObj){
                continue;
            }
            InspObjAssModel assModel = assModels.get(i);
            Long assID = assModel.getAssId();
            Optional<DynamicObject> collOpt;
            DynamicObjectCollection colls = inspObj.getDynamicObjectCollection("entryentity");
            // Must run before the lookup below, because the bill-key match compares the model's
            // entity number.
            iniSaveInspObjectAssSingle(args.getSaveInspArgs(), assModel);

            // An assId of 0 means the entry was never saved, so it is matched on bill id, bill
            // entry id and entity number, ignoring case.
            if(assID == 0){
                collOpt = colls.stream().filter(p -> StringUtils.equalsIgnoreCase(assModel.getBillId(), p.getString("ass_billid")) &&
                        StringUtils.equalsIgnoreCase(assModel.getBillEntryId(), p.getString("ass_billentryid"))  &&
                        StringUtils.equalsIgnoreCase(assModel.getEntityNumber(), p.getDynamicObject("ass_entitynumber").getString("number"))).findFirst();
            }else{
                collOpt = colls.stream().filter(p -> p.getLong("id") == assID).findFirst();
            }
            DynamicObject coll = null;
            if(!collOpt.isPresent()) {
                coll = colls.addNew();
                // After addNew the row count already includes the new row, so the first row added
                // to an empty collection gets seq 1.
                coll.set("seq", colls.getRowCount());
            }else {
                coll = collOpt.get();
            }
            if(coll != null) {
                assModel.setObjectEntryObj(coll);
                saveInspObjectAssSingle(args, assModel, coll);
            }
        }
        // setAssObject later reads these models by index against reflexIndex, so this list is
        // expected to follow the order of the global object list.
        globalargs.getAssModels().addAll(assModels);
    }
    /**
     * Several positions in the global list can hold the same stored object, so each distinct id is
     * saved only once, while every new object (id 0) is kept. reflexIndex maps each non-null
     * position to its slot in the distinct list. Example: [A(5), X(new), A(5), B(7)] gives
     * distinct [A, X, B] and reflexIndex [0, 1, 0, 2]. inspObjSeq marks ids already seen, and
     * inspIndex keeps their slot.
     */
    @Override
    public void batchSaveInspObject(GlobalSaveInspObjectEventArgs globalargs){
        List<DynamicObject> inspObjs = globalargs.getInspObjs();
        int size = inspObjs.size();
        List<DynamicObject> distinctInspObjs = new LinkedList<>();
        Map<Long,Integer> inspObjSeq= new HashMap<>(16);
        Map<Long,Integer> inspIndex = new HashMap<>(16);
        List<Integer> reflexIndex = new ArrayList<>(16);
        for(int i=0;i<size;i++){
            DynamicObject inspObj = inspObjs.get(i);
            if(null==inspObj){
                continue;
            }
            long inspObjId = inspObj.getLong("id");
            if(0==inspObjId) {
                reflexIndex.add(distinctInspObjs.size());
                distinctInspObjs.add(inspObj);
            } else {
                Integer nowSeq = inspObjSeq.get(inspObjId);
                if(null==nowSeq){
                    int disSize = distinctInspObjs.size();
                    reflexIndex.add(disSize);
                    inspIndex.put(inspObjId, disSize);
                    inspObjSeq.put(inspObjId, 0);
                    distinctInspObjs.add(inspObj);
                }
                else{
                    nowSeq++;
                    inspObjSeq.put(inspObjId, nowSeq);
                    reflexIndex.add(inspIndex.get(inspObjId));
                }
            }
        }
        // A fresh option from getObjectOption, so the variable added next stays on this one save.
        OperateOption option = getObjectOption();
        option.setVariableValue("Option_CaleQty",  "true");
        OperationResult operationResult = SaveServiceHelper.saveOperate(mInspObjEntityNumber, distinctInspObjs.toArray(
                new DynamicObject[distinctInspObjs.size()]), option);
        // The new ids are written back only when the save succeeds; if it fails, the source lines
        // keep no object or entry ids.
        if(operationResult.isSuccess()) {
            setAssObject(globalargs.getAssModels(), distinctInspObjs, reflexIndex);
        }
    }

    /**
     * Audit and unaudit share dealAuditAssBillInfo, which picks the status from the args'
     * operator.
     */
    @Override
    public void afterAuditAssBillInfo(AuditAssBillInfoEventArgs args){
        super.afterAuditAssBillInfo(args);
        dealAuditAssBillInfo(args);
    }

    @Override
    public void afterUnAuditAssBillInfo(AuditAssBillInfoEventArgs args){
        super.afterUnAuditAssBillInfo(args);
        dealAuditAssBillInfo(args);
    }

    /**
     * Hands the bill keys and the args' association list to the inherited structAssParams while
     * the bills still exist; afterDeleteInspObject reads that same association list.
     */
    @Override
    public void beforeDeleteInspObject(DeleteInspObjectEventArgs args){
        super.beforeDeleteInspObject(args);
        structAssParams(args.getPkVals(), args.getInspObjAsss());
    }

    /**
     * With no bill keys nothing is done. Otherwise it deletes the objects sourced from these
     * bills, then strips the listed entries from any remaining objects.
     */
    @Override
    public void afterDeleteInspObject(DeleteInspObjectEventArgs args){
        super.afterDeleteInspObject(args);
        List<Object> billIds = args.getPkVals();
        if(billIds.isEmpty()){
            return;
        }

        deleteInspObj(args, billIds);
        deleteInspAss(args);
    }

    @Override
    public void beforeAuditAssBillInfo(AuditAssBillInfoEventArgs args){
        super.beforeAuditAssBillInfo(args);
        structAssParams(args.getPkVals(), args.getInspObjAsss());
    }

    @Override
    public void beforeUnAuditAssBillInfo(AuditAssBillInfoEventArgs args){
        super.beforeUnAuditAssBillInfo(args);
        structAssParams(args.getPkVals(), args.getInspObjAsss());
    }

    /**
     * Loads the objects referenced by models with a positive object id and indexes their entries
     * by entry id. It then stamps each model's entry with the status and the current time,
     * recalculates quantities for audit and unaudit, and writes the objects back. Each model's
     * assId is expected to name an entry of a loaded object.
     */
    private void dealAuditAssBillInfo(AuditAssBillInfoEventArgs args){
        List<InspObjAssModel> assModels = args.getInspObjAsss();
        args.setCkObjectMap(getInspObject(assModels));
        Map<Long, DynamicObject> ckObjectEntryMap = getCkObjectEntryMap(args.getCkObjectMap());
        // getBillStatus returns "" for any operator other than "audit" or "unaudit".
        String billStatus = getBillStatus(args.getOperator());
        for(InspObjAssModel assModel: assModels){
            Long assID = assModel.getAssId();
            DynamicObject objectEntryObj = ckObjectEntryMap.get(assID);
            assModel.setObjectEntryObj(objectEntryObj);
            assModel.setBillStatus(billStatus);
            objectEntryObj.set("ass_status", billStatus);
            objectEntryObj.set("ass_updtime", KDDateUtils.now());
        }

        List<DynamicObject> ckObjects= args.getCkObjectMap().entrySet().stream().map(Map.Entry::getValue).collect(Collectors.toList());
        DynamicObject[] ckObjectArray = ckObjects.toArray(new DynamicObject[ckObjects.size()]);
        // The operator is compared here ignoring case, while getBillStatus switches on the exact
        // text.
        if("audit".equalsIgnoreCase(args.getOperator()) || "unaudit".equalsIgnoreCase(args.getOperator()))
        {
            CaleInsObjectQtyEventArgs caleQtyargs = new CaleInsObjectQtyEventArgs();
            new InspObjectQtyHelper().caleInsObjectQtyBatch(ckObjectArray, caleQtyargs);
        }

        // Writes back the changed objects, including the entry status, the time and any
        // recalculated quantities.
        SaveServiceHelper.update(ckObjectArray);
    }

    /**
     * After the batch save, fills in ids only for models whose source line is new, not loaded from
     * the database. For each such model it finds the entry whose ass_billentryid equals the source
     * line's id and writes the object id and entry id onto that line. Lines loaded from the
     * database keep their existing links.
     */
    private void setAssObject(List<InspObjAssModel> assModels, List<DynamicObject> inspObjs, List<Integer> reflexIndex){
        int size = assModels.size();
        for(int i=0; i < size; i++){
            InspObjAssModel assModel = assModels.get(i);
            int inspIndex = reflexIndex.get(i);
            DynamicObject inspObj = inspObjs.get(inspIndex);
            DynamicObject entryObj = assModel.getSrcBillDyncObj();
            if(null == entryObj){
                continue;
            }
            // Models without a source line are skipped above, and lines read from the database are
            // left alone here.
            boolean fromDatabase = entryObj.getDataEntityState().getFromDatabase();
            if(!fromDatabase){
                long inspObjId = inspObj.getLong("id");
                assModel.setObjectId(inspObjId);
                long entryId = entryObj.getLong("id");
                Optional<DynamicObject> optional = inspObj.getDynamicObjectCollection("entryentity").stream().
                        filter(x -> x.getLong("ass_billentryid") == entryId).findAny();
                if(optional.isPresent()) {
                    DynamicObject inspEntry = optional.get();
                    long inspObjAssid = inspEntry.getLong("id");
                    assModel.setAssId(inspObjAssid);
                    DynamicObject srcBillDyncObj = assModel.getSrcBillDyncObj();
                    srcBillDyncObj.set("chkobjentryid", inspObjAssid);
                    srcBillDyncObj.set("chkobjid", inspObjId);
                    // inspfirstentrykey is written only when the source line's entity type
                    // declares that property.
                    if(srcBillDyncObj.getDataEntityType().getProperties().containsKey("inspfirstentrykey")){
                        srcBillDyncObj.set("inspfirstentrykey", assModel.getInspfirstentryid());
                    }
                }
            }
        }
    }

    /**
     * For each model still at id 0, copies its object's primary key into the model and onto the
     * source line's chkobjid field.
     */
    private void setInspID(List<InspObjModel> models){
        for(int i=0; i < models.size();i++){
            InspObjModel model = models.get(i);
            if(model.getId() == 0){
                Long pkval = (Long)model.getInspObject().getPkValue();
                model.setId(pkval);
                DynamicObject srcBillDyncObj = model.getSrcBillDyncObj();
                srcBillDyncObj.set("chkobjid", pkval);
            }
        }
    }

    /**
     * Takes the source entity and bill id from the save args. When either srcBillNo or srcBillId
     * is blank, all four src fields are copied from the s-fields, so the saving bill stands as its
     * own source.
     */
    private void iniSaveInspObjectSingle(SaveInspObjectEventArgs args, InspObjModel model){
        //检验对象-来源单据 属性设置
        if(args.getBillEntityType() != null){
            String entityNumber = args.getBillEntityType().getName();    //来源单据实体标识
            model.setSentityNumber(entityNumber);
        }

        DynamicObject tempObj = args.getSaveBillObj();
        if(tempObj != null){
            String billID = String.valueOf(tempObj.getPkValue());    //来源单据表头ID
            model.setSbillId(billID);
        }
        // Example: if srcBillNo is set but srcBillId is blank, all four fields are overwritten,
        // including the non-blank srcBillNo.
        if(StringUtils.isBlank(model.getSrcBillNo()) || StringUtils.isBlank(model.getSrcBillId())){
            model.setSrcBillNo(model.getSbillNo());
            model.setSrcEntityNumber(model.getSentityNumber());
            model.setSrcEntryId(model.getSbillEntryID());
            model.setSrcBillId(model.getSbillId());
        }
    }

    /**
     * Reuses a loaded object when the model id is positive and present in the map. It refreshes
     * that object's source material, unit and quantities only when the first entry belongs to the
     * bill being saved; otherwise it returns the object unchanged. When the model id is not
     * positive or not in the map, it builds a new object with creator, time and source fields.
     */
    private DynamicObject saveInspObjectSingle(SaveInspObjectEventArgs args, InspObjModel model){
        DynamicObject inspDyncObj = null;
        Long inspObjId = model.getId();
        if(inspObjId > 0 && args.getCkObjectMap().containsKey(inspObjId)) {
            inspDyncObj = args.getCkObjectMap().get(inspObjId);
            DynamicObjectCollection entryEntity = inspDyncObj.getDynamicObjectCollection("entryentity");
            if(entryEntity.isEmpty()){
                return inspDyncObj;
            }
            // Only the first entry is checked. Example: an object first linked from bill 100 and
            // now saved from bill 200 is returned untouched.
            Object assBillId = entryEntity.get(0).get("ass_billid");
            if(!assBillId.equals(String.valueOf(args.getSaveBillID()))){
                return inspDyncObj;
            }
            inspDyncObj.set("srcmaterialid", model.getSrcMaterialIdObj());
            inspDyncObj.set("srcunitid", model.getSrcUnitIdObj());
            inspDyncObj.set("srcbaseunitid", model.getSrcBaseUnitIdObj());
            inspDyncObj.set("srcqty", model.getSrcQty());
            inspDyncObj.set("srcbaseqty", model.getSrcBaseQty());
            inspDyncObj.set("srcentryseq", model.getSrcEntrySeq());
        }else {
            inspDyncObj = BusinessDataServiceHelper.newDynamicObject(mInspObjEntityNumber);
            inspDyncObj.set("creator", args.getCurUserID());
            inspDyncObj.set("createtime", args.getCurDate());
            inspDyncObj.set("sbillno", model.getSbillNo());
            inspDyncObj.set("biztype", model.getBizTypeId());
            inspDyncObj.set("sbillentryid", model.getSbillEntryID());
            inspDyncObj.set("sbillid", model.getSbillId());
            inspDyncObj.set("sentitynumber", model.getSentityNumber());
            inspDyncObj.set("status", "C");
            inspDyncObj.set("enable", "1");
            inspDyncObj.set("srcbillno", model.getSrcBillNo());
            inspDyncObj.set("scsystem", model.getScSystem());
            inspDyncObj.set("srcentitynumber", model.getSrcEntityNumber());
            inspDyncObj.set("srcbillid", model.getSrcBillId());
            inspDyncObj.set("srcentryid", model.getSrcEntryId());
            inspDyncObj.set("srcmaterialid", model.getSrcMaterialIdObj());
            inspDyncObj.set("srcunitid", model.getSrcUnitIdObj());
            inspDyncObj.set("srcbaseunitid", model.getSrcBaseUnitIdObj());
            inspDyncObj.set("srcqty", model.getSrcQty());
            inspDyncObj.set("srcbaseqty", model.getSrcBaseQty());
            inspDyncObj.set("srcentryseq", model.getSrcEntrySeq());
        }

        return  inspDyncObj;
    }

    //初始化保存"质检拆分对象"条目信息
    private void iniSaveInspObjectAssSingle(SaveInspObjectEventArgs args, InspObjAssModel assModel){
        //拆分对象-条目实体标识
        if(args.getBillEntityType() != null){
            // If the entity type is null, the model keeps whatever entity number it already had.
            String entityNumber = args.getBillEntityType().getName();
            assModel.setEntityNumber(entityNumber);
        }
    }

    /**
     * Copies the model's bill keys, unit, status and quantities onto the entry row. The qualified
     * pair is written only when both values are non-zero; otherwise both are set to 0. Example:
     * qualified 5 with base 0 gives 0 and 0. The same rule applies to the unqualified pair.
     */
    private DynamicObject saveInspObjectAssSingle(SaveAssBillInfoEventArgs args, InspObjAssModel assModel, DynamicObject assObject){
        // Requires a non-null bill entity type, because the app id is prefixed to the handling
        // method below.
        String appId = args.getBillEntityType().getAppId();
        assObject.set("ass_billid", assModel.getBillId());
        assObject.set("ass_billentryid", assModel.getBillEntryId());
        assObject.set("ass_entrynumber", assModel.getEntryNumber());
        assObject.set("ass_entitynumber", assModel.getEntityNumber());
        assObject.set("ass_billno", assModel.getBillNo());
        assObject.set("ass_billentryseq", assModel.getBillEntrySeq());
        assObject.set("ass_unitid", assModel.getUnitIdObj());
        assObject.set("ass_status", assModel.getBillStatus());
        if(assModel.getQualifQty().compareTo(BigDecimal.ZERO) != 0 && assModel.getQualifBaseQty().compareTo(BigDecimal.ZERO) != 0){
            assObject.set("ass_qualifqty", assModel.getQualifQty());
            assObject.set("ass_qualifbaseqty", assModel.getQualifBaseQty());
        }else{
            assObject.set("ass_qualifqty", BigDecimal.ZERO);
            assObject.set("ass_qualifbaseqty", BigDecimal.ZERO);
        }

        if(StringUtils.isNotBlank(assModel.getHandMethed())){
            assObject.set("ass_handmethed", appId+assModel.getHandMethed());
        }else{
            assObject.set("ass_handmethed", "");
        }
        // A null or zero new handling mode leaves the row's earlier value in place rather than
        // clearing it.
        if(null!=assModel.getNewHandMode() && 0!= assModel.getNewHandMode()){
            assObject.set("ass_newhandmode", assModel.getNewHandMode());
        }
        if(assModel.getUnQualifQty().compareTo(BigDecimal.ZERO) != 0 && assModel.getUnQualifBaseQty().compareTo(BigDecimal.ZERO) != 0){
            assObject.set("ass_unqualifqty", assModel.getUnQualifQty());
            assObject.set("ass_unqualifbaseqty", assModel.getUnQualifBaseQty());
        }else{
            assObject.set("ass_unqualifqty", BigDecimal.ZERO);
            assObject.set("ass_unqualifbaseqty", BigDecimal.ZERO);
        }
        assObject.set("ass_updtime", KDDateUtils.now());
        assObject.set("ass_secondck", assModel.getSecondck());

        // String.valueOf turns a null id into the text "null".
        assObject.set("ass_inspfirstentrykey", String.valueOf(assModel.getInspfirstentryid()));
        return assObject;
    }

    /**
     * @description 设置检验对象
     *
     * @param pkVals 已存在的检验对象主键集合
     */
    private void setInspObject(SaveInspObjectEventArgs args, Set<Long> pkVals) {
        //获取已存在的检验对象集合
        DynamicObject[] inspObjects = DynamicObjUtil.getLoadData(mInspObjEntityNumber,pkVals);
        // saveInspObjectSingle looks objects up in this map by the model's Long id.
        Map<Long, DynamicObject> inspObjectMap = DynamicObjUtil.getObjectMap(inspObjects);

        args.setCkObjectMap(inspObjectMap);
    }

    /**
     * Builds a new option on each call with warnings and interaction ignored and strict validation
     * on.
     */
    private OperateOption getObjectOption(){
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignorewarn", String.valueOf(true));
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        option.setVariableValue("strictvalidation", String.valueOf(true));
        return option;
    }

    /**
     * @description 获取单据的检验对象
     */
    private Map<Long, DynamicObject> getInspObject(List<InspObjAssModel> assModels){
        // Only positive object ids are loaded; models with id 0 have no stored object.
        Set<Long> pkVals = assModels.stream().filter(p -> p.getObjectId() > 0).map(InspObjAssModel::getObjectId).collect(Collectors.toSet());

        // This is a partial load, so any field that the quantity helper or the later update reads
        // must appear in this list.
        String selectFields = "srcunitid,entryentity.ass_unitid,entryentity.ass_qualifqty,entryentity.ass_unqualifqty,entryentity.ass_qualifbaseqty," +
                "entryentity.ass_unqualifbaseqty,entryentity.ass_status,entryentity.ass_updtime,ass_qualifsrcqty," +
                "ass_unqualifsrcqty,sumunqualifbaseqty,sumqualifbaseqty,sumsrcqualifqty,sumsrcunqualifqty,ass_handmethed,ass_newhandmode";
        DynamicObject[] inspObjects = BusinessDataServiceHelper.load(this.mInspObjEntityNumber, selectFields, new QFilter("id", "in",pkVals).toArray());
        Map<Long, DynamicObject> inspObjectMap = DynamicObjUtil.getObjectMap(inspObjects);

        return inspObjectMap;
    }

    /**
     * @description 获取检验对象表体信息集合
     *
     * @param ckObjectMap 检验对象MAP
     */
    private Map<Long,DynamicObject> getCkObjectEntryMap (Map<Long, DynamicObject> ckObjectMap){
        // Entries are keyed by their own id across all objects; if two entries shared an id, the
        // later one would replace the earlier.
        Map<Long,DynamicObject> ckObjectEntryMap = new HashMap<>(16);

        for(Map.Entry<Long, DynamicObject> entry : ckObjectMap.entrySet()) {
            DynamicObject ckObject = entry.getValue();
            DynamicObjectCollection colls = ckObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject coll : colls) {
                ckObjectEntryMap.put(coll.getLong("id"), coll);
            }
        }

        return ckObjectEntryMap;
    }

    /**
     * @description 获取操作状态
     *
     * @param opr 操作名称
     */
    private String getBillStatus(String opr){
        // Any operator other than "audit" or "unaudit" gives "", and a null operator makes the
        // switch throw NullPointerException.
        String billStatus = "";
        switch(opr) {
            case "audit":
                billStatus = "C";
                break;
            case "unaudit":
                billStatus = "A";
                break;
            default:
                break;
        }

        return billStatus;
    }

    /**
     * The bill keys are turned into strings because sbillid holds the bill id as text, set through
     * String.valueOf when the object is built.
     */
    private void deleteInspObj(DeleteInspObjectEventArgs args, List<Object> billIds){
        String entityNumber = args.getBillEntityType().getName();
        QFilter qfilter = new QFilter("sentitynumber", "=", entityNumber);
        List<String> pkValStrs = ListQMCUtil.convertListStr(billIds);
        qfilter.and("sbillid", "in", pkValStrs);
        DeleteServiceHelper.delete(mInspObjEntityNumber, qfilter.toArray());
    }

    /**
     * Keeps only positive entry ids, finds the objects that still own those entries, removes the
     * entries and saves the objects. Objects already deleted by deleteInspObj are no longer found,
     * so they are not touched here.
     */
    private void deleteInspAss(DeleteInspObjectEventArgs args){
        Set<Long> ckObjEntryIDs = args.getInspObjAsss().stream().filter(p->p.getAssId() > 0).map(InspObjAssModel::getAssId).collect(Collectors.toSet());
        List<Object> inspIdList = getDistinctInspIds(ckObjEntryIDs);
        if(inspIdList.isEmpty()){
            return;
        }
        Map<Object, DynamicObject> inspMap = getInspMap(inspIdList);
        List<DynamicObject> saveDatas = batchRemoveDeleteAss(ckObjEntryIDs,inspIdList,inspMap);
        SaveServiceHelper.save(saveDatas.toArray(new DynamicObject[saveDatas.size()]));
    }


    /**
     * The query can return one row per matching entry, so the ids are made distinct before
     * loading.
     */
    private List<Object> getDistinctInspIds(Set<Long> ckObjEntryIDs){

        String ckObjEntryIdField = String.format(this.mFormatEntryField,"id");
        QFilter qfilter = new QFilter(ckObjEntryIdField, "in",ckObjEntryIDs);

        DynamicObjectCollection inspIdCollection = QueryServiceHelper.query(mInspObjEntityNumber, "id", qfilter.toArray());
        if(inspIdCollection.isEmpty()){
            return Collections.emptyList();
        }
        else{
            return inspIdCollection.stream().map(x -> x.get("id")).distinct().collect(Collectors.toList());
        }
    }

    private Map<Object, DynamicObject> getInspMap(List<Object> inspIdList){
        DynamicObject[] inspObjs = BusinessDataServiceHelper.load(inspIdList.toArray(), EntityMetadataCache.getDataEntityType(this.mInspObjEntityNumber));
        // Collectors.toMap throws on duplicate keys; the distinct id list above prevents that.
        return Arrays.stream(inspObjs).collect(Collectors.toMap(DataEntityBase::getPkValue, x -> x));
    }

    /**
     * Objects left with no entries are still saved rather than deleted, unlike dealDeleteAssId.
     */
    private List<DynamicObject> batchRemoveDeleteAss(Set<Long> ckObjEntryIDs,List<Object> inspIds,Map<Object, DynamicObject> inspMap){
        List<DynamicObject> saveDatas=new LinkedList<>();
        for(Object inspId: inspIds){
            DynamicObject inspObj = inspMap.get(inspId);
            if(null!=inspObj){
                DynamicObjectCollection assEntrys = inspObj.getDynamicObjectCollection("entryentity");
                assEntrys.removeIf(x -> ckObjEntryIDs.contains(x.getLong("id")));
                saveDatas.add(inspObj);
            }
        }
        return saveDatas;
    }

    /**
     * Removes the listed entries from the objects that own them, then deletes any object left with
     * no entries and saves the rest. Example: for an object with entries 11 and 12, the set {12}
     * leaves it saved with 11, while {11, 12} deletes it. An empty set returns without any query.
     */
    private void dealDeleteAssId(SaveAssBillInfoEventArgs args){
        Set<Object> deleteAssIdSet = args.getDeleteAssID();
        if(deleteAssIdSet.isEmpty()){
            return;
        }
        QFilter qfilter = new QFilter("entryentity.id", "in", deleteAssIdSet);
        DynamicObjectCollection inspCollection = QueryServiceHelper.query(mInspObjEntityNumber, "id", qfilter.toArray());
        Set<Object> inspIdSet = inspCollection.stream().map(x -> x.get("id")).collect(Collectors.toSet());
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(this.mInspObjEntityNumber);
        DynamicObject[] inspObjs = BusinessDataServiceHelper.load(inspIdSet.toArray(), dataEntityType);

        List<DynamicObject> deleteAss = new LinkedList<>();
        List<Object> deletePks = new LinkedList<>();
        for(DynamicObject inspObj: inspObjs){
            DynamicObjectCollection assEntrys = inspObj.getDynamicObjectCollection("entryentity");
            // Set.contains uses equals, so the ids in the set must have the same boxed type as the
            // entry ids for a match.
            assEntrys.removeIf(x -> deleteAssIdSet.contains(x.get("id")));
            if(assEntrys.isEmpty()){
                deletePks.add(inspObj.getPkValue());
            }
            else{
                deleteAss.add(inspObj);
            }
        }
        int deleteAssSize = deleteAss.size();
        if(deleteAssSize>0){
            SaveServiceHelper.save(deleteAss.toArray(new DynamicObject[deleteAssSize]));
        }
        int deletePksSize = deletePks.size();
        if(deletePksSize>0){
            DeleteServiceHelper.delete(dataEntityType, deletePks.toArray());
        }
    }
}
