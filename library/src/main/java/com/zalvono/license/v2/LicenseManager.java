package com.zalvono.license.v2;

/**
 * Stores the licence text. The application implements it.
 */
public interface LicenseManager {
  /**
   * Stores the licence text as downloaded.
   *
   * @param text the licence text.
   */
  void update(String text);
}
