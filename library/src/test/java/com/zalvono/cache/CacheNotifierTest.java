/*
 * Wires two named cache loaders into Guice through CacheBinder and drives them through
 * CacheNotifier.reload. A good load must replace the singleton cache's contents and pass that
 * cache to the loader's listener. A failing load must propagate its exception without reaching the
 * listener. Unknown and null names must fail.
 */
package com.zalvono.cache;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.zalvono.cache.guice.CacheBinder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

public class CacheNotifierTest {
  /**
   * Collects every cache handed to the loaders' listener. Both loader classes share this one list,
   * so its size counts successful loads across the test.
   */
  static final List<Cache<String, String>> loaded = new ArrayList<>();

  @Singleton
  public static class ColorCache extends SimpleCache<String, String> {
  }

  /**
   * Loads a fixed map into the injected ColorCache and returns that same cache from resolveCache.
   */
  public static class ColorLoader extends BaseCacheLoader<String, String> {
    private final ColorCache cache;

    @Inject
    public ColorLoader(ColorCache cache) {
      // The listener adds whatever cache it is given to loaded; the test checks it receives the
      // ColorCache instance.
      super(List.of(loaded::add));
      this.cache = cache;
    }

    @Override
    protected void internalLoad(Cache<String, String> cache) {
      // replace swaps the whole contents, so keys set earlier disappear.
      cache.replace(Map.of("red", "#f00", "green", "#0f0"));
    }

    @Override
    protected Cache<String, String> resolveCache() {
      return cache;
    }
  }

  /**
   * Shares ColorLoader's cache and listener but fails inside the load, so the listener must stay
   * silent.
   */
  public static class BrokenLoader extends ColorLoader {
    @Inject
    public BrokenLoader(ColorCache cache) {
      super(cache);
    }

    @Override
    protected void internalLoad(Cache<String, String> cache) {
      throw new IllegalStateException("source down");
    }
  }

  @Test
  public void reloadsByName() {
    Injector injector = Guice.createInjector(new AbstractModule() {
      @Override
      protected void configure() {
        // Registers each loader under a name; the provider's names() must report exactly these two
        // names.
        CacheBinder.bindCacheLoader(binder(), "colors", ColorLoader.class);
        CacheBinder.bindCacheLoader(binder(), "broken", BrokenLoader.class);
        bind(CacheLoaderProvider.class).to(DefaultCacheLoaderProvider.class);
        bind(CacheNotifier.class).to(DefaultCacheNotifier.class);
      }
    });
    assertEquals(Set.of("colors", "broken"), injector.getInstance(CacheLoaderProvider.class).names());
    CacheNotifier notifier = injector.getInstance(CacheNotifier.class);
    ColorCache cache = injector.getInstance(ColorCache.class);
    // Set before the reload so the test can show that replace drops it.
    cache.set("blue", "#00f");

    notifier.reload("colors");
    assertEquals("#f00", cache.get("red"));
    // Only the loaded keys remain; blue is gone.
    assertEquals(Set.of("red", "green"), cache.getAllKeys());
    assertEquals(1, loaded.size());
    // The listener receives the same singleton cache, not a copy.
    assertSame(cache, loaded.get(0));

    // A failed load reaches no listener.
    assertThrows(IllegalStateException.class, () -> notifier.reload("broken"));
    assertEquals(1, loaded.size());
    // A name that was never bound fails with a message naming it.
    RuntimeException e = assertThrows(RuntimeException.class, () -> notifier.reload("sizes"));
    assertEquals("No cache registered by name [sizes]", e.getMessage());
    // A null name fails with a NullPointerException.
    assertThrows(NullPointerException.class, () -> notifier.reload(null));
  }
}
