/*
 * Mirrors process routes from pdm_route into qcbd_qmcroute, driven by an operation name. dealRoute
 * loads the source routes and finds which ones already have a mirror through manurouteid. It
 * builds a fresh copy of each route and splits the copies into a new list and an existing list.
 * Audit saves new copies and updates existing ones, unaudit deletes existing copies that nothing
 * references, enable and disable update existing copies, and any other name writes nothing. Save,
 * update and delete failures are rethrown as KDException with error code synRouteFailed.
 */
package kd.qmc.qcbd.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.qmc.qcbd.common.util.CopyUtil;

public class RouteSyncHelper {

    private static final String ENTITY_PDM_ROUTE = "pdm_route";

    /**
     * Target entity. Its manurouteid field holds the source route id, which is what links a copy
     * to its source.
     */
    private static final String ENTITY_QCBD_ROUTE = "qcbd_qmcroute";

    /**
     * 同步工艺路线
     *
     * @param businesskeys
     */
    public void dealRoute(List<String> businesskeys, String operation) {
        // A null or empty key list returns before any load or query.
        if (businesskeys == null || businesskeys.isEmpty()) {
            return;
        }
        // Each key must parse as a long. A non-numeric key throws NumberFormatException before
        // anything is loaded.
        DynamicObject[] processroutes = BusinessDataServiceHelper.load(
                businesskeys.stream().map(Long::parseLong).toArray(),
                EntityMetadataCache.getDataEntityType(ENTITY_PDM_ROUTE));
        DynamicObjectCollection query = QueryServiceHelper.query(ENTITY_QCBD_ROUTE,
                ENTITY_QCBD_ROUTE, "manurouteid", new QFilter[] {new QFilter("manurouteid", "in", businesskeys)},null);
        // These manurouteid values decide whether a copy is updated or inserted.
        List<Long> updateIdList = query.stream().map(item -> item.getLong("manurouteid")).collect(Collectors.toList());
        ArrayList<DynamicObject> qmcRouteSl = new ArrayList<>();
        ArrayList<DynamicObject> qmcRouteUl = new ArrayList<>();
        if (processroutes != null && processroutes.length != 0) {
            for (DynamicObject dynamicObject : processroutes) {
                //反审时无需检验是否含首检工序
                if (!StringUtils.equals("unaudit", operation) && !checktype(dynamicObject)) {
                    continue;
                }
                DynamicObject dataEntity = BusinessDataServiceHelper.newDynamicObject("qcbd_qmcroute");
                CopyUtil.copyPropertiesWithId(dataEntity, dynamicObject);
                dealSpecialField(dataEntity, dynamicObject);
                // Example: for keys "10" and "11" where only 10 already has a mirror, route 10
                // goes to qmcRouteUl and route 11 goes to qmcRouteSl.
                if(updateIdList.contains(Long.parseLong(dynamicObject.getPkValue().toString()))){
                    qmcRouteUl .add(dataEntity);
                } else {
                    qmcRouteSl.add(dataEntity);
                }
            }
        }

        // A null operation throws NullPointerException here, after the copies are built. Any other
        // unlisted name writes nothing.
        switch (operation) {
            case "audit":
                save(qmcRouteSl);
                update(qmcRouteUl);
                break;
            case "unaudit":
                // Unaudit acts only on routes that already have a mirror. Copies built for
                // unmirrored routes are discarded.
                unAudit(qmcRouteUl);
                break;
            case "enable":
            case "disable":
                update(qmcRouteUl);
                break;
            default:
                break;
        }
    }

    private void save(List<DynamicObject> qmcRouteSl) {
        if (qmcRouteSl == null || qmcRouteSl.isEmpty())
            return;
        OperateOption saveOption = OperateOption.create();
        // The save runs through the save operation with the strictvalidation variable set to
        // "false".
        saveOption.setVariableValue("strictvalidation", String.valueOf(false));
        OperationResult saveResult =
                SaveServiceHelper.saveOperate("qcbd_qmcroute", qmcRouteSl.toArray(new DynamicObject[0]), saveOption);
        // All validation messages are concatenated without separators into the ErrorCode. The
        // exception's own text is the generic localized failure message.
        if (!saveResult.isSuccess()) {
            ValidateResultCollection validateResult = saveResult.getValidateResult();
            StringBuilder stringBuild = new StringBuilder();
            List<ValidateResult> validateErrors = validateResult.getValidateErrors();
            for (ValidateResult v : validateErrors) {
                List<OperateErrorInfo> allErrorInfo = v.getAllErrorInfo();
                for (OperateErrorInfo operateErrorInfo : allErrorInfo) {
                    String message = operateErrorInfo.getMessage();
                    stringBuild.append(message);
                }
            }
            throw new KDException(new Exception(ResManager.loadKDString("同步工艺路线失败。", "RouteEventService_0",
                    "qmc-qcbd-formplugin")), new ErrorCode("synRouteFailed", stringBuild.toString()));
        }
    }

