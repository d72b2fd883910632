/*
 * Stand-in for the Prime MVC web framework (org.primeframework.mvc), which no registry serves. Only what the project
 * calls is here.
 */
package org.primeframework.mvc.servlet;

import com.google.inject.Injector;
import com.google.inject.Module;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.primeframework.mvc.guice.GuiceBootstrap;

/**
 * Starts the application: builds the injector of {@link #mainModule()} and stores it as the servlet context attribute
 * {@link #GUICE_INJECTOR}, where {@link PrimeFilter} takes it on every request.
 */
public abstract class PrimeServletContextListener implements ServletContextListener {
  /**
   * The servlet context attribute holding the application's injector.
   */
  public static final String GUICE_INJECTOR = "guiceInjector";

  /**
   * Builds the injector of {@link #mainModule()} (with the servlet context bound) and stores it in the servlet context.
   */
  @Override
  public void contextInitialized(ServletContextEvent event) {
    ServletContext servletContext = event.getServletContext();
    ServletObjectsHolder.setServletContext(servletContext);
    Injector injector = GuiceBootstrap.initialize(mainModule());
    servletContext.setAttribute(GUICE_INJECTOR, injector);
  }

  /**
   * @return the application's module.
   */
  protected abstract Module mainModule();
}
