/*
 * Contract for creating a named index through an Elasticsearch RestClient, returning the raw
 * response or throwing SearchEngineException.
 */
package com.zalvono.maintenance.search;

import com.zalvono.search.SearchEngineException;

import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;

public interface MaintenanceModeIndexInitializer {
  Response initializeIndex(RestClient client, String indexName) throws SearchEngineException;
}
