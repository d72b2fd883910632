/*
 * A character trie in which each node holds one char, a children array kept sorted by that char,
 * and optional data and text set on the node where an inserted word ends. Words are inserted
 * forwards or from their last char back to their first, creating any missing nodes along the path.
 * Lookups start at a node and follow next(char), which binary-searches the sorted children. A node
 * with null data is partial, and a node whose children array was never created is a leaf.
 */
package com.zalvono.util;

import java.util.Arrays;

public class TrieImpl<T> implements Trie<T>, Comparable<TrieImpl<T>> {
  /**
   * Incremented by both constructors and shared by every trie of every type parameter; nothing
   * resets it.
   */
  public static int count = 0;
  /**
   * Counts only nodes given non-null data at construction; data set later through setData or
   * addChildTrie leaves it unchanged.
   */
  public static int nonPartialCount = 0;
  final TrieImpl<T> parent;
  TrieImpl<T>[] children;
  private final char character;
  private T data;
  private String text;

  public TrieImpl() {
    count++;
    character = 0;
    data = null;
    parent = null;
  }

  public TrieImpl(TrieImpl<T> parent, char character, T data, String text) {
    this.character = character;
    this.data = data;
    this.parent = parent;
    this.text = text;
    count++;
    if (data != null) {
      nonPartialCount++;
    }
  }

  /**
   * Only the node for the last char receives data and text, and an existing node there has both
   * overwritten. For example, adding "ab" and then "abc" reuses a and b and creates only c. An
   * empty string adds nothing.
   */
  public void addChildTrie(String text, T data) {
    TrieImpl<T> trie = this;
    char[] characters = text.toCharArray();
    for (int i = 0; i < characters.length; i++) {
      char c = characters[i];
      TrieImpl<T> next = trie.next(c);
      if (next == null) {
        TrieImpl<T> child = new TrieImpl<T>(trie, c, i == characters.length - 1 ? data : null, i == characters.length - 1 ? text : null);
        trie.addChildTrie(child);
        next = child;
      } else if (i == characters.length - 1) {
        next.text = text;
        next.data = data;
      }

      trie = next;
    }
  }

  /**
   * Grows the array by one slot and re-sorts it each time, keeping the order binarySearch relies
   * on; duplicates are not checked here, so callers test next(c) first.
   */
  public void addChildTrie(TrieImpl<T> child) {
    if (children == null) {
      children = new TrieImpl[1];
    } else {
      TrieImpl<T>[] temp = new TrieImpl[children.length + 1];
      System.arraycopy(children, 0, temp, 0, children.length);
      children = temp;
    }

    children[children.length - 1] = child;
    Arrays.sort(children);
  }

  /**
   * "ab" is stored as b then a, and data lands on the node for the first char. An existing node
   * only has its data replaced, while its text stays as it was.
   */
  public void addChildTrieReverse(String text, T data) {
    TrieImpl<T> trie = this;
    char[] characters = text.toCharArray();
    for (int i = characters.length - 1; i >= 0; i--) {
      char c = characters[i];
      TrieImpl<T> next = trie.next(c);
      if (next == null) {
        TrieImpl<T> child = new TrieImpl<T>(trie, c, i == 0 ? data : null, i == 0 ? text : null);
        trie.addChildTrie(child);
        next = child;
      } else if (i == 0) {
        next.setData(data);
      }

      trie = next;
    }
  }

  @Override
  public int compareTo(TrieImpl<T> ts) {
    // This is just the char values subtracted from each other
    return character - ts.character;
  }

  @Override
  public boolean contains(String text) {
    return next(text) != null;
  }

  @Override
  public boolean contains(char[] characters, int offset, int length) {
    return next(characters, offset, length) != null;
  }

  @Override
  public boolean containsFull(String text) {
    Trie<T> next = next(text);

    return next != null && !next.isPartial();
  }

  @Override
  public boolean containsFull(char[] characters, int offset, int length) {
    Trie<T> next = next(characters, offset, length);

    return next != null && !next.isPartial();
  }

  @Override
  public boolean containsLeafNode(String text) {
    Trie<T> next = next(text);

    return next != null && next.isLeafNode();
  }

  @Override
  public boolean containsLeafNode(char[] characters, int offset, int length) {
    Trie<T> next = next(characters, offset, length);

    return next != null && next.isLeafNode();
  }

  @Override
  public char getCharacter() {
    return character;
  }

  @Override
  public T getData() {
    return data;
  }

  public void setData(T data) {
    this.data = data;
  }

  @Override
  public String getText() {
    return text;
  }

  /**
   * Once any child is added the array is non-null, so the node is no longer a leaf.
   */
  @Override
  public boolean isLeafNode() {
    return children == null;
  }

  @Override
  public boolean isPartial() {
    return data == null;
  }

  /**
   * Use a binary search to find the next node. The children are
   * sorted in addChildTrie and the array is resized on each child addition.
   */
  @Override
  public TrieImpl<T> next(char character) {
    int pos = binarySearch(children, character);
    if (pos >= 0) {
      return children[pos];
    }

    return null;
  }

  @Override
  public Trie<T> next(char[] characters, int offset, int length) {
    // Only an empty array is rejected; a zero length with a non-empty array skips the loop and
    // returns this node.
    if (characters.length == 0) {
      return null;
    }

    Trie<T> trie = this;
    for (int i = offset; i < offset + length; i++) {
      trie = trie.next(characters[i]);
      if (trie == null) {
        return null;
      }
    }

    return trie;
  }

  @Override
  public Trie<T> next(String text) {
    char[] characters = text.toCharArray();
    // An empty string yields null, so contains("") is false.
    if (characters.length == 0) {
      return null;
    }

    Trie<T> trie = this;
    for (char c : characters) {
      trie = trie.next(c);
      if (trie == null) {
        return null;
      }
    }

    return trie;
  }

  @Override
  public String toString() {
    return "char:" + character + ", partial:" + partial() + ", text:" + getText();
  }

  private int binarySearch(TrieImpl<T>[] array, char c) {
    if (array == null) {
      return -1;
    }

    int min = 0;
    int max = array.length - 1;
    int current;
    while (min <= max) {
      current = (min + max) >> 1;
      int markerChar = array[current].character;
      int difference = markerChar - c;

      if (difference < 0) {
        min = current + 1;
      } else if (difference > 0) {
        max = current - 1;
      } else {
        return current;
      }
    }
    // Returns minus the insertion point minus one, so next treats any negative result as absent.
    return -(min + 1);
  }

  /**
   * Recurses up to the root, which adds "", so the result is the chars along the path;
   * reverse-inserted words come out backwards.
   */
  private String partial() {
    if (parent == null) {
      return "";
    }

    return parent.partial() + character;
  }
}
