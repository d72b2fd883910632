package com.zalvono.util;

/**
 * A simple hash map that is sized in powers of 2 and uses a linked list to handle collisions. The length of the hash
 * table is static and no dynamic resizing or load factors are used.
 * <p>
 * This class is generally used when you have a-priori information about the number of entries that will be placed into
 * the map and want to trade off memory for performance.
 *
 * @param <T> The type of the data being stored in this map.
 */
public class CharacterMap<T> {
  /**
   * Buckets hold singly linked chains. Both fields are package-private and not encapsulated.
   */
  Entry[] map;

  int size;

  /**
   * Instantiates a new Character map.
   *
   * @param capacity The capacity of the hash table. Should be a power of two, since the index is computed by masking
   *                 the key with {@code capacity - 1}.
   */
  public CharacterMap(int capacity) {
    // Capacity must be at least 1, or every index computation fails. With 16 buckets, 'A' (65)
    // maps to 65 & 15 = 1.
    this.map = new Entry[capacity];
  }

  /**
   * Returns a value for the given key or null if the key is not present in the map.
   *
   * @param key The key.
   * @return The value or null.
   */
  @SuppressWarnings("unchecked")
  public T get(char key) {
    int index = index(key);
    Entry entry = map[index];
    // The first matching entry in the chain wins. Because put appends, that is the earliest value
    // inserted for the key.
    while (entry != null) {
      if (entry.c == key) {
        break;
      }

      entry = entry.next;
    }

    if (entry == null) {
      return null;
    }

    return (T) entry.t;
  }

  /**
   * Inserts a new entry into the map. Existing entries for the same key are not replaced.
   *
   * @param key   The key.
   * @param value The value.
   */
  public void put(char key, T value) {
    int index = index(key);
    Entry entry = map[index];
    // New entries are appended at the tail without checking for the key. A repeated key adds an
    // entry that get never reaches.
    if (entry == null) {
      map[index] = new Entry(key, value);
    } else {
      while (entry.next != null) {
        entry = entry.next;
      }

      entry.next = new Entry(key, value);
    }

    // Counts calls to put, not distinct keys.
    size++;
  }

  /**
   * Returns the size of the map. Which is the number of keys that have been inserted.
   *
   * @return the size of the map.
   */
  public int size() {
    return size;
  }

  /**
   * Hash function that turns a key into an index into the hash table by masking it with the table length minus one.
   * This only distributes keys correctly when the table length is a power of two.
   *
   * @param key The key for which to generate an index.
   * @return The index.
   */
  private int index(char key) {
    return key & (map.length - 1);
  }

  /**
   * A generic map entry.
   */
  @SuppressWarnings("WeakerAccess")
  public static class Entry {
    public final char c;

    public final Object t;

    public Entry next;

    public Entry(char c, Object t) {
      this.c = c;
      this.t = t;
    }
  }
}
