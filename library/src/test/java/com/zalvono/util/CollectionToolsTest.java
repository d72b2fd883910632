/*
 * Tests static helpers that build maps, lists and sets from varargs, read positions from
 * iterables, compare collections, and turn collections and maps into text and back.
 */
package com.zalvono.util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class CollectionToolsTest {
  @Test
  public void maps() {
    // Keys and values alternate; a repeated key takes its later value, so "a" ends as "3".
    assertEquals(Map.of("a", "3", "b", "2"), CollectionTools.map("a", "1", "b", "2", "a", "3"));
    assertEquals(Map.of("a", 1, "b", 2), CollectionTools.map(new Pair<>("a", 1), new Pair<>("b", 2)));
    assertEquals(Map.of("a", "1"), CollectionTools.mapIgnoreNullValues("a", "1", "b", null));
    // Key 1 and key "1" end as one key "1" holding the later value "y".
    assertEquals(Map.of("1", "y"), CollectionTools.mapNV(1, "x", "1", "y"));
    // The linked maps keep argument order.
    assertEquals(List.of(Map.entry("k", "v"), Map.entry("a", "b")), new ArrayList<>(CollectionTools.lmap("k", "v", "a", "b").entrySet()));
    assertEquals(List.of(Map.entry("k", 1), Map.entry("a", 2)), new ArrayList<>(CollectionTools.lmap(new Pair<>("k", 1), new Pair<>("a", 2)).entrySet()));

    // An odd argument count leaves a key without a value and is refused.
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> CollectionTools.map("a", "1", "b"));
    assertTrue(e.getMessage().startsWith("The number of values passed into map must be even"));
    assertThrows(IllegalArgumentException.class, () -> CollectionTools.mapNV("a"));
    assertThrows(IllegalArgumentException.class, () -> CollectionTools.mapIgnoreNullValues("a"));
  }

  @Test
  public void listsAndSets() {
    String[] values = {"b", "a"};
    assertSame(values, CollectionTools.array(values));
    // The list is a new, growable copy: it keeps "b" after values[0] changes and accepts "c".
    List<String> list = CollectionTools.list(values);
    values[0] = "z";
    list.add("c");
    assertEquals(List.of("b", "a", "c"), list);
    assertEquals(new LinkedList<>(List.of("b", "a")), CollectionTools.llist("b", "a"));
    assertEquals(Set.of("a", "b"), CollectionTools.set("a", "b", "a"));
    assertEquals(Set.of("a", "b", "c"), CollectionTools.set(Set.of("a", "b"), Set.of("c")));
    // sset sorts its elements and drops the duplicate "a".
    assertEquals(List.of("a", "b", "c"), new ArrayList<>(CollectionTools.sset("c", "a", "b", "a")));

    assertEquals("b", CollectionTools.get(List.of("a", "b"), 1));
    // Position 3 is past the only element, so the default comes back.
    assertEquals("x", CollectionTools.get(List.of("a"), 3, "x"));
    IndexOutOfBoundsException e = assertThrows(IndexOutOfBoundsException.class, () -> CollectionTools.get(List.of("a", "b"), 5));
    assertEquals("Requested position of [5] is out of bounds. Iterable size is [2]", e.getMessage());

    // One-way containment after a size check: duplicate counts are not compared.
    assertTrue(CollectionTools.equals(List.of("a", "a", "b"), List.of("a", "b", "b")));
    assertFalse(CollectionTools.equals(List.of("a"), List.of("a", "b")));
    assertTrue(CollectionTools.containsAtLeastOne(List.of("a", "b"), List.of("x", "b")));
    assertFalse(CollectionTools.containsAtLeastOne(List.of("a"), List.of()));
    // Elements are compared in order: "b" before "c" makes the result negative.
    assertTrue(CollectionTools.compare(List.of("a", "b"), List.of("a", "c")) < 0);
    // Lists of different sizes compare as 0 here whatever they hold.
    assertEquals(0, CollectionTools.compare(List.of("a"), List.of("b", "c")));
  }

  @Test
  public void strings() {
    assertEquals("a-1-c", CollectionTools.join(List.of("a", 1, "c"), "-"));
    assertEquals("", CollectionTools.join(null, "-"));
    assertEquals("a\nb", CollectionTools.collectionToString(List.of("a", "b")));
    // Each map entry ends with a newline, while the collection form only puts one between
    // elements.
    assertEquals("a=1\nb=2\n", CollectionTools.mapToString(new TreeMap<>(Map.of("b", "2", "a", "1"))));
    // Lines are trimmed and blank ones dropped, for \r\n line ends as well.
    assertEquals(List.of("a", "b"), CollectionTools.stringToCollection(" a \r\n\r\nb"));

    // Parsed like a properties file: spaces around = are dropped, # lines are skipped, and a
    // trailing backslash joins the next line without its leading spaces, so "1" and "more" give
    // "1more"; the result is a TreeMap, sorted by key.
    TreeMap<String, String> map = CollectionTools.stringToMap("b = 2\n# note\na=1\\\n  more\n");
    assertEquals(Map.of("a", "1more", "b", "2"), map);
    assertEquals("a", map.firstKey());
    assertTrue(CollectionTools.stringToMap(null).isEmpty());
  }
}
