package com.zalvono.cache;

/**
 * This interface defines a cache loader.
 */
public interface CacheLoader<K, V> {

    /**
     * Load the cache.
     */
    void load();

}
