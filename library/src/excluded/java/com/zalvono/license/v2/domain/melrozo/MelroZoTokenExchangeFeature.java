/*
 * Stateless marker for a licensed token exchange feature, identified in JSON by the type name
 * MelroZoTokenExchange.
 */
package com.zalvono.license.v2.domain.melrozo;

import com.zalvono.license.v2.domain.LicenseFeature;
import com.zalvono.license.v2.domain.LicenseFeatureType;

/**
 * Licensed Token Exchange feature.
 */
public class MelroZoTokenExchangeFeature implements LicenseFeature {
  @Override
  public boolean equals(Object o) {
    return o instanceof MelroZoTokenExchangeFeature;
  }

  @Override
  public LicenseFeatureType getName() {
    return LicenseFeatureType.MelroZoTokenExchange;
  }

  /**
   * Any fixed value works here because equals makes all instances equal.
   */
  @Override
  public int hashCode() {
    return 0;
  }
}
