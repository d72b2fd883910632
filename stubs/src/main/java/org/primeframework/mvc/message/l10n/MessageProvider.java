/*
 * Stand-in for the Prime MVC web framework (org.primeframework.mvc), which no registry serves. Only what the project
 * calls is here.
 */
package org.primeframework.mvc.message.l10n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.primeframework.mvc.servlet.ServletObjectsHolder;

/**
 * Gives the text of a message key from the messages resource that the application ships,
 * {@code messages/messages.properties} on the class path (a {@link ResourceBundle}, so {@code messages_fr.properties}
 * and the like are found too), in the current request's locale.
 */
public class MessageProvider {
  /**
   * The resource bundle's base name.
   */
  public static final String BUNDLE = "messages.messages";

  /**
   * Finds the message and fills in its arguments ({@code {0}}, {@code {1}}, ... as {@link MessageFormat} does).
   *
   * @param key       the message key.
   * @param arguments the arguments.
   * @return the text.
   * @throws MissingResourceException when the resource or the key is missing: every key an action uses must be
   *                                  shipped.
   */
  public String getMessage(String key, Object... arguments) {
    Locale locale = locale();
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    if (loader == null) {
      loader = MessageProvider.class.getClassLoader();
    }

    String pattern = ResourceBundle.getBundle(BUNDLE, locale, loader).getString(key);
    return new MessageFormat(pattern, locale).format(arguments == null ? new Object[0] : arguments);
  }

  private Locale locale() {
    HttpServletRequest request = ServletObjectsHolder.getServletRequest();
    return request != null && request.getLocale() != null ? request.getLocale() : Locale.getDefault();
  }
}
