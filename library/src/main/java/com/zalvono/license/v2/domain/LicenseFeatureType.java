/*
 * Lists the feature identifiers that LicenseFeature implementations return from getName. Because
 * getName is left out of JSON, these constant names do not identify a serialized feature; the type
 * strings registered on LicenseFeature do.
 */
package com.zalvono.license.v2.domain;

/**
 * Enum that defines the product level features that you can purchase.
 */
public enum LicenseFeatureType {
  CleanSpeakCore,
  CleanSpeakMediaFilter,
  MelroZoAdvancedIdentityProviders,
  MelroZoAdvancedLambdas,
  MelroZoAdvancedMultiFactor,
  MelroZoAdvancedOAuthScopes,
  MelroZoAdvancedRegistration,
  MelroZoApplicationThemes,
  MelroZoBreachedPassword,
  MelroZoConnectors,
  MelroZoCore,
  MelroZoDPoP,
  MelroZoLegacyAdapter,
  MelroZoEntityManagement,
  MelroZoSCIMClient,
  MelroZoSCIMServer,
  MelroZoThreatDetection,
  MelroZoTokenExchange,
  MelroZoWebAuthn,
  MelroZoUniversalApplication,
  MelroZoIntelligentMFA,
  MelroZoOrganizationAdminApplication,
  MelroZoCIMD
}
