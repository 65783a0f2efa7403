// Stand-in for the application platform (kd.bos): main entity type (a bill or base-data entity).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class MainEntityType extends EntityType {
    private final String appId;
    private final String inheritNumber;
    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();

    public MainEntityType(String name, String alias, String appId, String inheritNumber) {
        super(name, alias, null);
        this.appId = appId;
        this.inheritNumber = inheritNumber;
        allEntities.put(name, this);
    }

    public String getAppId() {
        return appId;
    }

    /** 直接继承的实体编码，无则 null */
    public String getInheritNumber() {
        return inheritNumber;
    }

    /** 主实体及全部分录、子分录类型，按标识 */
    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }
}
