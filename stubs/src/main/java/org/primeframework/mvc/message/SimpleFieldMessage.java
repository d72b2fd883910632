/*
 * Stand-in for the Prime MVC web framework (org.primeframework.mvc), which no registry serves. Only what the project
 * calls is here.
 */
package org.primeframework.mvc.message;

/**
 * A message about one form field, named like the action's field (dotted for nested objects).
 */
public class SimpleFieldMessage extends SimpleMessage {
  /**
   * The field the message is about.
   */
  public final String field;

  /**
   * Builds a field message.
   */
  public SimpleFieldMessage(MessageType type, String field, String code, String message) {
    super(type, code, message);
    this.field = field;
  }
}
