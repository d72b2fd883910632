package com.zalvono.cache;

import com.google.inject.Inject;

import java.util.Objects;

/**
 * Our default implementation of the cache notifier, which uses an instance of the cache loader provider.
 */
public class DefaultCacheNotifier implements CacheNotifier {

  private final CacheLoaderProvider provider;

  @Inject
  public DefaultCacheNotifier(CacheLoaderProvider provider) {
    this.provider = provider;
  }

  @Override
  public void reload(String cacheName) {
    // A null name fails with NullPointerException and an unknown name with RuntimeException, so
    // reload never silently does nothing.
    Objects.requireNonNull(cacheName);

    CacheLoader<?, ?> loader = provider.get(cacheName);
    if (loader == null) {
      throw new RuntimeException("No cache registered by name [" + cacheName + "]");
    }

    loader.load();
  }

}
