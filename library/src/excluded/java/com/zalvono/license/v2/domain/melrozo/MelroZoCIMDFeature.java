/*
 * Stateless marker for the licensed CIMD feature, so every instance is interchangeable.
 */
package com.zalvono.license.v2.domain.melrozo;

import com.zalvono.license.v2.domain.LicenseFeature;
import com.zalvono.license.v2.domain.LicenseFeatureType;

/**
 * Licensed CIMD feature.
 */
public class MelroZoCIMDFeature implements LicenseFeature {
  @Override
  public boolean equals(Object o) {
    return o instanceof MelroZoCIMDFeature;
  }

  @Override
  public LicenseFeatureType getName() {
    return LicenseFeatureType.MelroZoCIMD;
  }

  /**
   * The constant hash agrees with equals, which treats all instances as equal.
   */
  @Override
  public int hashCode() {
    return 0;
  }
}
