/*
 * Guice module that wires the Scheduler interface to one eagerly built DefaultScheduler.
 */
package com.zalvono.scheduler.guice;

import com.google.inject.AbstractModule;
import com.zalvono.scheduler.DefaultScheduler;
import com.zalvono.scheduler.Scheduler;

public class SchedulerModule extends AbstractModule {
  @Override
  protected void configure() {
    bind(DefaultScheduler.class).asEagerSingleton();
    // Links to the singleton binding above, so both types inject one shared instance.
    bind(Scheduler.class).to(DefaultScheduler.class);
  }
}
