package com.zalvono.search;

import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseException;

/**
 * Thrown when the search engine answers a request with an error status. Keeps the status and the response.
 */
public class SearchEngineRequestFailedException extends SearchEngineException {
  /**
   * The error response.
   */
  public final Response response;

  /**
   * The HTTP status code of the response.
   */
  public final int statusCode;

  /**
   * @param cause The client's exception, which holds the response.
   */
  public SearchEngineRequestFailedException(ResponseException cause) {
    super(cause.getMessage(), cause);
    this.response = cause.getResponse();
    this.statusCode = response.getStatusLine().getStatusCode();
  }
}
