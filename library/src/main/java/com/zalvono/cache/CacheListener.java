package com.zalvono.cache;

/**
 * Told by a {@link BaseCacheLoader} each time it has loaded its cache.
 *
 * @param <K> The key type of the cache.
 * @param <V> The value type of the cache.
 */
public interface CacheListener<K, V> {
  /**
   * Called after the cache has been loaded.
   *
   * @param cache The cache instance that was loaded.
   */
  void onCacheLoad(Cache<K, V> cache);
}
