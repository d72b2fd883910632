package com.zalvono.cache;

import java.util.List;

/**
 * Base logic for a cache implementation.
 */
public abstract class BaseCacheLoader<K, V> implements CacheLoader<K, V> {
    private final List<CacheListener<K, V>> listeners;

    protected BaseCacheLoader(List<CacheListener<K, V>> listeners) {
        this.listeners = listeners;
    }

    @Override
    public void load() {
        // Listeners run only after internalLoad returns normally, and each gets the same instance
        // that was loaded; an exception from internalLoad skips every listener.
        Cache<K, V> cache = resolveCache();

        internalLoad(cache);

        for (CacheListener<K, V> listener : listeners) {
            listener.onCacheLoad(cache);
        }
    }

    /**
     * Implementers must load the cache.
     *
     * @param cache The cache resolved by {@link #resolveCache()}.
     */
    protected abstract void internalLoad(Cache<K, V> cache);

    /**
     * Implementers should resolve the cache instance used by this cache loader.
     *
     * @return A cache instance represented by this cache loader.
     */
    protected abstract Cache<K, V> resolveCache();

}
