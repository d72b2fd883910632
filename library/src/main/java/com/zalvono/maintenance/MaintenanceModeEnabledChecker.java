package com.zalvono.maintenance;

/**
 * This interface acts as a central location to store the maintenance mode enabled flag.
 *
 */
public interface MaintenanceModeEnabledChecker {

  /**
   * @return Should return true if Maintenance mode is enabled, false otherwise.
   */
  boolean isEnabled();
}
