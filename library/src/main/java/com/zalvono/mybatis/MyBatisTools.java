package com.zalvono.mybatis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class MyBatisTools {
  /**
   * Create the columns portion of a select SQL statement in the form of "prefix.column AS prefix_column".
   * <p>
   * This makes it easy to map result columns in a MyBatis resultMap and keeps the prefixes out of the POJOs.
   *
   * @param prefix  the prefix to use
   * @param columns a list of column names to prefix for the column select
   * @return the prefixed column string
   */
  public static String columns(String prefix, String... columns) {
    StringBuilder build = new StringBuilder();

    // No columns gives an empty string. The separator goes before every column except the first.
    for (String column : columns) {
      if (build.length() > 0) {
        build.append(", ");
      }

      // Example: prefix "u" and column "name" give "u.name AS u_name".
      build.append(prefix).append(".").append(column).append(" AS ").append(prefix).append("_").append(column);
    }

    return build.toString();
  }

  /**
   * Create the columns portion of a select SQL statement in the form of "prefix.column AS prefix_column". Also handles columns wrapped in a function.
   * <p>
   * This makes it easy to map result columns in a MyBatis resultMap and keeps the prefixes out of the POJOs. Given a function in the column definition,
   * the prefix is applied to the function argument. For example "count(foo)" with the prefix "app" would become "count(app.foo) AS app_foo".
   *
   * @param prefix  the prefix to use
   * @param columns the list of columns to include in the SELECT
   * @return the prefixed column string
   */
  public static String columnsWithFunctions(String prefix, String... columns) {
    StringBuilder build = new StringBuilder();

    for(String column : columns) {
      if (build.length() > 0) {
        build.append(", ");
      }

      // Check for aggregate function like: count(foo)
      boolean function = column.matches(".+\\(.+\\)");
      if (function) {
        // Only the text inside the first parentheses is prefixed. For example, "count(id)" with
        // "u" gives "count(u.id) AS u_id". The function name is left as it is, even where it holds
        // the same text.
        int start = column.indexOf("(");
        int end = column.indexOf(")", start);
        String col = column.substring(start+1, end);
        build.append(column, 0, start + 1).append(prefix).append(".").append(col).append(column, end, column.length()).append(" AS ").append(prefix).append("_").append(col);
      } else {
        build.append(prefix).append(".").append(column).append(" AS ").append(prefix).append("_").append(column);
      }
    }

    return build.toString();
  }

  /**
   * Orders an unordered List of objects based on another List that has the correct order but simply holds identifiers for each object
   * in the unordered List. Using the extractor function, an identifier is pulled from each object in the unordered list and stored
   * in a temporary Map so it can be looked up by the identifier from the order List. The result is a List of objects in the correct order.
   *
   * @param objects   the objects to reorder
   * @param order     the identifiers in the order that they should be in for the objects
   * @param extractor the function to extract the identifier U from the objects
   * @param <T>       the object type
   * @param <U>       the identifier type
   * @return a List of the objects in the correct order
   */
  public static <T, U> List<T> order(List<T> objects, List<U> order, Function<T, U> extractor) {
    Map<U, T> map = new HashMap<>();
    for (T obj : objects) {
      // Lookup relies on equals and hashCode of U. An object with the same identifier as an
      // earlier one replaces it, so only the last one is kept.
      map.put(extractor.apply(obj), obj);
    }

    List<T> ordered = new ArrayList<>(objects.size());
    for (U id : order) {
      T obj = map.get(id);
      // Identifiers without a matching object are skipped. Objects whose identifier is not in
      // order are dropped. The result can therefore be shorter than objects.
      if (obj != null) {
        ordered.add(obj);
      }
    }

    return ordered;
  }
}
