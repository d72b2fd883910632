package com.zalvono.util;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * This class is used to create an index for objects stored in a list.
 */
public class Indexer {
  /**
   * The supplied list is indexed by creating a new object specific to this class that contains an indexed
   * version of the original object passed in.
   *
   * @param list The list of objects to index.
   * @param <T>  The type of the object to be indexed.
   * @return A Stream of indexed objects.
   */
  public static <T> Stream<Indexed<T>> index(List<T> list) {
    int index = 0;
    // Indexes are zero-based in list iteration order. The list is copied eagerly, so later changes
    // to it do not reach the stream. A null list throws.
    List<Indexed<T>> indexedList = new ArrayList<>(list.size());
    for (T val : list) {
      indexedList.add(new Indexed<>(val, index++));
    }

    return indexedList.stream();
  }

  /**
   * A simple data class that holds a single value with an index.
   *
   * @param <T> The type of data being indexed.
   */
  public static class Indexed<T> {
    public final int index;

    public final T value;

    public Indexed(T value, int index) {
      this.value = value;
      this.index = index;
    }
  }
}
