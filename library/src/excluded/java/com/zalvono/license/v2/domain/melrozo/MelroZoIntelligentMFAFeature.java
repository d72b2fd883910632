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
 * A feature flag describing that the installation is licensed to use Intelligent MFA.
 */
public class MelroZoIntelligentMFAFeature implements LicenseFeature, LicenseFeatureCapabilities {
  /**
   * Only names listed in IntelligentMFACapabilities.All are ever added, and the set collapses
   * duplicates.
   */
  private final Set<String> capabilities = new HashSet<>();

  /**
   * Constructs an Intelligent MFA feature.
   *
   * @param capabilities The capabilities that are enabled.
   */
  public MelroZoIntelligentMFAFeature(String... capabilities) {
    // List.of throws a NullPointerException for a null array or a null element, before any
    // filtering happens.
    this(List.of(capabilities));
  }

  /**
   * Constructs an Intelligent MFA feature.
   *
   * @param capabilities The capabilities that are enabled.
   */
  public MelroZoIntelligentMFAFeature(List<String> capabilities) {
    for (String capability : capabilities) {
      // Unknown names are dropped without error, so ("SignalConfiguration", "Other") builds a
      // feature equal to ("SignalConfiguration").
      if (!IntelligentMFACapabilities.All.contains(capability)) {
        // Ignore unknown capabilities.
        continue;
      }

      this.capabilities.add(capability);
    }
  }

  /**
   * Leaves the capability set empty, so hasCapability returns false for every name.
   */
  public MelroZoIntelligentMFAFeature() {
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    MelroZoIntelligentMFAFeature that = (MelroZoIntelligentMFAFeature) o;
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
    return LicenseFeatureType.MelroZoIntelligentMFA;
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
   * Known Intelligent MFA capabilities.
   */
  public static class IntelligentMFACapabilities {
    /**
     * The installation is licensed to use Signal Configuration.
     */
    public static final String SignalConfiguration = "SignalConfiguration";

    /**
     * The installation is licensed to use webhook events.
     */
    public static final String WebhookEvents = "WebhookEvents";

    /**
     * All known Intelligent MFA capabilities.
     */
    public static Set<String> All = Set.of(SignalConfiguration, WebhookEvents);
  }
}
