/*
 * Stand-in for the Prime MVC web framework (org.primeframework.mvc), which no registry serves. Only what the project
 * calls is here.
 */
package org.primeframework.mvc.guice;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletContext;

import org.primeframework.mvc.servlet.ServletObjectsHolder;

/**
 * Builds the Guice injectors of the application.
 */
public final class GuiceBootstrap {
  private GuiceBootstrap() {
  }

  /**
   * Creates an injector of the given modules and, when {@link ServletObjectsHolder} holds a servlet context, a binding
   * of {@link ServletContext} to it.
   *
   * @param modules the modules.
   * @return the injector.
   */
  public static Injector initialize(Module... modules) {
    List<Module> all = new ArrayList<>(Arrays.asList(modules));
    ServletContext servletContext = ServletObjectsHolder.getServletContext();
    if (servletContext != null) {
      all.add(binder -> binder.bind(ServletContext.class).toInstance(servletContext));
    }
    return Guice.createInjector(all);
  }
}
