package com.valmeto.imf.semanticframework.utils.collections;

import java.util.HashMap;
import java.util.Map;

/**
 * Map from int keys to values.
 */
public final class IntHashMap<V> {

    private final Map<Integer, V> map;

    public IntHashMap(int initialCapacity) {
        map = new HashMap<Integer, V>(initialCapacity);
    }

    /**
     * @return the value for the key; null when absent.
     */
    public V get(int key) {
        return map.get(key);
    }

    public void put(int key, V value) {
        map.put(key, value);
    }

    public boolean containsKey(int key) {
        return map.containsKey(key);
    }
}
