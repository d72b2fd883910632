package com.zalvono.mybatis;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Field annotation used to mark fields that should be skipped during serialize of JSONColumnable objects. The field annotated with this field will still be part of marshaling from the database.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ExcludeFromJSONColumn {
}
