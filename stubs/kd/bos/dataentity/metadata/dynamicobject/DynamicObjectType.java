// Stand-in for the application platform (kd.bos): dynamic object type (entity, entry or plain query row type).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final String alias;
    private final DynamicObjectType parent;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this(name, "", null);
    }

    public DynamicObjectType(String name, String alias, DynamicObjectType parent) {
        this.name = name;
        this.alias = alias == null ? "" : alias;
        this.parent = parent;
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
    public DynamicObjectType getParent() {
        return parent;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** 按名称取属性，无则 null */
    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    /** 加入属性并设为其所属类型 */
    public void addProperty(DynamicProperty property) {
        property.parent = this;
        properties.add(property);
    }
}
