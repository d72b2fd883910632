package com.zalvono.cache;

/**
 * Reloads a cache by the name its loader is registered under.
 */
public interface CacheNotifier {
  /**
   * Reloads the named cache.
   *
   * @param cacheName The name the cache loader is registered under.
   */
  void reload(String cacheName);
}
