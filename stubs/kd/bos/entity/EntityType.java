// Stand-in for the application platform (kd.bos): entity type of a main table, entry or sub-entry.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    public EntityType(String name, String alias, DynamicObjectType parent) {
        super(name, alias, parent);
    }
}
