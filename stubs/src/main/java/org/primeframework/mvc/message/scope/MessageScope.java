/*
 * Stand-in for the Prime MVC web framework (org.primeframework.mvc), which no registry serves. Only what the project
 * calls is here.
 */
package org.primeframework.mvc.message.scope;

/**
 * How long a message lives.
 */
public enum MessageScope {
  /**
   * The message lives as long as the current request.
   */
  REQUEST
}
