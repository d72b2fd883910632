/*
 * Tests a map keyed by char that grows past its starting capacity of 4 to hold ten entries, and
 * answers null for an absent key.
 */
package com.zalvono.util;

import org.junit.jupiter.api.Test;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

public class CharacterMapTest {
  @Test
  public void putAndGetPastCapacity() {
    CharacterMap<String> map = new CharacterMap<>(4);
    for (char c = 'a'; c <= 'j'; c++) {
      map.put(c, String.valueOf(c).toUpperCase());
    }
    for (char c = 'a'; c <= 'j'; c++) {
      assertEquals(String.valueOf(c).toUpperCase(), map.get(c));
    }
    assertEquals(10, map.size());
    assertNull(map.get('z'));

    // A repeated key is appended behind the first one, which get keeps returning.
    map.put('a', "again");
    assertEquals("A", map.get('a'));
    // size counts both entries under 'a'.
    assertEquals(11, map.size());
  }
}
