/*
 * Reschedules a task by its service type, and as a Closeable shuts scheduling down.
 */
package com.zalvono.scheduler;

import java.io.Closeable;
import java.util.concurrent.TimeUnit;

/**
 * A scheduler for invoking runnable
 */
public interface Scheduler extends Closeable {

  void updateTask(Class<? extends Runnable> task, long initialDelay, TimeUnit timeUnit);
}
