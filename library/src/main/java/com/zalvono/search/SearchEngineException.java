package com.zalvono.search;

/**
 * The base of the search engine failures. Unchecked.
 */
public class SearchEngineException extends RuntimeException {
  /**
   * @param message The message.
   */
  public SearchEngineException(String message) {
    super(message);
  }

  /**
   * @param message The message.
   * @param cause   The cause.
   */
  public SearchEngineException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * @param cause The cause.
   */
  public SearchEngineException(Throwable cause) {
    super(cause);
  }
}
