/*
 * Contract for deciding whether one given license is valid.
 */
package com.zalvono.maintenance.license;

import com.zalvono.license.v2.domain.License;

public interface MaintenanceModeLicenseValidator {
    boolean isValid(License license);
}
