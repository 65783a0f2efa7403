/*
 * Walks an entity's inheritance chain through the metadata cache to test ancestry, caching each
 * answer per entity pair.
 */
package kd.qmc.qcbd.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * 主实体元数据工具
 */
public class MainEntityTypeUtil {

    private static final Map<String, Boolean> INHERIT_CACHE = new ConcurrentHashMap<>(16);

    /**
     * 实体是否即为父实体，或直接、间接继承自父实体（结果缓存）
     */
    public static boolean isInherit(String entityNumber, String parentEntityNumber) {
        if (StringUtils.isBlank(entityNumber) || StringUtils.isBlank(parentEntityNumber)) {
            return false;
        }
        // The key joins both numbers with "|"; a cached answer is kept for the life of the class
        // and never recomputed.
        return INHERIT_CACHE.computeIfAbsent(entityNumber + "|" + parentEntityNumber, k -> {
            String number = entityNumber;
            while (StringUtils.isNotBlank(number)) {
                // Because of this first comparison, an entity counts as inheriting from itself;
                // the walk ends when the inherit number is blank or the type is not found.
                if (number.equals(parentEntityNumber)) {
                    return true;
                }
                MainEntityType type = EntityMetadataCache.getDataEntityType(number);
                number = type == null ? null : type.getInheritNumber();
            }
            return false;
        });
    }
}
