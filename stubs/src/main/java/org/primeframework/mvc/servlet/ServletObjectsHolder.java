/*
 * Stand-in for the Prime MVC web framework (org.primeframework.mvc), which no registry serves. Only what the project
 * calls is here.
 */
package org.primeframework.mvc.servlet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Holds the servlet context of the application and the request that the current thread serves.
 */
public final class ServletObjectsHolder {
  private static final ThreadLocal<HttpServletRequest> request = new ThreadLocal<>();

  private static volatile ServletContext servletContext;

  private ServletObjectsHolder() {
  }

  /**
   * @return the servlet context, or null when none is set.
   */
  public static ServletContext getServletContext() {
    return servletContext;
  }

  /**
   * Sets the servlet context.
   */
  public static void setServletContext(ServletContext context) {
    servletContext = context;
  }

  /**
   * @return the request the current thread serves, or null outside {@link PrimeFilter}.
   */
  public static HttpServletRequest getServletRequest() {
    return request.get();
  }

  /**
   * Sets the request the current thread serves; null clears it.
   */
  public static void setServletRequest(HttpServletRequest servletRequest) {
    if (servletRequest == null) {
      request.remove();
    } else {
      request.set(servletRequest);
    }
  }
}
