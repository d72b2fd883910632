/*
 * Stand-in for the Prime MVC web framework (org.primeframework.mvc), which no registry serves. Only what the project
 * calls is here.
 */
package org.primeframework.mvc.message;

/**
 * A general message: its type, the key it was made from and its text.
 */
public class SimpleMessage {
  /**
   * The message key.
   */
  public final String code;

  /**
   * The text shown to the user.
   */
  public final String message;

  /**
   * The kind of message.
   */
  public final MessageType type;

  /**
   * Builds a message.
   */
  public SimpleMessage(MessageType type, String code, String message) {
    this.type = type;
    this.code = code;
    this.message = message;
  }

  /**
   * @return the text.
   */
  @Override
  public String toString() {
    return message;
  }
}
