/*
 * Maintenance-mode step that takes a license id from the user, checks it against the license
 * server and saves it. Both get and post return success unless the servlet context stage is the
 * missing-license-id path, so the form is only shown and handled while that stage is active. post
 * requires a non-null licenseId and then calls validateLicense. That method downloads the license
 * for the entered id, has the license service validate it, and only then stores the id and license
 * text through the injected managers. Any failed check or exception becomes an invalid-id field
 * error.
 */
package com.zalvono.maintenance.action;

import com.google.inject.Inject;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.license.v2.LicenseManager;
import com.zalvono.license.v2.LicenseMetaDataManager;
import com.zalvono.license.v2.domain.LicenseMetaData;
import com.zalvono.license.v2.domain.LicenseResult;
import com.zalvono.license.v2.guice.LicenseServerURL;
import com.zalvono.license.v2.network.DefaultNetworkLicenseSystem;
import com.zalvono.license.v2.network.NetworkLicenseSystem;
import com.zalvono.maintenance.MaintenanceModeThreadSafeHelper;
import com.zalvono.maintenance.license.LicenseStatus;
import com.zalvono.maintenance.license.MaintenanceModeLicenseService;

import java.util.Map;

import javax.servlet.ServletContext;

import org.primeframework.mvc.action.annotation.Action;
import org.primeframework.mvc.message.MessageStore;
import org.primeframework.mvc.message.l10n.MessageProvider;

/**
 * Action that handles checking the license for an invalid or missing licenseId. (e.g The license file is missing)
 * <p>
 * It will require the user to enter the correct licenseId.
 */
@Action(overridable = true)
public class MaintenanceModeMissingLicenseIdAction extends BaseMaintenanceModeAction {

  private final LicenseManager licenseManager;

  private final LicenseMetaDataManager licenseMetaDataManager;

  /**
   * Base URL passed to each network license system built in validateLicense, supplied through the
   * LicenseServerURL binding.
   */
  private final String licenseServerURL;

  private final MaintenanceModeLicenseService licenseService;

  /**
   * Bound from the form; null gives a missing-field error on post, but an empty string passes that
   * check and goes on to server validation.
   */
  public String licenseId;

  @Inject
  public MaintenanceModeMissingLicenseIdAction(ZalvonoConfiguration configuration, MessageProvider messageProvider,
                                               MessageStore messageStore, ServletContext servletContext,
                                               LicenseMetaDataManager licenseMetaDataManager, LicenseManager licenseManager,
                                               MaintenanceModeLicenseService licenseService, @LicenseServerURL String licenseServerURL) {
    super(configuration, messageProvider, messageStore, servletContext);
    this.licenseMetaDataManager = licenseMetaDataManager;
    this.licenseManager = licenseManager;
    this.licenseService = licenseService;
    this.licenseServerURL = licenseServerURL;
  }

  /**
   * Only allow this action through to the JSP if the maintenance mode location is license configuration
   *
   * @return input if we are in the right location for this action
   */
  public String get() {
    String currentLocation = MaintenanceModeThreadSafeHelper.getStage(servletContext);
    // Returning success when the stage differs sends the request onward instead of rendering this
    // form.
    if (!"/maintenance-mode-missing-license-id".equals(currentLocation)) {
      return "success";
    }
    return "input";
  }

  public String post() {
    String currentLocation = MaintenanceModeThreadSafeHelper.getStage(servletContext);
    if (!"/maintenance-mode-missing-license-id".equals(currentLocation)) {
      return "success";
    }
    if (licenseId == null) {
      addFieldError("licenseId", "[missing]licenseId");
      return "input";
    }

    LicenseStatus currentStatus = validateLicense();
    if (currentStatus != LicenseStatus.VALID_LICENSE_ID) {
      addFieldError("licenseId", "[invalid]licenseId");
      return "input";
    }

    return "success";
  }

  private LicenseStatus validateLicense() {
    try {
      // The anonymous metadata manager feeds the download the entered id without storing it first;
      // its update throws, and the catch below turns that into an invalid result.
      NetworkLicenseSystem system = new DefaultNetworkLicenseSystem(new LicenseMetaDataManager() {
        @Override
        public LicenseMetaData lookup() {
          return new LicenseMetaData(licenseId, Map.of());
        }

        @Override
        public void update(LicenseMetaData metaData) {
          throw new IllegalStateException();
        }
      }, licenseServerURL);

      LicenseResult licenseResult = system.download();
      // Checking the container for null before reading its license avoids a dereference; a failed
      // download, a missing container or a license the service rejects all count as invalid.
      if (!licenseResult.success() || licenseResult.container() == null ||
          !licenseService.validateLicense(licenseResult.container().license())) {
        return LicenseStatus.INVALID_LICENSE_ID;
      }

      // Persist the now validated data
      licenseMetaDataManager.update(new LicenseMetaData(licenseId, Map.of()));
      // Runs only after validation passed; an exception from either update still reaches the catch
      // and reports the id as invalid.
      licenseManager.update(licenseResult.container().text());
    } catch (Exception e) {
      return LicenseStatus.INVALID_LICENSE_ID;
    }

    return LicenseStatus.VALID_LICENSE_ID;
  }
}
