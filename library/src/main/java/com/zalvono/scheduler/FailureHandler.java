package com.zalvono.scheduler;

/**
 * A failure handler that is used by a {@link Scheduler}.
 */
public interface FailureHandler {
  /**
   * @param info the information about the scheduled service that is failing. This is provided for informational purposes.
   * @param task the task being handled for failure. If the Guice instance isn't created, this may be null.
   * @param cause the cause throwable to handle.
   * @return Return true if the task should be retained, or false if the task should be removed from the scheduler.
   */
  public boolean handle(ScheduledServiceInfo info, Runnable task, Throwable cause);
}
