package com.zalvono.cache;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A {@link ReentrantReadWriteLock} whose read and write locks are taken in a try-with-resources block and released
 * when it closes.
 */
public class CloseableReentrantReadWriteLock extends ReentrantReadWriteLock {
  /**
   * Takes the read lock.
   *
   * @return The held lock, released on close.
   */
  public CloseableLock openRead() {
    return new CloseableLock(readLock());
  }

  /**
   * Takes the write lock.
   *
   * @return The held lock, released on close.
   */
  public CloseableLock openWrite() {
    return new CloseableLock(writeLock());
  }

  /**
   * A held lock that unlocks on close.
   */
  public static class CloseableLock implements AutoCloseable {
    private final Lock lock;

    private CloseableLock(Lock lock) {
      this.lock = lock;
      lock.lock();
    }

    @Override
    public void close() {
      lock.unlock();
    }
  }
}
