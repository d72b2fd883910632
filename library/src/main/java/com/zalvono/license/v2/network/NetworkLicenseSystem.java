package com.zalvono.license.v2.network;

import com.zalvono.license.v2.domain.LicenseResult;

/**
 * Fetches the licence from the licence server.
 */
public interface NetworkLicenseSystem {
  /**
   * Asks the licence server for the licence of the stored licence id.
   *
   * @return the result; a failed result carries the error message.
   */
  LicenseResult download();
}
