/*
 * Supplies the three Guice modules the maintenance mode asks for: interactive, silent and main.
 * Each one calls bindExample after its base configure, so every injector gets the same
 * configuration and this object, and each names ExampleModules as its modules type. When the
 * licence flag is on, the interactive module also binds the licence service, a validator, the
 * in-memory store under both licence interfaces and the server URL, and adds the licence workflow
 * task.
 */
package com.zalvono.example;

import com.google.inject.Module;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.license.v2.LicenseManager;
import com.zalvono.license.v2.LicenseMetaDataManager;
import com.zalvono.license.v2.domain.LicenseMetaData;
import com.zalvono.license.v2.guice.LicenseServerURL;
import com.zalvono.maintenance.BaseMaintenanceModeInteractiveModule;
import com.zalvono.maintenance.BaseMaintenanceModeModules;
import com.zalvono.maintenance.BaseMaintenanceModeSilentModeModule;
import com.zalvono.maintenance.BaseNonMaintenanceModeModule;
import com.zalvono.maintenance.MaintenanceModeModules;
import com.zalvono.maintenance.license.DefaultMaintenanceModeLicenseService;
import com.zalvono.maintenance.license.LicenseInteractiveWorkflowTask;
import com.zalvono.maintenance.license.MaintenanceModeLicenseService;
import com.zalvono.maintenance.license.MaintenanceModeLicenseValidator;

/**
 * The example's Guice modules. Each binds the one configuration and this object (the {@link MaintenanceModeModules}
 * that the maintenance mode asks for the main module when it is done).
 */
public class ExampleModules extends BaseMaintenanceModeModules {
  /**
   * The configuration key of the licence server URL, read when the licence page is on.
   */
  public static final String LICENSE_SERVER_URL = "license.server-url";

  private final ZalvonoConfiguration configuration;

  private final boolean license;

  /**
   * One store per ExampleModules, bound as an instance, so every interactive module built from
   * this object shares the same licence data.
   */
  private final InMemoryLicenseStore licenseStore = new InMemoryLicenseStore();

  /**
   * @param configuration the configuration every module binds.
   * @param license       whether the interactive workflow asks for a licence id.
   */
  public ExampleModules(ZalvonoConfiguration configuration, boolean license) {
    this.configuration = configuration;
    this.license = license;
  }

  @Override
  public Module interactiveModeModule(boolean configured) {
    return new BaseMaintenanceModeInteractiveModule() {
      @Override
      protected void configure() {
        super.configure();
        // Runs after super.configure(), so the shared configuration and this object are bound
        // alongside the base bindings.
        bindExample(this.binder());
        if (license) {
          bind(MaintenanceModeLicenseService.class).to(DefaultMaintenanceModeLicenseService.class);
          // The validator returns false for any licence id it is given.
          bind(MaintenanceModeLicenseValidator.class).toInstance(licence -> false);
          bind(LicenseMetaDataManager.class).toInstance(licenseStore);
          bind(LicenseManager.class).toInstance(licenseStore);
          // properties() returns a copy, so this reads the setting as it stands when the module is
          // configured.
          String url = configuration.properties().get(LICENSE_SERVER_URL);
          if (url == null) {
            // addError records the problem instead of throwing, and Guice reports it when the
            // injector is created, so the URL constant stays unbound.
            addError("The licence page needs the configuration key [" + LICENSE_SERVER_URL + "]");
          } else {
            bindConstant().annotatedWith(LicenseServerURL.class).to(url);
          }
        }
      }

      @Override
      protected void bindTasks() {
        super.bindTasks();
        if (license) {
          // Added after the base tasks from super.bindTasks(), and only when the licence flag is
          // on.
          interactiveTasks.addBinding().to(LicenseInteractiveWorkflowTask.class);
        }
      }

      @Override
      protected Class<? extends MaintenanceModeModules> maintenanceModeModulesType() {
        return ExampleModules.class;
      }
    };
  }

  @Override
  public Module mainModule() {
    return new BaseNonMaintenanceModeModule() {
      @Override
      protected void configure() {
        super.configure();
        bindExample(this.binder());
      }

      @Override
      protected Class<? extends MaintenanceModeModules> maintenanceModeModulesType() {
        return ExampleModules.class;
      }
    };
  }

  @Override
  public Module silentModeModule() {
    return new BaseMaintenanceModeSilentModeModule() {
      @Override
      protected void configure() {
        super.configure();
        bindExample(this.binder());
      }

      @Override
      protected Class<? extends MaintenanceModeModules> maintenanceModeModulesType() {
        return ExampleModules.class;
      }
    };
  }

  /**
   * Shared by the three modules; binding this object lets injected code reach the modules that
   * created the injector.
   */
  private void bindExample(com.google.inject.Binder binder) {
    binder.bind(ZalvonoConfiguration.class).toInstance(configuration);
    binder.bind(ExampleModules.class).toInstance(this);
  }

  /**
   * The example's licence stores: the licence id and text, kept in memory for the life of the process.
   */
  public static class InMemoryLicenseStore implements LicenseMetaDataManager, LicenseManager {
    /**
     * Volatile, so metaData set by update on one request thread is seen by lookup on another.
     */
    private volatile LicenseMetaData metaData;

    private volatile String text;

    @Override
    public LicenseMetaData lookup() {
      return metaData;
    }

    @Override
    public void update(LicenseMetaData metaData) {
      this.metaData = metaData;
    }

    @Override
    public void update(String text) {
      this.text = text;
    }
  }
}
