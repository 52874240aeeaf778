/*
 * Wraps an access-ordered LinkedHashMap whose get and put are synchronized on the instance.
 */
package com.huawei.nb.searchmanager.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that drops its least recently used entry past maxSize entries.
 */
public class BoundedCache<K, V> {
    private final Map<K, V> map;

    public BoundedCache(int maxSize) {
        // The third argument true orders entries by access, so a get also counts as use.
        this.map = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // Checked after each put: with maxSize 2, a third key evicts whichever was touched
                // longest ago.
                return size() > maxSize;
            }
        };
    }

    public synchronized V get(K key) {
        return map.get(key);
    }

    public synchronized void put(K key, V value) {
        map.put(key, value);
    }
}
