package com.zalvono.mybatis;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.google.inject.Guice;
import com.google.inject.name.Names;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class JSONColumnableTest {
  public static class Thing implements JSONColumnable {
    public final Map<String, Object> data = new LinkedHashMap<>();
    @JSONColumn
    public final Map<String, String> labels = new LinkedHashMap<>();
    @JSONColumn
    public final List<String> tags = new ArrayList<>();
    @JSONColumn
    public String name;
    @JSONColumn
    public Settings settings;
    public String id;
  }

  @JsonFilter("excludeFromJSONColumn")
  public static class Settings {
    public String theme;
    @ExcludeFromJSONColumn
    public String secret;
  }

  @BeforeAll
  static void inject() {
    ObjectMapper mapper = new ObjectMapper()
        .setFilterProvider(new SimpleFilterProvider().addFilter("excludeFromJSONColumn", new ExcludeFromJSONColumnFilter()));
    Guice.createInjector(binder -> {
      binder.bind(ObjectMapper.class).annotatedWith(Names.named("DatabaseObjectMapper")).toInstance(mapper);
      binder.requestStaticInjection(JSONColumnService.class);
    });
  }

  @Test
  public void roundTrip() throws Exception {
    Thing thing = new Thing();
    thing.id = "not-a-json-column";
    thing.data.put("count", 3);
    thing.labels.put("color", "red");
    thing.tags.add("a");
    thing.name = "first";
    thing.settings = new Settings();
    thing.settings.theme = "dark";
    thing.settings.secret = "hidden";

    String json = thing.getDataToDatabase();
    assertTrue(json.startsWith("{\"data\":{\"count\":3}"), json);
    assertFalse(json.contains("hidden") || json.contains("not-a-json-column"), json);

    Thing loaded = new Thing();
    loaded.data.put("stale", true);
    loaded.labels.put("size", "big");
    loaded.labels.put("color", "blue");
    loaded.tags.add("z");
    loaded.setDataFromDatabase(json);

    assertEquals(Map.of("count", 3), loaded.data);
    assertEquals(Map.of("size", "big", "color", "red"), loaded.labels);
    assertEquals(List.of("z", "a"), loaded.tags);
    assertEquals("first", loaded.name);
    assertEquals("dark", loaded.settings.theme);
    assertNull(loaded.settings.secret);
    assertNull(loaded.id);
  }
}
