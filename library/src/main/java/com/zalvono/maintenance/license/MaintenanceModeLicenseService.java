/*
 * Contract for reporting a license status and for validating a given license.
 */
package com.zalvono.maintenance.license;

import com.zalvono.license.v2.domain.License;

public interface MaintenanceModeLicenseService {
    LicenseStatus determineStatus();

    boolean validateLicense(License license);
}
