package com.zalvono.license.v2;

import com.zalvono.license.v2.domain.LicenseMetaData;

/**
 * Reads and stores the licence metadata (the licence id). The application implements it.
 */
public interface LicenseMetaDataManager {
  /**
   * @return the stored metadata, or null when none is stored.
   */
  LicenseMetaData lookup();

  /**
   * Stores the metadata.
   *
   * @param metaData the metadata to store.
   */
  void update(LicenseMetaData metaData);
}
