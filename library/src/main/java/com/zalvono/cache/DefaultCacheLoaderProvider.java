package com.zalvono.cache;

import com.google.inject.Inject;
import com.google.inject.Injector;

import java.util.Map;
import java.util.Set;

/**
 * Our default implementation of the cache loader provider, which uses Guice to instantiate the
 * cache loaders.
 */
public class DefaultCacheLoaderProvider implements CacheLoaderProvider {
    private final Injector injector;

    private final Map<String, Class<? extends CacheLoader<?, ?>>> loaderTypes;

    @Inject
    public DefaultCacheLoaderProvider(Injector injector, Map<String, Class<? extends CacheLoader<?, ?>>> loaderTypes) {
        this.injector = injector;
        this.loaderTypes = loaderTypes;
    }

    /**
     * {@inheritDoc}
     * <p>
     * We are returning CacheLoader&lt;K, V&gt; even though we do not actually verify the K &amp; V types.
     */
    @Override
    public <K, V> CacheLoader<K, V> get(String name) {
        Class<? extends CacheLoader<?, ?>> loaderType = loaderTypes.get(name);
        if (loaderType == null) {
            return null;
        }
        // The raw cast lets callers pick any K and V. A mismatch shows up only later, as a
        // ClassCastException where values are used.
        return (CacheLoader) injector.getInstance(loaderType);
    }

    @Override
    public Set<String> names() {
        // This is the injected map's key set, not a copy.
        return loaderTypes.keySet();
    }

}
