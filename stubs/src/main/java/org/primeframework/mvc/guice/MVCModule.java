/*
 * Stand-in for the Prime MVC web framework (org.primeframework.mvc), which no registry serves. Only what the project
 * calls is here.
 */
package org.primeframework.mvc.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import org.primeframework.mvc.message.MessageStore;
import org.primeframework.mvc.message.l10n.MessageProvider;

/**
 * Binds what actions inject from the framework: the {@link MessageStore} and the {@link MessageProvider}. Both keep
 * no state of their own (the messages live in the current request), so one of each serves every request.
 */
public class MVCModule extends AbstractModule {
  @Override
  protected void configure() {
    bind(MessageStore.class).in(Singleton.class);
    bind(MessageProvider.class).in(Singleton.class);
  }
}
