// Stand-in for the application platform (kd.bos): simple (value) property.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty extends DynamicProperty {
    private boolean enableNull;

    public DynamicSimpleProperty(String name, String fieldType, String alias, String tableGroup, String displayName) {
        super(name, fieldType, alias, tableGroup, displayName);
    }

    /** 允许空值：为 false 时空的小数读作 0 */
    public void setEnableNull(boolean enableNull) {
        this.enableNull = enableNull;
    }

    public boolean isEnableNull() {
        return enableNull;
    }
}
