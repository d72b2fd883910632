/*
 * Stand-in for the Prime MVC web framework (org.primeframework.mvc), which no registry serves. Only what the project
 * calls is here.
 */
package org.primeframework.mvc.action.result.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Answers an action's result code with an HTTP status and an empty body.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Repeatable(Status.List.class)
public @interface Status {
  /**
   * @return the result code this status answers.
   */
  String code() default "success";

  /**
   * @return the HTTP status.
   */
  int status() default 200;

  /**
   * Several statuses on one action.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  @interface List {
    /**
     * @return the statuses.
     */
    Status[] value();
  }
}
