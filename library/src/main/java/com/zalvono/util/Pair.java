package com.zalvono.util;

/**
 * Two values held together, such as a key and its value for {@link CollectionTools#map(Pair[])}.
 *
 * @param <T> The type of the first value.
 * @param <U> The type of the second value.
 */
public class Pair<T, U> {
  public final T first;

  public final U second;

  public Pair(T first, U second) {
    this.first = first;
    this.second = second;
  }
}
