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

@Action(overridable = true)
public class MaintenanceModeMissingLicenseIdAction extends BaseMaintenanceModeAction {

  private final LicenseManager licenseManager;

  private final LicenseMetaDataManager licenseMetaDataManager;

  private final MaintenanceModeLicenseService licenseService;

  private final String licenseServerURL;

  public String licenseId;

  @Inject
  public MaintenanceModeMissingLicenseIdAction(ZalvonoConfiguration configuration, MessageProvider messageProvider, MessageStore messageStore,
                                               ServletContext servletContext, LicenseMetaDataManager licenseMetaDataManager,
                                               LicenseManager licenseManager, MaintenanceModeLicenseService licenseService,
                                               @LicenseServerURL String licenseServerURL) {
    super(configuration, messageProvider, messageStore, servletContext);

    this.licenseMetaDataManager = licenseMetaDataManager;
    this.licenseManager = licenseManager;
    this.licenseService = licenseService;
    this.licenseServerURL = licenseServerURL;
  }

  public String get() {
    if (!"/maintenance-mode-missing-license-id".equals(MaintenanceModeThreadSafeHelper.getStage(servletContext))) {
      return "success";
    }

    return "input";
  }

  public String post() {
    if (!"/maintenance-mode-missing-license-id".equals(MaintenanceModeThreadSafeHelper.getStage(servletContext))) {
      return "success";
    }

    if (licenseId == null) {
      addFieldError("licenseId", "[missing]licenseId");
      return "input";
    }

    if (validateLicense() != LicenseStatus.VALID_LICENSE_ID) {
      addFieldError("licenseId", "[invalid]licenseId");
      return "input";
    }

    return "success";
  }

  private LicenseStatus validateLicense() {
    try {
      NetworkLicenseSystem networkLicenseSystem = new DefaultNetworkLicenseSystem(new LicenseMetaDataManager() {
        @Override
        public LicenseMetaData lookup() {
          return new LicenseMetaData(licenseId, Map.of());
        }

        @Override
        public void update(LicenseMetaData metaData) {
          throw new IllegalStateException();
        }
      }, licenseServerURL);

      LicenseResult result = networkLicenseSystem.download();
      if (!result.success() || result.container() == null || !licenseService.validateLicense(result.container().license())) {
        return LicenseStatus.INVALID_LICENSE_ID;
      }

      licenseMetaDataManager.update(new LicenseMetaData(licenseId, Map.of()));
      licenseManager.update(result.container().text());
    } catch (Exception ignore) {
      return LicenseStatus.INVALID_LICENSE_ID;
    }

    return LicenseStatus.VALID_LICENSE_ID;
  }
}
