// Stand-in for the application platform (kd.bos): entry (collection) property.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicCollectionProperty extends DynamicProperty {
    private final DynamicObjectType itemType;

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name, "entry", "", "", null);
        this.itemType = itemType;
    }

    /** 分录行类型 */
    public DynamicObjectType getItemType() {
        return itemType;
    }
}
