/*
 * Checks that DefaultMaintenanceModeLicenseService derives its status only from the id in the
 * stored licence metadata: MISSING_LICENSE_ID when the metadata or its id is null,
 * VALID_LICENSE_ID otherwise. The interactive and silent licence tasks come from the same injector
 * and follow that status, and validateLicense passes the licence to the bound
 * MaintenanceModeLicenseValidator. Store holds both the metadata and the licence text in memory,
 * so a test can set the state directly and read back what was written.
 */
package com.zalvono.maintenance.license;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.zalvono.license.v2.LicenseManager;
import com.zalvono.license.v2.LicenseMetaDataManager;
import com.zalvono.license.v2.domain.License;
import com.zalvono.license.v2.domain.LicenseMetaData;

import java.util.Map;

import org.junit.jupiter.api.Test;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The licence status from stored metadata, and the licence workflow tasks that follow it.
 */
public class DefaultMaintenanceModeLicenseServiceTest {
  /** The licence metadata and text kept in memory, as an application's store would keep them; the web test uses it too. */
  public static class Store implements LicenseMetaDataManager, LicenseManager {
    /**
     * Null until the first update(LicenseMetaData); lookup returns it unchanged, so the service
     * sees a null here on a fresh Store.
     */
    public volatile LicenseMetaData metaData;

    /**
     * Only update(String) writes this field; the web test reads it to check that a refused licence
     * stores no text.
     */
    public volatile String text;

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

  @Test
  void statusFollowsTheStoredIdAndTheTasksFollowTheStatus() {
    Store store = new Store();
    License accepted = new License();
    Injector injector = Guice.createInjector(binder -> {
      binder.bind(LicenseMetaDataManager.class).toInstance(store);
      // The validator accepts a licence only if it is this exact instance, compared by identity,
      // so any other new License is refused.
      binder.bind(MaintenanceModeLicenseValidator.class).toInstance(license -> license == accepted);
      binder.bind(MaintenanceModeLicenseService.class).to(DefaultMaintenanceModeLicenseService.class);
    });
    MaintenanceModeLicenseService service = injector.getInstance(MaintenanceModeLicenseService.class);
    LicenseInteractiveWorkflowTask page = injector.getInstance(LicenseInteractiveWorkflowTask.class);
    LicenseSilentModeWorkflowTask silent = injector.getInstance(LicenseSilentModeWorkflowTask.class);

    assertEquals(LicenseStatus.MISSING_LICENSE_ID, service.determineStatus());
    // While the id is missing, the interactive task returns the path of the page that asks for it,
    // and the silent task returns false.
    assertEquals("/maintenance-mode-missing-license-id", page.perform(false));
    assertFalse(silent.perform());

    store.update(new LicenseMetaData(null, Map.of()));
    // Metadata that exists but holds a null id still counts as missing.
    assertEquals(LicenseStatus.MISSING_LICENSE_ID, service.determineStatus());

    store.update(new LicenseMetaData("id-1", Map.of()));
    assertEquals(LicenseStatus.VALID_LICENSE_ID, service.determineStatus());
    // Once an id is stored, the interactive task returns null (no page needed) and the silent task
    // succeeds.
    assertNull(page.perform(false));
    assertTrue(silent.perform());

    assertTrue(service.validateLicense(accepted));
    assertFalse(service.validateLicense(new License()));
  }

  @Test
  void validateLicenseWithoutAValidatorThrows() {
    Store store = new Store();
    store.update(new LicenseMetaData("id-1", Map.of()));
    // Built without Guice and with a null validator: determineStatus still works, and
    // validateLicense throws UnsupportedOperationException instead of returning a result.
    DefaultMaintenanceModeLicenseService service = new DefaultMaintenanceModeLicenseService(store, null);
    assertEquals(LicenseStatus.VALID_LICENSE_ID, service.determineStatus());
    assertThrows(UnsupportedOperationException.class, () -> service.validateLicense(new License()));
  }
}
