/*
 * Checks SimpleCache's set, replace, contains, get and getAll. It shows that getAll returns a
 * snapshot, and that a replace that throws still leaves the lock free.
 */
package com.zalvono.cache;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class SimpleCacheTest {
  @Test
  public void replaceGetAndGetAll() {
    SimpleCache<String, Integer> cache = new SimpleCache<>();
    // set returns the previous value, which is null for a new key and 1 after the first set.
    assertNull(cache.set("a", 1));
    assertEquals(1, cache.set("a", 2));
    cache.replace(Map.of("b", 3));
    assertFalse(cache.contains("a"));
    assertTrue(cache.contains("b"));
    assertEquals(3, cache.get("b"));
    // all is taken before c is added and still holds only 3, so getAll hands back a separate list.
    List<Integer> all = cache.getAll();
    cache.set("c", 4);
    assertEquals(List.of(3), all);

    // A null map fails after the clear and leaves the cache empty; the write lock is still released.
    assertThrows(NullPointerException.class, () -> cache.replace(null));
    assertTrue(cache.getAll().isEmpty());
    // The test reads the package-visible lock directly to prove the failed replace released the
    // write lock and left no readers.
    assertFalse(cache.lock.isWriteLocked());
    assertEquals(0, cache.lock.getReadLockCount());
  }
}
