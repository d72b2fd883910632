package com.zalvono.util;

/**
 * Represents an operation that accepts three input arguments and returns no result. This is the three-arity
 * specialization of java.util.function.BiConsumer.
 *
 * @param <T> the type of the first argument.
 * @param <U> the type of the second argument.
 * @param <V> the type of the third argument.
 * @see java.util.function.BiConsumer
 */
public interface TriConsumer<T, U, V> {
  /**
   * Performs this operation on the given arguments.
   *
   * @param t the first argument.
   * @param u the second argument.
   * @param v the third argument.
   */
  void consume(T t, U u, V v);
}
