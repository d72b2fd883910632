package com.zalvono.search.client.domain;

/**
 * A request body sent to the search engine as JSON.
 */
public interface ElasticRequest {
}
