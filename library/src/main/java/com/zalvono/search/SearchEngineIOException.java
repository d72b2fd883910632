package com.zalvono.search;

import java.io.IOException;

/**
 * Thrown when reading a response or an index configuration file fails.
 */
public class SearchEngineIOException extends SearchEngineException {
  /**
   * @param cause The cause.
   */
  public SearchEngineIOException(IOException cause) {
    super(cause);
  }
}
