/*
 * Stand-in for the Prime MVC web framework (org.primeframework.mvc), which no registry serves. Only what the project
 * calls is here.
 */
package org.primeframework.mvc.message;

/**
 * The kind of a message.
 */
public enum MessageType {
  /**
   * An error shown to the user.
   */
  ERROR
}
