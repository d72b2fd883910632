/*
 * Keeps key-value pairs in memory in a HashMap guarded by a read-write lock. Lookups take the read
 * side and the mutators take the write side, each opened in try-with-resources so the handle
 * closes even if the map throws.
 */
package com.zalvono.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Simple implementation for a memory cache.
 */
public class SimpleCache<K, V> implements Cache<K, V> {
    protected final Map<K, V> cache;

    protected final CloseableReentrantReadWriteLock lock;

    public SimpleCache() {
        cache = new HashMap<>();
        lock = new CloseableReentrantReadWriteLock();
    }

    @Override
    public boolean contains(K key) {
        try (CloseableReentrantReadWriteLock.CloseableLock ignore = lock.openRead()) {
            return cache.containsKey(key);
        }
    }

    @Override
    public V get(K key) {
        try (CloseableReentrantReadWriteLock.CloseableLock ignore = lock.openRead()) {
            return cache.get(key);
        }
    }

    @Override
    public List<V> getAll() {
        try (CloseableReentrantReadWriteLock.CloseableLock ignore = lock.openRead()) {
            // Returns a copy, so the caller's list can be iterated after the read lock closes and
            // is unaffected by later set or replace calls.
            return new ArrayList<>(cache.values());
        }
    }

    /**
     * @return All the keys in cache.
     */
    @Override
    public Set<K> getAllKeys() {
        try (CloseableReentrantReadWriteLock.CloseableLock ignore = lock.openRead()) {
            return new HashSet<>(cache.keySet());
        }
    }

    @Override
    public void replace(Map<K, V> newData) {
        try (CloseableReentrantReadWriteLock.CloseableLock ignore = lock.openWrite()) {
            // Clear and putAll share one write lock, so readers never see a half-replaced map. A
            // null newData throws after clear and leaves the cache empty.
            cache.clear();
            cache.putAll(newData);
        }
    }

    @Override
    public V set(K key, V value) {
        try (CloseableReentrantReadWriteLock.CloseableLock ignore = lock.openWrite()) {
            return cache.put(key, value);
        }
    }
}
