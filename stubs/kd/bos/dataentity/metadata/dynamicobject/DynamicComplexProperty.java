// Stand-in for the application platform (kd.bos): reference property (stores the pk of another entity).
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicComplexProperty extends DynamicProperty {
    private final String refEntity;

    public DynamicComplexProperty(String name, String alias, String tableGroup, String displayName, String refEntity) {
        super(name, "ref", alias, tableGroup, displayName);
        this.refEntity = refEntity;
    }

    /** 引用的实体编码 */
    public String getRefEntity() {
        return refEntity;
    }
}
