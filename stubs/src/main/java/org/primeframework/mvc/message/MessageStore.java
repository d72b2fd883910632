/*
 * Stand-in for the Prime MVC web framework (org.primeframework.mvc), which no registry serves. Only what the project
 * calls is here.
 */
package org.primeframework.mvc.message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.primeframework.mvc.message.scope.MessageScope;
import org.primeframework.mvc.servlet.ServletObjectsHolder;

/**
 * Holds the messages of the current request. The store itself keeps nothing: the messages are a request attribute
 * ({@link #MESSAGES_ATTRIBUTE}) of the request that {@link ServletObjectsHolder} holds for the current thread, so one
 * store serves every request.
 */
public class MessageStore {
  /**
   * The request attribute holding the request's messages.
   */
  public static final String MESSAGES_ATTRIBUTE = "primeMessages";

  /**
   * Adds a message to the current request.
   *
   * @param scope   the scope; {@link MessageScope#REQUEST}, the only one, keeps it for the current request.
   * @param message the message, a {@link SimpleFieldMessage} for a field error.
   */
  public void add(MessageScope scope, SimpleMessage message) {
    Objects.requireNonNull(scope, "scope");
    Objects.requireNonNull(message, "message");
    HttpServletRequest request = ServletObjectsHolder.getServletRequest();
    if (request == null) {
      throw new IllegalStateException("No current request to add the message [" + message.code + "] to.");
    }

    @SuppressWarnings("unchecked")
    List<SimpleMessage> messages = (List<SimpleMessage>) request.getAttribute(MESSAGES_ATTRIBUTE);
    if (messages == null) {
      messages = new ArrayList<>();
      request.setAttribute(MESSAGES_ATTRIBUTE, messages);
    }
    messages.add(message);
  }

  /**
   * @return the current request's field messages by field, in the order added.
   */
  public Map<String, List<SimpleFieldMessage>> getFieldMessages() {
    Map<String, List<SimpleFieldMessage>> result = new LinkedHashMap<>();
    for (SimpleMessage message : messages()) {
      if (message instanceof SimpleFieldMessage) {
        SimpleFieldMessage fieldMessage = (SimpleFieldMessage) message;
        result.computeIfAbsent(fieldMessage.field, field -> new ArrayList<>()).add(fieldMessage);
      }
    }
    return result;
  }

  /**
   * @return the current request's general (not field) messages, in the order added.
   */
  public List<SimpleMessage> getGeneralMessages() {
    List<SimpleMessage> result = new ArrayList<>();
    for (SimpleMessage message : messages()) {
      if (!(message instanceof SimpleFieldMessage)) {
        result.add(message);
      }
    }
    return result;
  }

  @SuppressWarnings("unchecked")
  private List<SimpleMessage> messages() {
    HttpServletRequest request = ServletObjectsHolder.getServletRequest();
    List<SimpleMessage> messages = request == null ? null : (List<SimpleMessage>) request.getAttribute(MESSAGES_ATTRIBUTE);
    return messages == null ? Collections.emptyList() : messages;
  }
}
