/*
 * Tests a builder of maps that keep insertion order, filled from alternating key and value
 * arguments or from chained put calls.
 */
package com.zalvono.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

public class MapBuilderTest {
  @Test
  public void buildsInInsertionOrder() {
    Map<String, String> map = MapBuilder.map("b", "1", "a", "2", "b", "3");
    // The repeated "b" keeps its first place but takes the later value "3".
    assertEquals(List.of("b", "a"), new ArrayList<>(map.keySet()));
    assertEquals("3", map.get("b"));
    assertThrows(IllegalArgumentException.class, () -> MapBuilder.map("a"));

    MapBuilder<String, Integer> builder = new MapBuilder<String, Integer>().put("y", 1).put("x", 2);
    // map() hands back the builder's own field, not a copy.
    assertSame(builder.map, builder.map());
    assertEquals(List.of("y", "x"), new ArrayList<>(builder.map().keySet()));
  }
}
