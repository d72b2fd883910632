package com.zalvono.util;

import java.util.Objects;

/**
 * Represents an operation that accepts a single input argument and returns no result. Unlike most other functional
 * interfaces, {@code ThrowingConsumer} is expected to operate via side-effects.
 * <p>
 * This may throw an Exception when the accept method is invoked.
 *
 * @param <T> the type of the input to the operation
 * @see java.util.function.Consumer
 */
@FunctionalInterface
public interface ThrowingConsumer<T> {
  /**
   * Performs this operation on the given argument.
   *
   * @param t the input argument
   * @throws java.lang.Exception Thrown if there is a problem performing the operation on the argument.
   */
  void accept(T t) throws Exception;

  /**
   * Returns a composed {@code ThrowingConsumer} that performs, in sequence, this
   * operation followed by the {@code after} operation. If performing either
   * operation throws an exception, it is relayed to the caller of the
   * composed operation.  If performing this operation throws an exception,
   * the {@code after} operation will not be performed.
   *
   * @param after the operation to perform after this operation.
   * @return a composed {@code ThrowingConsumer} that performs in
   * sequence this operation followed by the {@code after} operation.
   * @throws NullPointerException if {@code after} is null.
   */
  default ThrowingConsumer<T> andThen(ThrowingConsumer<? super T> after) throws Exception {
    // A null after is rejected when andThen is called, not later when the composed consumer runs.
    Objects.requireNonNull(after);
    // andThen declares Exception, so callers must handle it even though composing throws nothing
    // checked. Both steps receive the same argument.
    return (T t) -> {
      accept(t);
      after.accept(t);
    };
  }
}
