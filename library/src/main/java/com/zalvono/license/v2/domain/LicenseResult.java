package com.zalvono.license.v2.domain;

/**
 * The outcome of asking for a licence: success with a container, or failure with an error message.
 *
 * @param success   whether a licence was received.
 * @param container the received licence, null on failure.
 * @param error     the error message, null on success.
 */
public record LicenseResult(boolean success, LicenseContainer container, String error) {
}
