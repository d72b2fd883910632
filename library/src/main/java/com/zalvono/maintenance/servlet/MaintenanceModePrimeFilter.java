package com.zalvono.maintenance.servlet;

import com.google.inject.Injector;
import com.zalvono.maintenance.MaintenanceModeWorkflow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.primeframework.mvc.servlet.PrimeFilter;

/**
 * Maintenance mode Prime Filter. This filter checks to see if maintenance mode is active. If it is, it takes over the
 * application and redirects requests to the maintenance mode workflow, except for the maintenance mode pages and the
 * configured allowed request prefixes.
 */
public class MaintenanceModePrimeFilter extends PrimeFilter {

  /**
   * The list of allowed request prefixes. We look for this name in the url after the context path to determine if the
   * request should be allowed or not. So for example here's what the value may be in a web.xml:
   * <p>
   * &lt;init-param&gt; &lt;param-name&gt;allowedRequestPrefixes&lt;/param-name&gt;
   * &lt;param-value&gt;/articles,/blogs&lt;/param-value&gt; &lt;/init-param&gt;
   * </p>
   * <p>
   * This would allow a request like this: http://localhost:9011{context path}/blogs
   * </p>
   * No matter what users can always go to the maintenance mode by appending /maintenance-mode to the URL.
   */
  private List<String> allowedPrefixes = Collections.emptyList();

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws ServletException {
    // Matched requests always get a redirect and never reach the Prime chain.
    if (filterRequest(request)) {
      try {
        // The listener sets this attribute when silent configuration fails. If it is absent
        // (null), it is treated as false.
        Boolean silentConfigurationFailed = (Boolean) request.getServletContext().getAttribute("silentConfigurationFailed");
        // Redirect to failed Silent Mode Configuration page.
        if (silentConfigurationFailed != null && silentConfigurationFailed) {
          ((HttpServletResponse) response).sendRedirect("/maintenance-mode-silent-configuration-failed");
        } else {
          // Any time this filter is hit, we redirect to the maintenance mode workflow.
          ((HttpServletResponse) response).sendRedirect("/maintenance-mode-workflow");
        }
      } catch (IOException e) {
        // The IOException from sendRedirect is wrapped because this method only declares
        // ServletException.
        throw new ServletException(e);
      }
    } else {
      super.doFilter(request, response, chain);
    }
  }

  @Override
  public void init(FilterConfig config) {
    super.init(config);

    String allowedRequestPrefixes = config.getInitParameter("allowedRequestPrefixes");
    if (allowedRequestPrefixes != null) {
      StringTokenizer tokenizer = new StringTokenizer(allowedRequestPrefixes, ",");
      // Without the init parameter the list stays empty, so only the maintenance mode paths bypass
      // the check. A token of only spaces trims to an empty prefix, which matches every request.
      allowedPrefixes = new ArrayList<>(tokenizer.countTokens());
      while (tokenizer.hasMoreTokens()) {
        allowedPrefixes.add(tokenizer.nextToken().trim());
      }
    }
  }

  private boolean filterRequest(ServletRequest request) {
    String requestURI = ((HttpServletRequest) request).getRequestURI();
    String contextPath = ((HttpServletRequest) request).getContextPath();

    // if this is a specifically allowed request go ahead and service it
    if (allowedPrefixes.stream().anyMatch(allowedPrefix -> requestURI.startsWith(contextPath + allowedPrefix))) {
      return false;
    }

    // if the caller is trying to access maintenance mode, just let it happen
    if (requestURI.startsWith(contextPath + "/maintenance-mode")) {
      return false;
    }

    // otherwise just grab the stage
    ServletContext servletContext = request.getServletContext();
    // The injector is only looked up after both allow checks pass, so allowed requests never touch
    // it.
    Injector injector = (Injector) servletContext.getAttribute("guiceInjector");
    MaintenanceModeWorkflow maintenanceModeWorkflow = injector.getInstance(MaintenanceModeWorkflow.class);

    String currentStage = maintenanceModeWorkflow.getCurrentStage();
    // A non-null stage means the workflow is still in progress. A null stage lets the request
    // through to the application.
    return (currentStage != null);
  }
}
