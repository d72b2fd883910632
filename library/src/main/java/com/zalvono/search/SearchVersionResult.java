package com.zalvono.search;

/**
 * The part of the search engine's {@code GET /} answer that the clients read.
 */
public class SearchVersionResult {
  /**
   * The version object.
   */
  public Version version;

  /**
   * The version object of the answer.
   */
  public static class Version {
    /**
     * The version number, for example {@code 7.17.28}.
     */
    public String number;
  }
}
