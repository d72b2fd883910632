package com.zalvono.search.client.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * A bulk request: each entry is a body that is sent as one line of newline-delimited JSON.
 */
public class BulkRequest {
  /**
   * The bodies, in order (action lines and documents).
   */
  public List<Object> requests = new ArrayList<>();
}
