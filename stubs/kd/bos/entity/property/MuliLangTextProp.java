// Stand-in for the application platform (kd.bos): multi-language text property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class MuliLangTextProp extends DynamicSimpleProperty {
    public MuliLangTextProp(String name, String alias, String tableGroup, String displayName) {
        super(name, "mltext", alias, tableGroup, displayName);
    }
}
