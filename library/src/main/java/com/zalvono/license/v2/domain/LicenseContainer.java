package com.zalvono.license.v2.domain;

/**
 * A licence with its text as the licence server sent it.
 *
 * @param license the licence, or null when the text has not been decoded into one.
 * @param text    the licence text, as received.
 */
public record LicenseContainer(License license, String text) {
}
