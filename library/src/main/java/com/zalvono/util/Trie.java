/*
 * Lookup interface for a character trie whose nodes carry data; each query takes a String or the
 * chars from start for length chars of a buffer.
 */
package com.zalvono.util;

public interface Trie<T> {
  boolean contains(String word);

  boolean contains(char[] buffer, int start, int length);

  boolean containsFull(String word);

  boolean containsFull(char[] buffer, int start, int length);

  boolean containsLeafNode(String word);

  boolean containsLeafNode(char[] buffer, int start, int length);

  char getCharacter();

  T getData();

  String getText();

  boolean isLeafNode();

  boolean isPartial();

  Trie<T> next(char c);

  Trie<T> next(String word);

  Trie<T> next(char[] buffer, int start, int length);
}
