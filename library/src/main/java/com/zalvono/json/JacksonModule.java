package com.zalvono.json;

import com.fasterxml.jackson.databind.module.SimpleModule;

/**
 * The Jackson module the search clients register on their object mappers. Nothing they send needs a custom
 * serializer, so it adds none.
 */
public class JacksonModule extends SimpleModule {
  /**
   * Creates the module.
   */
  public JacksonModule() {
    super("ZalvonoJacksonModule");
  }
}
