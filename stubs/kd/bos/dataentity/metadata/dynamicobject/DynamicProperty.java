// Stand-in for the application platform (kd.bos): property of a dynamic object type.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String fieldType;
    private final String alias;
    private final String tableGroup;
    private final String displayName;
    DynamicObjectType parent;

    /**
     * @param fieldType text, mltext, long, int, decimal, bool, date, ref, entry 或 object（无类型）
     */
    public DynamicProperty(String name, String fieldType, String alias, String tableGroup, String displayName) {
        this.name = name;
        this.fieldType = fieldType;
        this.alias = alias == null ? "" : alias;
        this.tableGroup = tableGroup == null ? "" : tableGroup;
        this.displayName = displayName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public String getTableGroup() {
        return tableGroup;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    /** 显示名称，未定义时为 null */
    public String getDisplayName() {
        return displayName;
    }

    public String getFieldType() {
        return fieldType;
    }

    /** 未赋值时的取值 */
    public Object getDefaultValue() {
        switch (fieldType) {
            case "text":
            case "mltext":
                return "";
            case "long":
                return 0L;
            case "int":
                return 0;
            case "decimal":
                return BigDecimal.ZERO;
            case "bool":
                return Boolean.FALSE;
            default:
                return null;
        }
    }
}
