/*
 * Copies one data package into another, possibly of a different type, by walking the source's
 * properties and matching them by name in the target. Entry collections recurse row by row, so
 * nested entries are copied too; other values, including reference objects, are assigned directly.
 */
package kd.qmc.qcbd.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

/**
 * 数据包复制工具
 */
public class CopyUtil {

    /**
     * 按同名属性把 source 复制到 target，含主键；分录逐行复制（含行主键），引用按对象复制，target 没有的属性跳过
     */
    public static void copyPropertiesWithId(DynamicObject target, DynamicObject source) {
        DataEntityPropertyCollection targetProps = target.getDynamicObjectType().getProperties();
        for (IDataEntityProperty prop : source.getDynamicObjectType().getProperties()) {
            String name = prop.getName();
            if (!targetProps.containsKey(name)) {
                continue;
            }
            boolean srcEntry = prop instanceof DynamicCollectionProperty;
            // A name that is an entry on one side and a plain field on the other is skipped rather
            // than assigned across the two kinds.
            if (srcEntry != (targetProps.get(name) instanceof DynamicCollectionProperty)) {
                continue;
            }
            if (srcEntry) {
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(name);
                // Existing target rows are cleared first, so the target ends with exactly the
                // source rows rather than having them appended.
                targetRows.clear();
                for (DynamicObject row : source.getDynamicObjectCollection(name)) {
                    copyPropertiesWithId(targetRows.addNew(), row);
                }
            } else {
                target.set(name, source.get(name));
            }
        }
        // This is set after the loop, so the target ends with the source primary key whatever the
        // property walk assigned.
        target.set("id", source.getPkValue());
    }
}
