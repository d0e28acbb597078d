package com.valmeto.imf.semanticframework.utils.collections;

import java.util.HashMap;
import java.util.Map;

/**
 * Map from object keys to int values.
 */
public final class ObjectToIntHashMap<K> {

    private final Map<K, Integer> map;

    public ObjectToIntHashMap(int initialCapacity) {
        map = new HashMap<K, Integer>(initialCapacity);
    }

    /**
     * @return the value for the key; 0 when absent.
     */
    public int get(K key) {
        Integer value = map.get(key);
        return value == null ? 0 : value;
    }

    public void put(K key, int value) {
        map.put(key, value);
    }

    public boolean containsKey(K key) {
        return map.containsKey(key);
    }
}
