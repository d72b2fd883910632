package com.zalvono.search;

import java.io.IOException;

/**
 * Thrown when a response payload is invalid or malformed.
 */
public class SearchEngineResponseException extends SearchEngineException {
  /**
   * @param cause The cause.
   */
  public SearchEngineResponseException(IOException cause) {
    super(cause);
  }
}
