package com.zalvono.search;

/**
 * The major versions of the search engine that the clients speak to.
 */
public enum SearchEngineVersion {
  /** Elasticsearch 6.x: typed ({@code _doc}) paths. */
  ELASTICSEARCH_6_X,
  /** Elasticsearch 7.x. */
  ELASTICSEARCH_7_X
}
