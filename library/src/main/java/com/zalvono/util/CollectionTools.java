package com.zalvono.util;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Useful for quickly working with JDK Collections.
 */
@SuppressWarnings("varargs")
public class CollectionTools {

  /**
   * <p>
   * Useful for quickly creating arrays.
   * </p>
   * <p>
   * <strong>Example</strong> code:
   * <pre class="javaCodeSnippet"><code>
   * String[] names = array("apple", "pear", "plum");
   * </code></pre>
   * </p>
   *
   * @param elements the elements of the array
   * @return an array of type T built from the elements passed in
   */
  @SafeVarargs
  public static <T> T[] array(T... elements) {
    // Returns the varargs array itself. If the caller passes an existing array, that same array
    // comes back.
    return elements;
  }

  /**
   * <p>
   * Returns a String representation of a Collection of strings, one element per line.
   * </p>
   *
   * @param collection the collection that is to be converted to a String.
   * @return a String representation of that collection.
   */
  public static String collectionToString(Collection<String> collection) {
    if (collection == null || collection.size() == 0) {
      return "";
    } else {
      // Lines are separated by newlines, with no trailing newline. A null element is written as
      // "null".
      return String.join("\n", collection);
    }
  }

  /**
   * Compares two sorted collections lexically.
   *
   * @param c1 A sorted collection.
   * @param c2 A sorted collection.
   * @return 0 if they are equal or differ in size, otherwise the result of the first non-zero element comparison.
   */
  public static <T extends Comparable<T>> int compare(Collection<T> c1, Collection<T> c2) {
    // Collections of different sizes also return 0, so 0 does not imply equality. Equal sizes
    // guarantee that i2 has an element whenever i1 does.
    if (c1.size() == c2.size()) {
      Iterator<T> i1 = c1.iterator();
      Iterator<T> i2 = c2.iterator();
      while (i1.hasNext()) {
        int result = i1.next().compareTo(i2.next());
        if (result != 0) {
          return result;
        }
      }
    }
    return 0;
  }

