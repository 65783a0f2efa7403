// Stand-in for the application platform (kd.bos): local operation service (submit / audit check and set the status, and save).
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.impl.MemoryStore;

public class OperationServiceImpl {

    /** submit A → B，audit B → C，unaudit C → A，unsubmit → A；状态字段为 status（有则）否则 billstatus；状态不符则失败，记录不变 */
    public OperationResult localInvokeOperation(String opKey, String entity, Object[] pks, OperateOption option) {
        String status = "submit".equals(opKey) ? "B" : "audit".equals(opKey) ? "C"
                : "unsubmit".equals(opKey) || "unaudit".equals(opKey) ? "A" : null;
        String from = "submit".equals(opKey) ? "A" : "audit".equals(opKey) ? "B" : "unaudit".equals(opKey) ? "C" : null;
        OperationResult result = new OperationResult();
        ValidateResult errors = new ValidateResult();
        // Only the status is checked and changed here; the platform's operation also runs the
        // entity's validators and operation plug-ins, which this stub never calls.
        for (Object pk : pks) {
            DynamicObject obj = MemoryStore.load(entity, pk);
            if (obj == null) {
                errors.getAllErrorInfo().add(new OperateErrorInfo("data " + pk + " of " + entity + " not found"));
                continue;
            }
            String field = obj.getDataEntityType().getProperty("status") != null ? "status" : "billstatus";
            if (from != null && !from.equals(obj.getString(field))) {
                errors.getAllErrorInfo().add(new OperateErrorInfo(opKey + " refused: data " + pk + " of " + entity
                        + " is in status " + obj.getString(field)));
                continue;
            }
            if (status != null) {
                obj.set(field, status);
            }
            MemoryStore.save(obj);
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        result.setSuccess(errors.getAllErrorInfo().isEmpty());
        if (!result.isSuccess()) {
            result.getValidateResult().getValidateErrors().add(errors);
            result.setMessage(errors.getAllErrorInfo().get(0).getMessage());
        }
        return result;
    }
}
