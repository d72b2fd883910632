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
 * Answers an action's result code with a 302 redirect. {@code ${field}} in the URI is replaced by the action's public
 * field of that (dotted) name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Repeatable(Redirect.List.class)
public @interface Redirect {
  /**
   * @return the result code this redirect answers.
   */
  String code() default "success";

  /**
   * @return the URI to redirect to.
   */
  String uri();

  /**
   * Several redirects on one action.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  @interface List {
    /**
     * @return the redirects.
     */
    Redirect[] value();
  }
}
