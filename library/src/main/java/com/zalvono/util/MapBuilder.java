/*
 * Wraps a LinkedHashMap that put fills in call order and returns for chaining; the static map
 * splits varargs into key, value pairs.
 */
package com.zalvono.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A simple builder for maps that preserves insertion order.
 */
public class MapBuilder<T, U> {
  public Map<T, U> map = new LinkedHashMap<>();

  @SafeVarargs
  public static <T> Map<T, T> map(T... values) {
    if (values.length % 2 != 0) {
      throw new IllegalArgumentException(
          "The number of values passed into map must be even because they form a key-value pairing like: map(\"key1\", \"value1\", \"key2\", \"value2\").");
    }

    MapBuilder<T, T> builder = new MapBuilder<>();
    for (int i = 0; i < values.length; ) {
      // The two i++ run left to right, so values 0,1 form the first pair; a repeated key
      // overwrites its value but keeps its first position.
      builder.put(values[i++], values[i++]);
    }

    return builder.map;
  }

  public MapBuilder<T, U> put(T key, U value) {
    map.put(key, value);
    return this;
  }

  public Map<T, U> map() {
    return map;
  }
}
