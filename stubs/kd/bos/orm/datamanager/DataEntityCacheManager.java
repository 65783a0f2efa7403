// Stand-in for the application platform (kd.bos): data cache of an entity type (the stand-in keeps no cache).
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityCacheManager {
    public DataEntityCacheManager(IDataEntityType type) {
    }

    /** 清除该实体的缓存数据；加载总是读库，无缓存可清 */
    public void removeByDt() {
    }
}
