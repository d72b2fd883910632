/*
 * License service that always reports VALID_LICENSE_ID and accepts every license, so both license
 * workflow tasks always pass with it.
 */
package com.zalvono.maintenance.license;

import com.zalvono.license.v2.domain.License;

public class NonMaintenanceModeLicenseService implements MaintenanceModeLicenseService {
    @Override
    public LicenseStatus determineStatus() {
        return LicenseStatus.VALID_LICENSE_ID;
    }

    @Override
    public boolean validateLicense(License license) {
        return true;
    }
}
