/*
 * Reports a license status from stored license metadata and hands license validation to an
 * injected validator. The status check and validation are separate: determineStatus never consults
 * the validator.
 */
package com.zalvono.maintenance.license;

import com.google.inject.Inject;
import com.zalvono.license.v2.LicenseMetaDataManager;
import com.zalvono.license.v2.domain.License;
import com.zalvono.license.v2.domain.LicenseMetaData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultMaintenanceModeLicenseService implements MaintenanceModeLicenseService {

    private static final Logger logger = LoggerFactory.getLogger(DefaultMaintenanceModeLicenseService.class);

    private final LicenseMetaDataManager licenseMetaDataManager;

    private final MaintenanceModeLicenseValidator licenseValidator;


    @Inject
    public DefaultMaintenanceModeLicenseService(LicenseMetaDataManager licenseMetaDataManager, MaintenanceModeLicenseValidator licenseValidator) {
        this.licenseMetaDataManager = licenseMetaDataManager;
        this.licenseValidator = licenseValidator;
    }

    @Override
    public LicenseStatus determineStatus() {
        LicenseMetaData metaData = licenseMetaDataManager.lookup();
        // VALID_LICENSE_ID only means metadata exists and carries an id; the license itself is not
        // validated here, so only MISSING_LICENSE_ID or VALID_LICENSE_ID can come back.
        return metaData != null && metaData.id != null
            ? LicenseStatus.VALID_LICENSE_ID
            : LicenseStatus.MISSING_LICENSE_ID;
    }

    @Override
    public boolean validateLicense(License license) {
        // With no validator, validation throws UnsupportedOperationException instead of answering
        // false.
        if (licenseValidator == null) {
            throw new UnsupportedOperationException("A license validator has not been provided. Unable to validate the license.");
        }
        return licenseValidator.isValid(license);
    }
}