  /**
   * <p>
   * Determines if a Collection contains at least one of the Objects passed to the array.
   * </p>
   *
   * @param items  a Collection or List
   * @param values one or more objects to check if they exist within the list.
   * @param <T>    the generic type of the Collection
   * @return true if at least one of the Objects in values exist within items.
   */
  public static <T> boolean containsAtLeastOne(Collection<T> items, Collection<T> values) {
    // An empty values collection returns false. A null argument throws.
    for (T item : values) {
      if (items.contains(item)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Checks that the contents of collection c1 contain the same objects as the contents of c2.
   *
   * @param c1 a Collection or List
   * @param c2 a Collection or List
   * @return true if the c1 contains the same elements as c2.
   */
  public static boolean equals(Collection<?> c1, Collection<?> c2) {
    // Containment is checked in one direction only, after the sizes match, and duplicate counts
    // are not compared. [a, a, b] and [a, b, b] therefore return true.
    if (c1.size() != c2.size()) {
      return false;
    }

    for (Object o : c1) {
      if (!c2.contains(o)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns the element at the given position in the given iterable. If the position is out of bounds, an {@code
   * IndexOutOfBoundsException} will be thrown.
   *
   * @param iterable The iterable. Cannot be null.
   * @param position The position.
   * @param <T>      The type of object held by the iterable.
   * @return The object at the given position in the iterable.
   * @throws IndexOutOfBoundsException If the position is out of bounds.
   * @throws NullPointerException      If the iterable is null.
   */
  public static <T> T get(Iterable<T> iterable, int position) {
    T value = null;
    Iterator<T> it = iterable.iterator();
    // Consumes position + 1 elements. A negative position skips the loop and returns null.
    for (int i = 0; i <= position; i++) {
      if (!it.hasNext()) {
        // The reported size is the number of elements consumed before running out. A 2-element
        // iterable asked for position 5 reports 2.
        throw new IndexOutOfBoundsException(
            "Requested position of [" + position + "] is out of bounds. Iterable size is [" + i + "]");
      }
      value = it.next();
    }

    return value;
  }

  /**
   * Returns the element at the given position in the given iterable. If the position is out of bounds,
   * the supplied default value will be returned.
   *
   * @param iterable     The iterable. Cannot be null.
   * @param position     The position.
   * @param defaultValue The default value.
   * @param <T>          The type of object held by the iterable.
   * @return The iterable value at the given position or the default value if there is no value at that position.
   * @throws NullPointerException If iterable is null.
   */
  public static <T> T get(Iterable<T> iterable, int position, T defaultValue) {
    T value = null;
    Iterator<T> it = iterable.iterator();
    // A negative position returns null, not the default value. A stored null element is also
    // returned as null.
    for (int i = 0; i <= position; i++) {
      if (!it.hasNext()) {
        return defaultValue;
      }
      value = it.next();
    }

    return value;
  }

  /**
   * <p>
   * Joins the elements of {@code collection} together with a specified {@code joiner}.
   * </p>
   * <pre class="javaCodeSnippet"><code>
   * Set&lt;String&gt; values = new HashSet&lt;&gt;();
   * values.add("America");
   * values.add("Mexi");
   * values.add("Portugal");
   * values.add("Canada");
   * values.add("Brazil");
   * join(values, "-"); // Brazil-Mexi-Canada-Portugal-America
   * </code></pre>
   *
   * @param collection the collection that contains the elements to be concatenated.
   * @param joiner     the string used to separate each element in the array.
   * @return an empty string if the collection is null or empty, otherwise all elements of the list joined by a
   * specified joiner.
   */
  public static String join(Collection collection, String joiner) {
    if (collection == null || collection.isEmpty()) {
      return "";
    }

    StringBuilder builder = new StringBuilder();
    Iterator iterator = collection.iterator();
    while (iterator.hasNext()) {
      // A null element throws a NullPointerException here. The joiner goes only between elements.
      builder.append(iterator.next().toString());
      if (iterator.hasNext()) {
        builder.append(joiner);
      }
    }

    return builder.toString();
  }

  /**
   * <p>
   * Useful for quickly creating lists.
   * </p>
   * <strong>Example</strong> code:
   * <pre class="javaCodeSnippet"><code>
   * List&lt;String&gt; names = list("apple", "pear", "plum");
   * assert names.size() == 3;
   * </code></pre>
   *
   * @param elements the elements of the list.
   * @return a list of type T built from the elements passed in
   * @throws NullPointerException if the parameter {@code elements} is null
   */
  @SafeVarargs
  public static <T> List<T> list(T... elements) {
    // The result is a new, mutable ArrayList. Later changes to the array do not affect it.
    List<T> list = new ArrayList<>(elements.length);
    Collections.addAll(list, elements);
    return list;
  }

  /**
   * <p>
   * Useful for quickly creating linked lists.
   * </p>
   * <strong>Example</strong> code:
   * <pre class="javaCodeSnippet"><code>
   * LinkedList&lt;String&gt; names = CollectionTools.llist("apple", "pear", "plum");
   * assert names.size() == 3;
   * </code></pre>
   *
   * @param elements the elements of the list.
   * @return a list of type T built from the elements passed in
   * @throws NullPointerException if the parameter {@code elements} is null
   */
  @SafeVarargs
  public static <T> LinkedList<T> llist(T... elements) {
    LinkedList<T> list = new LinkedList<>();
    Collections.addAll(list, elements);
    return list;
  }

  /**
   * Useful for quickly creating a linked Map containing the key and value passed.
   * <p>
   * For example:
   * <pre class="javaCodeSnippet"><code>
   * Map&lt;String, String&gt; colorMap = lmap("apple", "red");
   * assert colorMap.get("apple").equals("red");
   * assert colorMap.size() == 1;
   * </code></pre>
   *
   * @param elements The elements that will comprise the map. Note that while this is a var args parameter, you must
   *                 pass an equal number of keys and values in order for this to work correctly. (i.e. the length of
   *                 this array must be even and the key/value pairs are in order: "key1", "value1", "key2", "value2",
   *                 etc).
   * @return The linked HashMap of key-value pairs passed in of types T
   */
  public static <T> Map<T, T> lmap(T... elements) {
    // Entries are copied from the map built by map, which keeps argument order.
    return new LinkedHashMap<>(map(elements));
  }

  /**
   * Useful for quickly creating a linked Map containing the key value pairs passed.
   * <p>
   * For example:
   * <pre class="javaCodeSnippet"><code>
   * Map&lt;String, Object&gt; colorMap = CollectionTools.lmap(
   *     CollectionTools.pair("apple", "red"),
   *     CollectionTools.pair("pear", "green")
   * );
   * assert colorMap.get("apple").equals("red");
   * </code></pre>
   *
   * @param elements The key-value pairs that will comprise the map.
   * @return The linked HashMap of key-value pairs passed in
   */
  public static <T, U> Map<T, U> lmap(Pair<T, U>... elements) {
    // Same as above. Order comes from the intermediate map, and a null pair throws.
    return new LinkedHashMap<>(map(elements));
  }

  /**
   * Useful for quickly creating a Map containing the key and value passed.
   * <p>
   * For example:
   * <pre class="javaCodeSnippet"><code>
   * Map&lt;String, String&gt; colorMap = map("apple", "red");
   * assert colorMap.get("apple").equals("red");
   * assert colorMap.size() == 1;
   * </code></pre>
   *
   * @param elements The elements that will comprise the map. Note that while this is a var args parameter, you must
   *                 pass an equal number of keys and values in order for this to work correctly. (i.e. the length of
   *                 this array must be even and the key/value pairs are in order: "key1", "value1", "key2", "value2",
   *                 etc).
   * @return The new hash map with the elements that were provided.
   */
  public static <T> Map<T, T> map(T... elements) {
    // The map is sized before the odd-length check, so an odd count still allocates before
    // throwing.
    Map<T, T> map = new LinkedHashMap<>(elements.length / 2);
    if (elements.length % 2 != 0) {
      throw new IllegalArgumentException(
          "The number of values passed into map must be even because they form a key-value pairing like: map(\"key1\", \"value1\", \"key2\", \"value2\").");
    }

    for (int i = 0; i < elements.length; ) {
      // Java evaluates arguments left to right, so the first i++ reads the key and the second the
      // value. A repeated key keeps its last value.
      map.put(elements[i++], elements[i++]);
    }
    return map;
  }

  /**
   * Useful for quickly creating a Map containing the key value pairs passed.
   * <p>
   * For example:
   * <pre class="javaCodeSnippet"><code>
   * Map&lt;String, Object&gt; colorMap = CollectionTools.map(
   *     CollectionTools.pair("apple", "red"),
   *     CollectionTools.pair("pear", "green")
   * );
   *
   * assert colorMap.get("apple").equals("red");
   * assert colorMap.get("pear").equals("green");
   * </code></pre>
   *
   * @param elements The key-value pairs that will comprise the map.
   * @return The new hash map with the elements that were provided.
   */
  public static <T, U> Map<T, U> map(Pair<T, U>... elements) {
    Map<T, U> map = new LinkedHashMap<>(elements.length);
    for (Pair<T, U> pair : elements) {
      // When keys repeat, the last pair wins.
      map.put(pair.first, pair.second);
    }

    return map;
  }

  /**
   * Useful for quickly creating a Map containing the key and value passed. Pairs whose value is null are skipped.
   * <p>
   * For example:
   * <pre class="javaCodeSnippet"><code>
   * Map&lt;String, String&gt; colorMap = mapIgnoreNullValues("apple", "red", "pear", null);
   * assert colorMap.get("apple").equals("red");
   * assert colorMap.size() == 1;
   * </code></pre>
   *
   * @param elements The elements that will comprise the map. Note that while this is a var args parameter, you must
   *                 pass an equal number of keys and values in order for this to work correctly. (i.e. the length of
   *                 this array must be even and the key/value pairs are in order: "key1", "value1", "key2", "value2",
   *                 etc).
   * @return The new hash map with the elements that were provided.
   */
  public static <T> Map<T, T> mapIgnoreNullValues(T... elements) {
    Map<T, T> map = new HashMap<>(elements.length / 2);
    if (elements.length % 2 != 0) {
      throw new IllegalArgumentException(
          "The number of values passed into map must be even because they form a key-value pairing like: map(\"key1\", \"value1\", \"key2\", \"value2\").");
    }

    for (int i = 0; i < elements.length; ) {
      T key = elements[i++];
      T value = elements[i++];
      // Only null values are skipped. A null key with a non-null value is still stored.
      if (value != null) {
        map.put(key, value);
      }
    }
    return map;
  }

  /**
   * Useful for quickly creating a Map&lt;String, Object&gt; containing the key and value passed.
   *
   * @param elements The elements that will comprise the map. Note that while this is a var args parameter, you must
   *                 pass an equal number of keys and values in order for this to work correctly. (i.e. the length of
   *                 this array must be even and the key/value pairs are in order: "key1", "value1", "key2", "value2",
   *                 etc).
   * @return The HashMap of key-value pairs passed in
   */
  public static Map<String, Object> mapNV(Object... elements) {
    Map<String, Object> map = new HashMap<>(elements.length / 2);
    if (elements.length % 2 != 0) {
      throw new IllegalArgumentException(
          "The number of values passed into map must be even because they form a key-value pairing like: map(\"key1\", \"value1\", \"key2\", \"value2\").");
    }

    for (int i = 0; i < elements.length; ) {
      Object key = elements[i++];
      Object value = elements[i++];
      // A null key throws. Keys with the same string form collide, so 1 and "1" end up as one
      // entry holding the later value.
      map.put(key.toString(), value);
    }
    return map;
  }

  /**
   * Returns a String representation of a Map containing name = value per line.
   *
   * @param map the Map.
   * @return a String representation of that map.
   */
  public static String mapToString(Map<String, String> map) {
    if (map == null || map.size() == 0) {
      return "";
    }

    StringBuilder s = new StringBuilder();
    // Every entry ends with a newline, unlike collectionToString. Names and values are not
    // escaped, and order follows the map's iteration.
    map.forEach((name, value) -> s.append(name).append("=").append(value).append("\n"));
    return s.toString();
  }

  /**
   * <p>
   * Useful for quickly creating sets.
   * </p>
   * <strong>API note</strong>: Duplicates elements will be silently ignored.
   * <p>
   * For example:
   * </p>
   * <pre class="javaCodeSnippet"><code>
   * Set&lt;String&gt; grandFather = set("Larry", "Ren", "Stimpy");
   * assert grandFather.contains("Stimpy");
   * </code></pre>
   *
   * @param elements the elements of the Set.
   * @return a set of type T built from the elements passed in
   * @throws NullPointerException if the parameter {@code elements} is null
   */
  @SafeVarargs
  public static <T> Set<T> set(T... elements) {
    Set<T> set = new HashSet<>();
    Collections.addAll(set, elements);
    return set;
  }

  /**
   * <p>
   * Useful for quickly creating a set from the combination of other sets.
   * </p>
   * <strong>API note</strong>: Duplicates elements will be silently ignored.
   * <p>
   * For example:
   * </p>
   * <pre class="javaCodeSnippet"><code>
   * Set&lt;String&gt; grandFather = CollectionTools.set(
   *     CollectionTools.set("Larry", "Ren"),
   *     CollectionTools.set("Stimpy")
   * );
   * assert grandFather.contains("Stimpy");
   * </code></pre>
   *
   * @param elements the elements of the Set.
   * @return a set of type T built from the elements passed in
   * @throws NullPointerException if the parameter {@code elements} is null
   */
  @SafeVarargs
  public static <T> Set<T> set(Set<T>... elements) {
    Set<T> set = new HashSet<>();
    for (Set<T> s : elements) {
      // A null set among the arguments throws a NullPointerException.
      set.addAll(s);
    }

    return set;
  }

  /**
   * <p>
   * Useful for quickly creating sorted sets.
   * </p>
   * <strong>API note</strong>: Duplicates elements will be silently ignored.
   * <p>
   * For example:
   * </p>
   * <pre class="javaCodeSnippet"><code>
   * SortedSet&lt;String&gt; grandFather = CollectionTools.sset("Larry", "Ren", "Stimpy");
   * assert grandFather.contains("Stimpy");
   * assert grandFather.first().equals("Larry");
   * </code></pre>
   *
   * @param elements the elements of the Set.
   * @return a set of type T built from the elements passed in
   * @throws NullPointerException if the parameter {@code elements} is null
   */
  @SafeVarargs
  public static <T> SortedSet<T> sset(T... elements) {
    // Uses natural ordering, so elements must be mutually Comparable, and a null element throws.
    SortedSet<T> set = new TreeSet<>();
    Collections.addAll(set, elements);
    return set;
  }

  /**
   * Returns a Collection of trimmed strings not containing empty lines from a String.
   *
   * @param str the String that is to be converted to a Collection.
   * @return a Collection of Strings representing each line in the String passed.
   */
  public static Collection<String> stringToCollection(String str) {
    List<String> collection = new ArrayList<>();
    if (str == null || str.length() == 0) {
      return collection;
    }

    // \r\n is listed first so a Windows line break splits once instead of leaving an empty piece.
    // " a \r\n\r\nb" gives [a, b].
    String[] lines = str.split("\\r\\n|\\n|\\r");
    for (String line : lines) {
      String trimmed = line.trim();
      if (!trimmed.isEmpty()) {
        collection.add(trimmed);
      }
    }

    return collection;
  }

  /**
   * Returns a sorted Map parsed from a String in Property file format.
   *
   * @param str the String that is to be converted to a Map. This string should be in Property file format with a name
   *            = value per line.
   * @return the parsed Map, or null if the String could not be read.
   */
  public static TreeMap<String, String> stringToMap(String str) {
    TreeMap<String, String> map = new TreeMap<>();
    // Null or empty input returns an empty map, not null.
    if (str == null || str.length() == 0) {
      return map;
    }

    try {
      Properties properties = new Properties();
      properties.load(new StringReader(str));
      for (String name : properties.stringPropertyNames()) {
        map.put(name, properties.getProperty(name));
      }

      return map;
    } catch (IOException ex) {
      return null;
    }
  }
}
