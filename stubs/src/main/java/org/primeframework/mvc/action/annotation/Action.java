/*
 * Stand-in for the Prime MVC web framework (org.primeframework.mvc), which no registry serves. Only what the project
 * calls is here.
 */
package org.primeframework.mvc.action.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as an action. {@link org.primeframework.mvc.servlet.PrimeFilter} serves only annotated classes.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Action {
  /**
   * @return whether an application may serve the same URI with its own action. The filter searches its action
   *     packages in the order they are named, so an action in an earlier package takes the URI.
   */
  boolean overridable() default false;
}
