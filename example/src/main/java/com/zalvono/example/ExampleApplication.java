package com.zalvono.example;

import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.maintenance.MaintenanceModeModules;
import com.zalvono.maintenance.servlet.MaintenanceModePrimeFilter;
import com.zalvono.maintenance.servlet.MaintenanceModePrimeServletContextListener;

import java.io.IOException;
import java.nio.file.Path;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The example application: embedded Jetty with the maintenance-mode listener and filter in front of a tiny main
 * application. While maintenance mode is on, the filter sends every request (except {@code /status}) to the workflow.
 */
public class ExampleApplication {
  private static final Logger logger = LoggerFactory.getLogger(ExampleApplication.class);

  /**
   * Starts the server and returns; Jetty's threads keep the process running.
   *
   * @param args the port and the configuration file. {@code -Dexample.license=true} adds the licence page.
   * @throws Exception when the server cannot start.
   */
  public static void main(String[] args) throws Exception {
    if (args.length != 2) {
      System.err.println("Usage: ExampleApplication <port> <configuration file>");
      System.exit(2);
    }

    ZalvonoConfiguration configuration = new ZalvonoConfiguration(Path.of(args[1]));
    ExampleModules modules = new ExampleModules(configuration, Boolean.getBoolean("example.license"));

    ServletContextHandler context = new ServletContextHandler();
    context.setContextPath("/");
    context.addEventListener(new Listener(modules));
    FilterHolder filter = new FilterHolder(MaintenanceModePrimeFilter.class);
    filter.setInitParameter("actionPackages", "com.zalvono.maintenance.action");
    filter.setInitParameter("allowedRequestPrefixes", "/status");
    context.addFilter(filter, "/*", EnumSet.of(DispatcherType.REQUEST));
    context.addServlet(new ServletHolder(new TextServlet("OK")), "/status");
    context.addServlet(new ServletHolder(new TextServlet("Example application running")), "/");

    Server server = new Server(Integer.parseInt(args[0]));
    server.setHandler(context);
    server.start();
    logger.info("Example application on http://localhost:{}/ with the configuration [{}]", args[0], configuration.configurationFile().toAbsolutePath());
  }

  /**
   * The listener that hands the example's modules to the maintenance mode.
   */
  public static class Listener extends MaintenanceModePrimeServletContextListener {
    private final MaintenanceModeModules modules;

    /**
     * @param modules the example's modules.
     */
    public Listener(MaintenanceModeModules modules) {
      this.modules = modules;
    }

    @Override
    protected MaintenanceModeModules getMaintenanceModeModules() {
      return modules;
    }
  }

  /**
   * The main application's stand-in page: answers every GET with one line of text.
   */
  public static class TextServlet extends HttpServlet {
    private final String text;

    /**
     * @param text the answer.
     */
    public TextServlet(String text) {
      this.text = text;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
      response.setContentType("text/plain; charset=UTF-8");
      response.getWriter().println(text);
    }
  }
}
