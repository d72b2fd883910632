package com.zalvono.cache;

import java.util.Set;

/**
 * This interface defines a cache loader provider.
 */
public interface CacheLoaderProvider {
    /**
     * Get a cache loader. This does not load the cache. It only constructs an instance of the CacheLoader.
     *
     * @param name the name of the cache loader.
     * @return a new instance of the cache loader that matches the name or null if no CacheLoader is registered with
     * the name.
     */
    <K, V> CacheLoader<K, V> get(String name);

    /**
     * @return the unique names of all the cache loaders registered. This only includes cache loaders that are provided
     * at injector configuration time.
     */
    Set<String> names();

}
