package com.zalvono.license.v2.domain.melrozo;

import com.zalvono.license.v2.domain.LicenseFeature;
import com.zalvono.license.v2.domain.LicenseFeatureType;

/**
 * A feature flag describing that the installation is licensed to use the DPoP authentication method.
 */
public class MelroZoDPoPFeature implements LicenseFeature {
  /**
   * There is no state, so every instance equals every other. The instanceof check also returns
   * false for null.
   */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof MelroZoDPoPFeature)) {
      return false;
    }
    return true;
  }

  @Override
  public LicenseFeatureType getName() {
    return LicenseFeatureType.MelroZoDPoP;
  }

  /**
   * A constant hash stays consistent with an equals that treats all instances as equal.
   */
  @Override
  public int hashCode() {
    return 0;
  }
}
