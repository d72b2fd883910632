/*
 * Tests a keyed tree node: children are found by key through next, each child links back to its
 * parent, and adding under a key already present returns the existing child.
 */
package com.zalvono.util;

import org.junit.jupiter.api.Test;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class BTreeNodeTest {
  @Test
  public void children() {
    BTreeNode<String> root = new BTreeNode<>(null, false, null);
    assertNull(root.next(1));
    BTreeNode<String> one = root.addChild(1, false, "one");
    BTreeNode<String> two = one.addChild(2, true, "two");
    assertSame(two, root.next(1).next(2));
    assertSame(root, one.parent());
    assertNull(root.next(2));
    assertEquals("two", two.getData());
    assertFalse(one.isEndOfSequence());

    // An existing child is kept with its data; its end-of-sequence flag can only turn on.
    assertSame(one, root.addChild(1, true, "other"));
    assertEquals("one", one.getData());
    root.addChild(1, false, null);
    assertTrue(one.isEndOfSequence());
    // This node equals the child under key 2 although its data, flag and parent all differ.
    assertEquals(two, new BTreeNode<>(2, false, null));
  }
}
