package com.zalvono.util;

/**
 * Represents a runnable that throws a checked exception of some kind.
 */
@FunctionalInterface
public interface ThrowingRunnable {
  /**
   * The run method, which may throw an exception.
   *
   * @throws Exception if there is a problem.
   */
  void run() throws Exception;
}
