package com.zalvono.lang;

import com.zalvono.mybatis.JSONColumn;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Reflection helpers.
 */
public class ReflectionTools {
  /**
   * The public fields of a class (its own and inherited) that are annotated with {@link JSONColumn}.
   *
   * @param type The class.
   * @return The annotated fields, in the order the class reports them.
   */
  public static List<Field> internalDataColumns(Class<?> type) {
    List<Field> fields = new ArrayList<>();
    for (Field field : type.getFields()) {
      if (field.isAnnotationPresent(JSONColumn.class)) {
        fields.add(field);
      }
    }
    return fields;
  }
}
