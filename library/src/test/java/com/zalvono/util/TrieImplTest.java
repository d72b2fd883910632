/*
 * Tests a character trie: words are added with data, lookups walk one node per character, contains
 * matches any stored prefix, containsFull only a whole added word, and containsLeafNode only a
 * node without children.
 */
package com.zalvono.util;

import org.junit.jupiter.api.Test;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class TrieImplTest {
  @Test
  public void prefixFullAndLeafLookups() {
    TrieImpl<Integer> root = new TrieImpl<>();
    for (String word : new String[]{"zebra", "car", "mango", "cart", "apple", "ca"}) {
      root.addChildTrie(word, word.length());
    }
    // Stored backward, as the path g-o-d, yet the node's text reads "dog".
    root.addChildTrieReverse("dog", 7);

    for (String word : new String[]{"zebra", "mango", "apple", "car", "ca", "god"}) {
      assertTrue(root.containsFull(word), word);
    }
    assertTrue(root.contains("c"));
    assertFalse(root.containsFull("c"));
    assertFalse(root.contains("cat"));
    assertFalse(root.contains("dog"));
    // The empty string does not count as a prefix.
    assertFalse(root.contains(""));
    assertTrue(root.containsLeafNode("cart"));
    assertFalse(root.containsLeafNode("car"));

    char[] buffer = "xxcarty".toCharArray();
    // From offset 2, length 3 reads "car", length 4 "cart" and length 5 "carty".
    assertTrue(root.containsFull(buffer, 2, 3));
    assertTrue(root.containsLeafNode(buffer, 2, 4));
    assertFalse(root.contains(buffer, 2, 5));
    // Zero characters walk nowhere, so the root itself comes back.
    assertSame(root, root.next(buffer, 0, 0));

    Trie<Integer> cart = root.next("cart");
    assertEquals(4, cart.getData());
    assertEquals("cart", cart.getText());
    assertEquals('t', cart.getCharacter());
    assertSame(cart, root.next("car").next('t'));
    assertEquals("dog", root.next("god").getText());

    // A reverse add ending on an existing node replaces its data only.
    root.addChildTrieReverse("ac", 9);
    assertEquals(9, root.next("ca").getData());
    assertEquals("ca", root.next("ca").getText());
  }
}
