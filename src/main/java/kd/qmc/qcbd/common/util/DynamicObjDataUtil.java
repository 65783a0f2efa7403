/*
 * Reads a value from a form data model or a data package and normalises it by type through three
 * helpers: toBigDecimal for numbers, str for text and obj for references. The row-based overloads
 * go through value, which returns null for a negative row before the model is asked, so the
 * defaults apply there as well.
 */
package kd.qmc.qcbd.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 取值工具：从数据模型或数据包取值，空值给出缺省值（数值 0、文本 ""、对象 null）
 */
public class DynamicObjDataUtil {

    public static BigDecimal getDataModelBigDecimalData(IDataModel model, String key, int row) {
        return BigDecimalUtil.toBigDecimal(value(model, key, row));
    }

    public static BigDecimal getDataModelBigDecimalData(IDataModel model, String key) {
        return BigDecimalUtil.toBigDecimal(model.getValue(key));
    }

    public static String getDataModelStringData(IDataModel model, String key, int row) {
        return str(value(model, key, row));
    }

    public static String getDataModelStringData(IDataModel model, String key) {
        return str(model.getValue(key));
    }

    public static DynamicObject getDataModelDynamicObjectData(IDataModel model, String key, int row) {
        return obj(value(model, key, row));
    }

    public static DynamicObject getDataModelDynamicObjectData(IDataModel model, String key) {
        return obj(model.getValue(key));
    }

    public static DynamicObject getDynamicObjectDynamicObjectData(DynamicObject o, String key) {
        return obj(getDynamicObjectData(o, key));
    }

    public static BigDecimal getDynamicObjectBigDecimalData(DynamicObject o, String key) {
        return BigDecimalUtil.toBigDecimal(getDynamicObjectData(o, key));
    }

    public static String getDynamicObjectStringData(DynamicObject o, String key) {
        return str(getDynamicObjectData(o, key));
    }

    /**
     * 取属性值；数据包为空或类型无此属性时返回 null
     */
    public static Object getDynamicObjectData(DynamicObject o, String key) {
        // The type's properties are checked first, so a key the type does not define gives null,
        // which the callers turn into "" or 0.
        if (o == null || !o.getDataEntityType().getProperties().containsKey(key)) {
            return null;
        }
        return o.get(key);
    }

    private static Object value(IDataModel model, String key, int row) {
        // Only negative rows are caught; a row past the end is passed to the model unchanged.
        return row < 0 ? null : model.getValue(key, row);
    }

    private static String str(Object v) {
        // Any non-null value becomes its toString text, so the number 5 gives "5".
        return v == null ? "" : v.toString();
    }

    private static DynamicObject obj(Object v) {
        // A value of another type, such as a bare primary key, gives null instead of a
        // ClassCastException.
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }
}
