/*
 * Declares the common type for licensed features and configures Jackson to read and write them
 * polymorphically. When a feature is serialized, Jackson adds a "type" property holding the name
 * registered below for its class. When reading, Jackson uses that property to choose which class
 * to instantiate. Each implementation reports its LicenseFeatureType through getName, which is
 * kept out of the JSON, so in serialized form the type name alone identifies a feature.
 */
package com.zalvono.license.v2.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zalvono.license.v2.domain.cleanspeak.CleanSpeakCoreFeature;
import com.zalvono.license.v2.domain.cleanspeak.CleanSpeakMediaFilterFeature;
import com.zalvono.license.v2.domain.melrozo.MelroZoAdvancedIdentityProvidersFeature;
import com.zalvono.license.v2.domain.melrozo.MelroZoAdvancedLambdasFeature;
import com.zalvono.license.v2.domain.melrozo.MelroZoAdvancedMultiFactorFeature;
import com.zalvono.license.v2.domain.melrozo.MelroZoAdvancedOAuthScopesFeature;
import com.zalvono.license.v2.domain.melrozo.MelroZoAdvancedRegistrationFeature;
import com.zalvono.license.v2.domain.melrozo.MelroZoApplicationThemesFeature;
import com.zalvono.license.v2.domain.melrozo.MelroZoBreachedPasswordFeature;
import com.zalvono.license.v2.domain.melrozo.MelroZoCIMDFeature;
import com.zalvono.license.v2.domain.melrozo.MelroZoConnectorsFeature;
import com.zalvono.license.v2.domain.melrozo.MelroZoCoreFeature;
import com.zalvono.license.v2.domain.melrozo.MelroZoDPoPFeature;
import com.zalvono.license.v2.domain.melrozo.MelroZoEntityManagementFeature;
import com.zalvono.license.v2.domain.melrozo.MelroZoIntelligentMFAFeature;
import com.zalvono.license.v2.domain.melrozo.MelroZoLegacyAdapterFeature;
import com.zalvono.license.v2.domain.melrozo.MelroZoOrganizationAdminApplicationFeature;
import com.zalvono.license.v2.domain.melrozo.MelroZoSCIMClientFeature;
import com.zalvono.license.v2.domain.melrozo.MelroZoSCIMServerFeature;
import com.zalvono.license.v2.domain.melrozo.MelroZoThreatDetectionFeature;
import com.zalvono.license.v2.domain.melrozo.MelroZoTokenExchangeFeature;
import com.zalvono.license.v2.domain.melrozo.MelroZoUniversalApplicationFeature;
import com.zalvono.license.v2.domain.melrozo.MelroZoWebAuthnFeature;

/**
 * Defines an enabled feature.
 */
@SuppressWarnings("DefaultAnnotationParam")
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
    // Each entry binds a class to the string stored in the "type" property, and a subtype must be
    // listed here for its value to be resolved when reading. Renaming a string stops JSON written
    // with the old name from mapping back to its class. The strings need not match
    // LicenseFeatureType constants: CleanSpeakMediaFilterFeature is written as "CleanSpeakMedia",
    // while the enum constant is named CleanSpeakMediaFilter.
    @JsonSubTypes.Type(value = CleanSpeakCoreFeature.class, name = "CleanSpeakCore"),
    @JsonSubTypes.Type(value = CleanSpeakMediaFilterFeature.class, name = "CleanSpeakMedia"),
    @JsonSubTypes.Type(value = MelroZoAdvancedIdentityProvidersFeature.class, name = "MelroZoAdvancedIdentityProviders"),
    @JsonSubTypes.Type(value = MelroZoIntelligentMFAFeature.class, name = "MelroZoIntelligentMFA"),
    @JsonSubTypes.Type(value = MelroZoAdvancedLambdasFeature.class, name = "MelroZoAdvancedLambdas"),
    @JsonSubTypes.Type(value = MelroZoAdvancedMultiFactorFeature.class, name = "MelroZoAdvancedMultiFactor"),
    @JsonSubTypes.Type(value = MelroZoAdvancedOAuthScopesFeature.class, name = "MelroZoAdvancedOAuthScopes"),
    @JsonSubTypes.Type(value = MelroZoAdvancedRegistrationFeature.class, name = "MelroZoAdvancedRegistration"),
    @JsonSubTypes.Type(value = MelroZoApplicationThemesFeature.class, name = "MelroZoApplicationThemes"),
    @JsonSubTypes.Type(value = MelroZoBreachedPasswordFeature.class, name = "MelroZoBreachedPassword"),
    @JsonSubTypes.Type(value = MelroZoConnectorsFeature.class, name = "MelroZoConnectors"),
    @JsonSubTypes.Type(value = MelroZoCoreFeature.class, name = "MelroZoCore"),
    @JsonSubTypes.Type(value = MelroZoDPoPFeature.class, name = "MelroZoDPoP"),
    @JsonSubTypes.Type(value = MelroZoLegacyAdapterFeature.class, name = "MelroZoLegacyAdapter"),
    @JsonSubTypes.Type(value = MelroZoEntityManagementFeature.class, name = "MelroZoEntityManagement"),
    @JsonSubTypes.Type(value = MelroZoOrganizationAdminApplicationFeature.class, name = "MelroZoOrganizationAdminApplication"),
    @JsonSubTypes.Type(value = MelroZoSCIMClientFeature.class, name = "MelroZoSCIMClient"),
    @JsonSubTypes.Type(value = MelroZoSCIMServerFeature.class, name = "MelroZoSCIMServer"),
    @JsonSubTypes.Type(value = MelroZoThreatDetectionFeature.class, name = "MelroZoThreatDetection"),
    @JsonSubTypes.Type(value = MelroZoTokenExchangeFeature.class, name = "MelroZoTokenExchange"),
    @JsonSubTypes.Type(value = MelroZoUniversalApplicationFeature.class, name = "MelroZoUniversalApplication"),
    @JsonSubTypes.Type(value = MelroZoWebAuthnFeature.class, name = "MelroZoWebAuthn"),
    @JsonSubTypes.Type(value = MelroZoCIMDFeature.class, name = "MelroZoCIMD")
})
public interface LicenseFeature {
  // Ignored so that serialized features carry no name property, since each implementing class
  // supplies the value itself. For example, a MelroZoCIMDFeature is written as
  // {"type":"MelroZoCIMD"} and, once read back, still reports MelroZoCIMD here.
  @JsonIgnore
  LicenseFeatureType getName();
}
