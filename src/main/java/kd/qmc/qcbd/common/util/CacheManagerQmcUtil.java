/*
 * Keeps one static map of per-region maps; each instance only holds a reference to its region's
 * map, so values written through one instance are seen by every other instance of that region.
 */
package kd.qmc.qcbd.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按区域划分的共享缓存：同一区域的所有实例共用一份键值，可被其他线程设置后读取。
 */
public class CacheManagerQmcUtil {
    private static final Map<String, Map<String, String>> REGIONS = new ConcurrentHashMap<>();
    private final Map<String, String> cache;

    public CacheManagerQmcUtil(String region) {
        // computeIfAbsent makes a concurrent first use of a region create only one map.
        this.cache = REGIONS.computeIfAbsent(region, k -> new ConcurrentHashMap<>());
    }

    /** 取值，不存在时返回 null。 */
    public String get(String key) {
        return cache.get(key);
    }

    public void put(String key, String value) {
        // ConcurrentHashMap rejects null keys and values, so a null key or value throws
        // NullPointerException here and in get.
        cache.put(key, value);
    }

    public void remove(String key) {
        cache.remove(key);
    }
}
