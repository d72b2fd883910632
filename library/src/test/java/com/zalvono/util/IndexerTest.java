/*
 * Tests that Indexer pairs each element of a list with its position, counted from 0, in a stream.
 */
package com.zalvono.util;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import static org.junit.jupiter.api.Assertions.assertEquals;

public class IndexerTest {
  @Test
  public void indexesInOrder() {
    List<String> list = new ArrayList<>(List.of("a", "b"));
    Stream<Indexer.Indexed<String>> indexed = Indexer.index(list);
    list.add("c");
    // Only "a" and "b" come out: "c", added after index was called, is not seen.
    assertEquals(List.of("0:a", "1:b"), indexed.map(i -> i.index + ":" + i.value).collect(Collectors.toList()));
  }
}
