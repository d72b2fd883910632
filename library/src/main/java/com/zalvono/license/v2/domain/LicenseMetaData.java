package com.zalvono.license.v2.domain;

import java.util.Map;

/**
 * The stored licence metadata: the licence id and other data.
 */
public class LicenseMetaData {
  /**
   * The licence id.
   */
  public final String id;

  /**
   * Other data stored with the id.
   */
  public final Map<String, Object> data;

  /**
   * @param id   the licence id.
   * @param data other data stored with the id.
   */
  public LicenseMetaData(String id, Map<String, Object> data) {
    this.id = id;
    this.data = data;
  }
}
