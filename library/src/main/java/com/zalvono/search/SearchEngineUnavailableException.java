package com.zalvono.search;

/**
 * Thrown when the search engine cannot be reached or a request body cannot be written.
 */
public class SearchEngineUnavailableException extends SearchEngineException {
  /**
   * @param cause The cause.
   */
  public SearchEngineUnavailableException(Throwable cause) {
    super(cause);
  }
}
