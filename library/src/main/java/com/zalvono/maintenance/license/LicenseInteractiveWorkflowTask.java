/*
 * Chooses the maintenance page for the license step from the license service's status: any status
 * other than VALID_LICENSE_ID yields the missing-license-id page path, and null means no page is
 * needed.
 */
package com.zalvono.maintenance.license;

import com.google.inject.Inject;
import com.zalvono.maintenance.MaintenanceModeInteractiveWorkflowTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseInteractiveWorkflowTask implements MaintenanceModeInteractiveWorkflowTask {

    private static final Logger logger = LoggerFactory.getLogger(LicenseInteractiveWorkflowTask.class);

    private final MaintenanceModeLicenseService licenseService;

    @Inject
    public LicenseInteractiveWorkflowTask(MaintenanceModeLicenseService licenseService) {
        this.licenseService = licenseService;
    }

    @Override
    public String perform(boolean verbose) {
        LicenseStatus status = licenseService.determineStatus();
        // INVALID_LICENSE_ID and UNKNOWN also lead to the missing-license-id page.
        if (status != LicenseStatus.VALID_LICENSE_ID) {
            return "/maintenance-mode-missing-license-id";
        }

        return null;
    }
}
