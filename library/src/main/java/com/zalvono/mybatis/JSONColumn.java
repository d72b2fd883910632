package com.zalvono.mybatis;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field annotation that indicates that this field is loaded will all other JSONColumn fields directly from the database. Annotated fields will not be
 * marshalled direction to / from the database. The JSONColumnable interface is used to load and store the JSON fields stored in the database.
 *
 * @see JSONColumnable
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JSONColumn {
}
