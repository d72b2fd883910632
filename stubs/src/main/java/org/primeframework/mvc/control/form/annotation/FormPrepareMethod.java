/*
 * Stand-in for the Prime MVC web framework (org.primeframework.mvc), which no registry serves. Only what the project
 * calls is here.
 */
package org.primeframework.mvc.control.form.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public no-argument method of an action that is called before the action's form page is rendered.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface FormPrepareMethod {
}
