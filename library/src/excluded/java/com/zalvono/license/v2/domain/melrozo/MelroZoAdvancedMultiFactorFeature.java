package com.zalvono.license.v2.domain.melrozo;

import com.zalvono.license.v2.domain.LicenseFeature;
import com.zalvono.license.v2.domain.LicenseFeatureCapabilities;
import com.zalvono.license.v2.domain.LicenseFeatureType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * An advanced MFA feature.
 */
public class MelroZoAdvancedMultiFactorFeature implements LicenseFeature, LicenseFeatureCapabilities {
  /**
   * Only names listed in MultiFactorAuthenticatorCapabilities.All are ever added, and the set
   * collapses duplicates.
   */
  private final Set<String> capabilities = new HashSet<>();

  /**
   * Constructs an advanced MFA feature.
   *
   * @param capabilities The capabilities that are enabled.
   */
  public MelroZoAdvancedMultiFactorFeature(String... capabilities) {
    // List.of throws a NullPointerException for a null array or a null element, before any
    // filtering happens.
    this(List.of(capabilities));
  }

  /**
   * Constructs an advanced MFA feature.
   *
   * @param capabilities The capabilities that are enabled.
   */
  public MelroZoAdvancedMultiFactorFeature(List<String> capabilities) {
    for (String capability : capabilities) {
      // Unknown names are dropped without error, so ("Lambdas", "Other") builds a feature equal to
      // ("Lambdas").
      if (!MultiFactorAuthenticatorCapabilities.All.contains(capability)) {
        // Ignore unknown capabilities.
        continue;
      }

      this.capabilities.add(capability);
    }
  }

  /**
   * Leaves the capability set empty, so hasCapability returns false for every name.
   */
  public MelroZoAdvancedMultiFactorFeature() {
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    MelroZoAdvancedMultiFactorFeature that = (MelroZoAdvancedMultiFactorFeature) o;
    // Compares the filtered sets, so argument order and repetition do not affect equality.
    return Objects.equals(capabilities, that.capabilities);
  }

  @Override
  public List<String> getCapabilities() {
    // Returns a fresh copy in HashSet order, which is not fixed. Changing the list does not change
    // this feature.
    return new ArrayList<>(capabilities);
  }

  @Override
  public LicenseFeatureType getName() {
    return LicenseFeatureType.MelroZoAdvancedMultiFactor;
  }

  @Override
  public boolean hasCapability(String capability) {
    return capabilities.contains(capability);
  }

  @Override
  public int hashCode() {
    return Objects.hash(capabilities);
  }

  /**
   * Known multi-factor capabilities.
   */
  public static class MultiFactorAuthenticatorCapabilities {
    /**
     * Indicates the installation can use application and tenant specific MFA configuration.
     */
    public static final String ApplicationConfiguration = "ApplicationConfiguration";

    /**
     * Indicates the installation can use lambdas in MFA processing.
     */
    public static final String Lambdas = "Lambdas";

    /**
     * All known MFA capabilities.
     */
    public static Set<String> All = Set.of(ApplicationConfiguration, Lambdas);
  }
}
