/*
 * Supplies one authentication key cache, backed by the injected loader, to whatever registers
 * caches through the CacheFactory contract.
 */
package com.zalvono.authentication.api.service;

import com.google.inject.Inject;
import com.zalvono.cache.Cache;
import com.zalvono.cache.CacheFactory;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class AuthenticationKeyCacheFactory implements CacheFactory {
  /**
   * Shared by every cache that build creates.
   */
  private final AuthenticationKeyCacheLoader authenticationKeyCacheLoader;

  @Inject
  public AuthenticationKeyCacheFactory(AuthenticationKeyCacheLoader authenticationKeyCacheLoader) {
    this.authenticationKeyCacheLoader = authenticationKeyCacheLoader;
  }

  /**
   * @return a map of cache names and Cache instances to register
   */
  public Map<String, Cache<?, ?>> build() {
    // Each call makes a new cache, returned in an immutable one-entry map keyed
    // "AuthenticationKey"; the last argument passes 60 seconds as 60000 milliseconds.
    return Collections.singletonMap("AuthenticationKey", new AuthenticationKeyCache(authenticationKeyCacheLoader, "AuthenticationKey Cache", TimeUnit.SECONDS.toMillis(60)));
  }
}
