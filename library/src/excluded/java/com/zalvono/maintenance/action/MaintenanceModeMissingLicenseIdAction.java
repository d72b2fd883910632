/*
 * Handles the license ID page of interactive Maintenance Mode. GET shows the form, and POST checks
 * the ID by downloading the license from the license server and asking the configuration service
 * to validate it. Only a validated ID is saved, as license.id. Both handlers act only when the
 * stored stage is the missing-license-id stage and otherwise return "success".
 */
package com.zalvono.maintenance.action;

import com.google.inject.Inject;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.license.LicenseException;
import com.zalvono.license.domain.License;
import com.zalvono.license.guice.LicenseServerURL;
import com.zalvono.license.network.DefaultNetworkLicenseSystem;
import com.zalvono.license.network.NetworkLicenseSystem;
import com.zalvono.maintenance.MaintenanceModeThreadSafeHelper;
import com.zalvono.maintenance.config.ConfigurationStatus;
import com.zalvono.maintenance.config.MaintenanceModeConfigurationService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletContext;

import org.primeframework.mvc.action.annotation.Action;
import org.primeframework.mvc.message.MessageStore;
import org.primeframework.mvc.message.l10n.MessageProvider;

/**
 * Dialog to gather a license id.
 */
@Action(overridable = true)
public class MaintenanceModeMissingLicenseIdAction extends BaseMaintenanceModeAction {
  private final MaintenanceModeConfigurationService configurationService;

  /**
   * Server address passed to the network license system for each download.
   */
  private final String licenseServerURL;

  /**
   * Stays null unless set; post treats null as a missing field.
   */
  public UUID licenseId;

  @Inject
  public MaintenanceModeMissingLicenseIdAction(ZalvonoConfiguration configuration, MessageProvider messageProvider, MessageStore messageStore,
                                               MaintenanceModeConfigurationService configurationService, @LicenseServerURL String licenseServerURL,
                                               ServletContext servletContext) {
    super(configuration, messageProvider, messageStore, servletContext);
    this.configurationService = configurationService;
    this.licenseServerURL = licenseServerURL;
  }

  public String get() {
    String stage = MaintenanceModeThreadSafeHelper.getStage(servletContext);

    if (!"/maintenance-mode-missing-license-id".equals(stage)) {
      return "success";
    }
    return "input";
  }

  public String post() {
    String stage = MaintenanceModeThreadSafeHelper.getStage(servletContext);

    if (!"/maintenance-mode-missing-license-id".equals(stage)) {
      return "success";
    }

    // A missing identifier is an error
    if (licenseId == null) {
      addFieldError("licenseId", "[missing]licenseId");
      return "input";
    }

    // Download the license and use the configuration service to ensure the provided license ID is valid
    ConfigurationStatus configurationStatus = validateLicense();
    // Any result other than VALID_LICENSE_ID, including a failed download, is shown as an invalid
    // field rather than a general error.
    if (configurationStatus != ConfigurationStatus.VALID_LICENSE_ID) {
      addFieldError("licenseId", "[invalid]licenseId");
      return "input";
    }

    // Attempt to save the configuration
    Map<String, Object> properties = new HashMap<>();
    // The UUID object itself goes into the map, and only after the license has validated.
    properties.put("license.id", licenseId);
    if (!configuration.update(properties)) {
      addGeneralError("[error]");
      return "input";
    }

    return "success";
  }

  /**
   * Builds a new network license system on each call; a LicenseException from construction or
   * download and a license the service rejects both map to INVALID_LICENSE_ID.
   */
  private ConfigurationStatus validateLicense() {
    try {
      NetworkLicenseSystem licenseSystem = new DefaultNetworkLicenseSystem(licenseId, licenseServerURL);
      License license = licenseSystem.download();
      boolean validLicense = configurationService.validateLicense(license);
      if (!validLicense) {
        return ConfigurationStatus.INVALID_LICENSE_ID;
      }
    } catch (LicenseException e) {
      return ConfigurationStatus.INVALID_LICENSE_ID;
    }

    return ConfigurationStatus.VALID_LICENSE_ID;
  }
}
