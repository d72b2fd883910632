/*
 * License check outcomes; the services here only return MISSING_LICENSE_ID or VALID_LICENSE_ID.
 */
package com.zalvono.maintenance.license;

public enum LicenseStatus {
    MISSING_LICENSE_ID,
    INVALID_LICENSE_ID,
    VALID_LICENSE_ID,
    UNKNOWN
}
