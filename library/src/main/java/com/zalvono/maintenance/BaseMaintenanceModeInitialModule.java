package com.zalvono.maintenance;

import com.google.inject.AbstractModule;

/**
 * This {@link com.google.inject.Module} instructs Guice to bind the {@link MaintenanceModeEnabledChecker}. This allows you to
 * instruct Guice of the exact {@link MaintenanceModeEnabledChecker} class you want to bind too. For example, here is what a code snippet might look like.
 *
 * <pre>
 *   public class BaseTests {
 *     private Injector injector;
 *
 *     protected Injector bootstrap(boolean overrideMaintenanceMode) {
 *       ZalvonoConfiguration configuration = new ZalvonoConfiguration();
 *       configuration.initialize();
 *       configuration.addConfiguration(System.getProperties());
 *       configuration.add("maintenanceMode.enabled", Boolean.toString(overrideMaintenanceMode));
 *
 *       return GuiceBootstrap.initialize(new AnMaintenanceModeInitialModule() {
 *         &#64;Override
 *         protected void configure() {
 *           super.configure();
 *           bind(ZalvonoConfiguration.class).toInstance(configuration);
 *         }
 *       });
 *     }
 *
 *     // Use Guice in your tests.
 *     //
 *     // this.injector = bootstrap(false);
 *   }
 * </pre>
 *
 */
public abstract class BaseMaintenanceModeInitialModule extends AbstractModule {

  /**
   * Subclasses that override configure must call super.configure(), as the example above does, or
   * no MaintenanceModeEnabledChecker gets bound.
   */
  @Override
  protected void configure() {
    // The checker class is chosen by the subclass when the module is configured, so each
    // environment can bind its own implementation without changing this module.
    bind(MaintenanceModeEnabledChecker.class).to(maintenanceModeEnabledChecker());
  }

  /**
   * @return the {@link MaintenanceModeEnabledChecker} running in this environment.
   */
  protected abstract Class<? extends MaintenanceModeEnabledChecker> maintenanceModeEnabledChecker();
}
