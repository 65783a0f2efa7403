/*
 * Inspects entity property metadata: whether a property counts as a plain stored field, and what
 * its display caption is.
 */
package kd.qmc.qcbd.common.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;

/**
 * 实体属性工具
 */
public class DynamicObjPropUtil {

    /**
     * 是否为有存储列的简单属性（非分录集合，非与 _id 列并存的引用对象）
     */
    public static boolean validProp(EntityType type, String propName) {
        DynamicProperty prop = type.getProperty(propName);
        // The property needs a non-blank alias; entry collections are rejected, and so is a
        // complex property when the type also has a property named with an _id suffix, such as
        // material with material_id.
        return prop != null && StringUtils.isNotBlank(prop.getAlias()) && !(prop instanceof DynamicCollectionProperty)
                && !(prop instanceof DynamicComplexProperty && type.getProperties().containsKey(propName + "_id"));
    }

    /**
     * 属性标题，无标题时返回 ""
     */
    public static String getPropCap(IDataEntityProperty prop) {
        // Only a DynamicProperty yields a display name here; any other property kind, or a missing
        // name, gives "".
        String cap = prop instanceof DynamicProperty ? ((DynamicProperty) prop).getDisplayName() : null;
        return cap == null ? "" : cap;
    }
}
