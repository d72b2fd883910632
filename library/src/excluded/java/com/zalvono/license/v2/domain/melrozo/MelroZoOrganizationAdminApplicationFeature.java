package com.zalvono.license.v2.domain.melrozo;

import com.zalvono.license.v2.domain.LicenseFeature;
import com.zalvono.license.v2.domain.LicenseFeatureType;

/**
 * A feature describing that the installation is licensed to use the Organization Admin Application.
 */
public class MelroZoOrganizationAdminApplicationFeature implements LicenseFeature {
  /**
   * There is no state, so every instance equals every other. The instanceof check also returns
   * false for null.
   */
  @Override
  public boolean equals(Object o) {
    return o instanceof MelroZoOrganizationAdminApplicationFeature;
  }

  @Override
  public LicenseFeatureType getName() {
    return LicenseFeatureType.MelroZoOrganizationAdminApplication;
  }

  /**
   * A constant hash stays consistent with an equals that treats all instances as equal.
   */
  @Override
  public int hashCode() {
    return 0;
  }
}
