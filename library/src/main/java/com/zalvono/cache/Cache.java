package com.zalvono.cache;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A generic interface for caches.
 */
public interface Cache<K, V> {
    /**
     * Check if the cache contains the provided key.
     *
     * @param key the key to check in the cache.
     * @return true if the cache contains they key. False otherwise.
     */
    boolean contains(K key);

    /**
     * Get an object from the cache.
     *
     * @param key the key to get the item.
     * @return the stored object or null if the key doesn't exist.
     */
    V get(K key);

    /**
     * Get all the items in the cache.
     *
     * @return a List of all the items in the cache.
     */
    List<V> getAll();

    /**
     * @return All the keys in cache.
     */
    Set<K> getAllKeys();

    /**
     * Replace the data in the cache with a new data map.
     *
     * @param newData the new data for the cache.
     */
    void replace(Map<K, V> newData);

    /**
     * Insert the data into the cache.
     *
     * @param key   the key used to store the object.
     * @param value the object to store in the cache.
     * @return the previous value stored in the map or null.
     */
    V set(K key, V value);
}
