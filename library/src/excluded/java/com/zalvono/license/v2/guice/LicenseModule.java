package com.zalvono.license.v2.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Provider;
import com.zalvono.license.v2.DefaultLicenseProvider;
import com.zalvono.license.v2.LicenseManager;
import com.zalvono.license.v2.LicenseMetaDataManager;
import com.zalvono.license.v2.LicenseProvider;
import com.zalvono.license.v2.local.DefaultLocalLicenseSystem;
import com.zalvono.license.v2.local.LocalLicenseSystem;
import com.zalvono.license.v2.network.DefaultNetworkLicenseSystem;
import com.zalvono.license.v2.network.NetworkLicenseSystem;

/**
 * Module that configures all the License dependencies. This class is abstract and expects the extending module to
 * supply the implementation types and reload intervals.
 */
public abstract class LicenseModule extends AbstractModule {
  /**
   * Eager singletons are built when the injector is created, not on first lookup. An exception
   * from their construction therefore fails injector creation.
   */
  @SuppressWarnings("unchecked")
  @Override
  protected void configure() {
    bind(LocalLicenseSystem.class).to(DefaultLocalLicenseSystem.class).asEagerSingleton();
    bind(NetworkLicenseSystem.class).to(DefaultNetworkLicenseSystem.class).asEagerSingleton();
    // No scope is given, so Guice creates a new manager and a new metadata manager for each
    // injection.
    bind(LicenseMetaDataManager.class).to(licenseMetaDataManagerType());
    bind(LicenseManager.class).to(licenseManagerType());
    bind(LicenseProvider.class).to(licenseProviderType()).asEagerSingleton();
    // The subclass's provider supplies the URL each time a @LicenseServerURL String is injected.
    bind(String.class).annotatedWith(LicenseServerURL.class).toProvider(licenseServerURLProviderType());
    // Both intervals come from the subclass and are in milliseconds. Injection points read them
    // through these annotations.
    bindConstant().annotatedWith(LicenseLocalReload.class).to(licenseLocalReloadMilliseconds());
    bindConstant().annotatedWith(LicenseNetworkReload.class).to(licenseNetworkReloadMilliseconds());
  }

  /**
   * @return the reload duration in milliseconds the local file system is checked for an updated License file.
   */
  protected abstract int licenseLocalReloadMilliseconds();

  /**
   * @return the reload duration in milliseconds that the remote License server is checked for an updated license.
   */
  protected abstract int licenseNetworkReloadMilliseconds();

  /**
   * @return The License Manager implementation type.
   */
  protected abstract Class<? extends LicenseManager> licenseManagerType();

  /**
   * @return The License meta data manager type.
   */
  protected abstract Class<? extends LicenseMetaDataManager> licenseMetaDataManagerType();

  /**
   * @return The License Provider implementation type. The default is the DefaultLicenseProvider.
   */
  protected Class<? extends LicenseProvider> licenseProviderType() {
    // Override this to substitute another provider. It is still bound as an eager singleton.
    return DefaultLicenseProvider.class;
  }

  /**
   * @return The License Server URL Provider type. The provider should return a String that contains the
   * License Server URL.
   */
  protected abstract Class<? extends Provider<String>> licenseServerURLProviderType();
}
