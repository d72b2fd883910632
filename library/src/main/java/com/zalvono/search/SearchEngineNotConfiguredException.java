package com.zalvono.search;

/**
 * Thrown when a request is made without a search engine client.
 */
public class SearchEngineNotConfiguredException extends SearchEngineException {
  /**
   * Creates the exception.
   */
  public SearchEngineNotConfiguredException() {
    super("The search engine is not configured");
  }
}