    private void update(List<DynamicObject> qmcRouteUl) {
        if (qmcRouteUl == null || qmcRouteUl.isEmpty())
            return;
        try {
            // Existing rows are written directly through update rather than the save operation,
            // and any exception is wrapped.
            SaveServiceHelper.update(qmcRouteUl.toArray(new DynamicObject[0]));
        } catch (Exception e) {
            throw new KDException(e,
                    new ErrorCode("synRouteFailed", ResManager.loadKDString("同步工艺路线失败。", "RouteEventService_0",
                            "qmc-qcbd-formplugin")));
        }
    }

    private void delete(List<DynamicObject> qmcRouteSl) {
        if (qmcRouteSl == null || qmcRouteSl.isEmpty())
            return;
        try {
            // A blank object is created only to obtain the entity type. Deletion uses the pk
            // values of the given objects.
            DynamicObject dataEntity = BusinessDataServiceHelper.newDynamicObject("qcbd_qmcroute");
            DeleteServiceHelper.delete(dataEntity.getDynamicObjectType(),
                    qmcRouteSl.stream().map(DataEntityBase::getPkValue).toArray());
        } catch (Exception e) {
            throw new KDException(e,
                    new ErrorCode("synRouteFailed", ResManager.loadKDString("同步删除工艺路线失败。", "RouteEventService_1",
                            "qmc-qcbd-formplugin")));
        }
    }

    /**
     * 处理特殊字段，修改快照和[bom版本,bom类型]
     * 
     * @param data
     * @param sourceData
     */
    private void dealSpecialField(DynamicObject data, DynamicObject sourceData) {
        data.set("origin", "A");
        // Reads auditor from the copy, so it takes whatever value the copy step put there.
        data.set("qauditor", data.get("auditor"));
        data.set("manurouteid", sourceData.get("id"));
        // 设置更新时间为现在
        data.set("syntime", TimeServiceHelper.now());
        // 处理快照字段
        DynamicObject bomversion = sourceData.getDynamicObject("bomversion");
        if (bomversion != null) {
            data.set("bomversionstr", bomversion.getString("number"));
            DynamicObject version = bomversion.getDynamicObject("version");
            if (version != null) {
                data.set("bomtypestr", version.getString("number"));
            }
        }
        // 清除BOM版本字段
        data.set("bomversion", null);
        // 处理工序分录
        DynamicObjectCollection srcProcessentrys = sourceData.getDynamicObjectCollection("processentry");
        DynamicObjectCollection tarProcessentrys = data.getDynamicObjectCollection("processentry");

        // Process ids are linked by position, and only when both collections exist and have the
        // same size. Otherwise no route_procentryid is set here.
        if (srcProcessentrys == null || tarProcessentrys == null
            || srcProcessentrys.size() != tarProcessentrys.size()) {
            return;
        }
        // 同步工序id
        for (int i = 0; i < tarProcessentrys.size(); i++) {
            DynamicObject tarProcessentry = tarProcessentrys.get(i);
            DynamicObject srcProcessentry = srcProcessentrys.get(i);
            if (tarProcessentry == null || srcProcessentry == null) {
                continue;
            }
            tarProcessentry.set("route_procentryid", srcProcessentry.get("id"));
        }
    }

    private void unAudit(List<DynamicObject> qmcRouteUl) {
        List<DynamicObject> qmcRouteDl = new ArrayList<>(qmcRouteUl.size());
        for (DynamicObject dynamicObject : qmcRouteUl) {
            // Copies still referenced elsewhere are kept, and only unreferenced ones are deleted.
            boolean referenced = BaseDataRefrenceHelper.isRefrenced(ENTITY_QCBD_ROUTE,dynamicObject.getPkValue());
            if(!referenced){
                qmcRouteDl.add(dynamicObject);
            }
        }
        delete(qmcRouteDl);
    }

    /**
     * 工艺路线中存在检验类型为1013或勾选首检的工序时返回true
     * 
     * @param route
     * @return
     */
    private  boolean checktype(DynamicObject route) {
        boolean f = false;
        DynamicObjectCollection processentry = route.getDynamicObjectCollection("processentry");
        if(!CollectionUtils.isEmpty(processentry)) {
            for (DynamicObject d : processentry) {
                // f is overwritten on each row, and the loop stops at the first match. The result
                // is true if any row has checktype "1013" or firstcheck set. A null or empty
                // collection returns false.
                f = "1013".equals(d.getString("checktype"))||d.getBoolean("firstcheck");
                if(f) break;
            }
        }
        return f;
    }

}
