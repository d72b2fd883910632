/*
 * Checks the license without user interaction and gives a pass or fail result instead of a page
 * path: true only when the service reports VALID_LICENSE_ID, false for every other status.
 */
package com.zalvono.maintenance.license;

import com.google.inject.Inject;
import com.zalvono.maintenance.MaintenanceModeSilentModeWorkflowTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseSilentModeWorkflowTask implements MaintenanceModeSilentModeWorkflowTask {

    private static final Logger logger = LoggerFactory.getLogger(LicenseSilentModeWorkflowTask.class);

    private final MaintenanceModeLicenseService configurationService;

    @Inject
    public LicenseSilentModeWorkflowTask(MaintenanceModeLicenseService configurationService) {
        this.configurationService = configurationService;
    }

    @Override
    public boolean perform() {
        LicenseStatus status = configurationService.determineStatus();
        if (status == LicenseStatus.VALID_LICENSE_ID) {
            return true;
        }

        return false;
    }
}
