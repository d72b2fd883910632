package com.zalvono.cache.guice;

import com.google.inject.Binder;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.MapBinder;
import com.zalvono.cache.CacheLoader;

/**
 * Binder for cache loaders.
 *
 * The cache loader binder may be used to bind cache loaders by name without creating a guice module.
 */
public class CacheBinder {

    public static void bindCacheLoader(Binder binder, String name, Class<? extends CacheLoader<?, ?>> type) {
        // Every call adds to one shared name-to-class map that DefaultCacheLoaderProvider
        // receives. Binding a name twice fails injector creation.
        MapBinder.newMapBinder(binder,
                new TypeLiteral<String>() {},
                new TypeLiteral<Class<? extends CacheLoader<?, ?>>>() {})
                .addBinding(name)
                .toInstance(type);
    }
}
