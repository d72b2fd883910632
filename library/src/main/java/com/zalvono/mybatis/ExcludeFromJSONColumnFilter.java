package com.zalvono.mybatis;

import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.PropertyWriter;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;

/**
 * Custom Jackson bean property filter that supports not including a field if it is annotated with
 * {@link ExcludeFromJSONColumn}.
 *
 * @see ExcludeFromJSONColumn
 */
public class ExcludeFromJSONColumnFilter extends SimpleBeanPropertyFilter {
  @Override
  protected boolean include(BeanPropertyWriter writer) {
    return writer.getAnnotation(ExcludeFromJSONColumn.class) == null;
  }

  @Override
  protected boolean include(PropertyWriter writer) {
    // Only bean properties can be checked for the annotation; every other kind of PropertyWriter
    // is always included, so it is never filtered here.
    if (writer instanceof BeanPropertyWriter) {
      return include((BeanPropertyWriter)writer);
    }
    return true;
  }
}
