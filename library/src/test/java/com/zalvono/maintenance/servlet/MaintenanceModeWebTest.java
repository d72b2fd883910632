package com.zalvono.maintenance.servlet;

import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.multibindings.Multibinder;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.jdbc.JDBCTools;
import com.zalvono.jdbc.Select;
import com.zalvono.license.v2.LicenseManager;
import com.zalvono.license.v2.LicenseMetaDataManager;
import com.zalvono.license.v2.guice.LicenseServerURL;
import com.zalvono.maintenance.BaseMaintenanceModeInitialModule;
import com.zalvono.maintenance.BaseMaintenanceModeInteractiveModule;
import com.zalvono.maintenance.BaseMaintenanceModeModules;
import com.zalvono.maintenance.BaseMaintenanceModeSilentConfigurationModule;
import com.zalvono.maintenance.BaseMaintenanceModeSilentModeModule;
import com.zalvono.maintenance.BaseNonMaintenanceModeModule;
import com.zalvono.maintenance.DefaultMaintenanceModeWorkflow;
import com.zalvono.maintenance.MaintenanceModeEnabledChecker;
import com.zalvono.maintenance.MaintenanceModeFinalizer;
import com.zalvono.maintenance.MaintenanceModeModules;
import com.zalvono.maintenance.MaintenanceModeService;
import com.zalvono.maintenance.MaintenanceModeSilentConfigurationWorkflow;
import com.zalvono.maintenance.MaintenanceModeWorkflow;
import com.zalvono.maintenance.NonMaintenanceModeWorkflow;
import com.zalvono.maintenance.db.DatabaseStatus;
import com.zalvono.maintenance.db.JDBCURL;
import com.zalvono.maintenance.db.MaintenanceModeDatabaseService;
import com.zalvono.maintenance.db.SQLExecutor;
import com.zalvono.maintenance.license.DefaultMaintenanceModeLicenseService;
import com.zalvono.maintenance.license.DefaultMaintenanceModeLicenseServiceTest;
import com.zalvono.maintenance.license.LicenseInteractiveWorkflowTask;
import com.zalvono.maintenance.license.MaintenanceModeLicenseService;
import com.zalvono.maintenance.license.MaintenanceModeLicenseValidator;
import com.zalvono.maintenance.search.MaintenanceModeSearchService;
import com.zalvono.maintenance.search.SearchStatus;
import com.zalvono.stubs.elasticsearch.ElasticsearchServer;
import com.zalvono.stubs.license.LicenseServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.DispatcherType;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The maintenance web layer in embedded Jetty, with the listener, filter and modules an application defines, the local
 * database servers and the Elasticsearch and licence stand-ins.
 */
class MaintenanceModeWebTest {
  /**
   * Static because the static TestModules binds a finalizer that increments it; it is reset before
   * each test and must be exactly 1 after leaving maintenance mode.
   */
  static final AtomicInteger finalizerRuns = new AtomicInteger();

  /**
   * Started once for the whole class; its port goes into the LicenseServerURL constant of the
   * interactive module that has the licence task.
   */
  static LicenseServer licenseServer;

  /**
   * Redirects are not followed, so each 302 and its Location header can be checked.
   */
  static final HttpClient http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

  @TempDir
  Path folder;

  ElasticsearchServer elasticsearch;

  Server jetty;

  ServletContext context;

  TestModules modules;

  String base;

  /**
   * System.nanoTime taken right after Jetty starts; the polling phase is measured from it.
   */
  long started;

  /**
   * Each entry is {JDBC URL, database name, user name}. Entries are added before start, so cleanup
   * happens even if the test fails partway.
   */
  final List<String[]> drops = new ArrayList<>();

  @BeforeAll
  static void startLicenseServer() throws IOException {
    licenseServer = new LicenseServer(0);
  }

  @AfterAll
  static void stopLicenseServer() {
    licenseServer.stop();
  }

  @BeforeEach
  void startElasticsearch() throws IOException {
    elasticsearch = new ElasticsearchServer(0);
    // The counter is static, so a count left by an earlier test must be cleared here.
    finalizerRuns.set(0);
  }

  @AfterEach
  void stopAll() throws Exception {
    stop();
    MaintenanceModeService.resetForTestsOnly();
    elasticsearch.close();
    for (String[] drop : drops) {
      // The DROP statements run on the server's root database, because PostgreSQL will not drop
      // the database a connection is using.
      String rootURL = JDBCURL.create(drop[0]).rootDatabaseURL();
      boolean mysql = drop[0].startsWith("jdbc:mysql");
      // WITH (FORCE) is PostgreSQL syntax that also ends other sessions still open on the
      // database; MySQL gets the plain form.
      SQLExecutor.executeStatementWithError(rootURL, "DROP DATABASE IF EXISTS " + drop[1] + (mysql ? "" : " WITH (FORCE)"), "root", null, null);
      // A MySQL user is named with its host, here '%', while PostgreSQL drops a role by name.
      SQLExecutor.executeStatementWithError(rootURL, mysql ? "DROP USER IF EXISTS '" + drop[2] + "'@'%'" : "DROP ROLE IF EXISTS " + drop[2], "root", null, null);
    }
  }

  @Test
  void listenerOutcomesAndFilterWithTheLicencePage() throws Exception {
    // Maintenance mode off: the main module, every path passes.
    start(configuration(Map.of("test.maintenance-off", "true")));
    // The injector stored by the listener gives the non-maintenance workflow, so the main module
    // was chosen.
    assertInstanceOf(NonMaintenanceModeWorkflow.class, workflow());
    assertMain(get("/app"));

    // Silent configuration fails (nothing to connect to): its page, except for the allowed and maintenance paths.
    start(configuration(Map.of("silent-mode", "true")));
    // The listener records the failed silent configuration as a context attribute; a start without
    // silent mode leaves it null.
    assertEquals(true, context.getAttribute("silentConfigurationFailed"));
    assertInstanceOf(DefaultMaintenanceModeWorkflow.class, workflow());
    assertRedirect(get("/app"), "/maintenance-mode-silent-configuration-failed");
    assertTrue(get("/maintenance-mode-silent-configuration-failed").body().contains("<h1>Silent configuration failed</h1>"));
    // /public passes to the main servlet because of the filter's allowedRequestPrefixes parameter.
    assertMain(get("/public/page"));

    // Otherwise the interactive module; the licence task is bound first here, so its page is the first stage.
    start(configuration(Map.of("test.license", "true")));
    assertNull(context.getAttribute("silentConfigurationFailed"));
    assertRedirect(get("/app"), "/maintenance-mode-workflow");
    assertRedirect(get("/"), "/maintenance-mode-workflow");
    assertMain(get("/public/page"));
    // A /maintenance-mode path that is not a known stage also passes through to the main servlet.
    assertMain(get("/maintenance-mode-other"));
    assertRedirect(get("/maintenance-mode-workflow"), "/maintenance-mode-missing-license-id");
    // A stage page other than the current one sends the user back to /maintenance-mode-workflow,
    // which then redirects to the current stage.
    assertRedirect(get("/maintenance-mode-database-configuration"), "/maintenance-mode-workflow");
    assertRedirect(get("/maintenance-mode-done"), "/maintenance-mode-workflow");
    // The workflow path answers DELETE with 405.
    assertEquals(405, send(HttpRequest.newBuilder(URI.create(base + "/maintenance-mode-workflow")).DELETE()).statusCode());

    assertTrue(get("/maintenance-mode-missing-license-id").body().contains("name=\"licenseId\""));
    // An empty form gives the required-field message, and any id gives the invalid message because
    // the validator bound here refuses every licence; neither writes metadata or text.
    assertFieldError(post("/maintenance-mode-missing-license-id"), "licenseId", "Enter your license id.");
    assertFieldError(post("/maintenance-mode-missing-license-id", "licenseId", "any-id"), "licenseId", "The license id is not valid.");
    assertNull(modules.license.metaData);
    assertNull(modules.license.text);
  }

  @Test
  void walkFromAnEmptyMariaDBServerToTheApplicationThenThePollerExits() throws Exception {
    String suffix = suffix();
    ZalvonoConfiguration configuration = configuration(Map.of("search.index.things", "things"));
    // Registered before start, so the database and user are dropped even if a later step fails.
    drops.add(new String[]{"jdbc:mysql://127.0.0.1:3306/zt_" + suffix, "zt_" + suffix, "zu_" + suffix});
    start(configuration);

    assertRedirect(get("/maintenance-mode-workflow"), "/maintenance-mode-database-configuration");
    String page = get("/maintenance-mode-database-configuration").body();
    // The page shows the real path of the properties file, resolved through any links.
    assertTrue(page.contains("value=\"" + configuration.configurationFile().toRealPath() + "\""), page);
    assertTrue(page.contains("name=\"database.password\" value=\""), page);

    // A flat list of name and value pairs; index 3 is the value of database.host, empty at first
    // so the host check fails.
    List<String> form = new ArrayList<>(List.of("database.dbType", "mysql", "database.host", "", "database.port", "3306",
        "database.database", "zt_" + suffix, "database.username", "zu_" + suffix, "database.password", "pw" + suffix));
    assertFieldError(post("/maintenance-mode-database-configuration", form.toArray(String[]::new)), "database.host",
        "Enter the host name of the database server.");
    // A refused form writes no database URL.
    assertNull(configuration.databaseURL());

    // This sets the host; a superuser that cannot log in then gives the connection error.
    form.set(3, "127.0.0.1");
    form.addAll(List.of("rootUsername", "nobody"));
    assertTrue(post("/maintenance-mode-database-configuration", form.toArray(String[]::new)).body()
        .contains("Unable to connect to the database server with the superuser credentials."));

    // Database, user, grant and schema (1.1.0) are made.
    form.set(form.size() - 1, "root");
    assertRedirect(post("/maintenance-mode-database-configuration", form.toArray(String[]::new)), "/maintenance-mode-workflow");
    // The saved URL is the host, port and database with the MySQL driver options appended.
    assertEquals("jdbc:mysql://127.0.0.1:3306/zt_" + suffix + "?serverTimezone=UTC&useSSL=false&allowPublicKeyRetrieval=true",
        configuration.databaseURL());
    // Querying as the new user with its password shows that the user, its grant and the schema all
    // work.
    assertEquals("1.1.0", queryAs("zu_" + suffix, "pw" + suffix, configuration.databaseURL(), "select version from version"));

    // A database left at an earlier version goes through the upgrade step.
    assertNull(SQLExecutor.executeStatementWithError(configuration.databaseURL(), "UPDATE version SET version = '1.0.0'", "root", null, null));
    assertRedirect(get("/maintenance-mode-workflow"), "/maintenance-mode-upgrade");
    assertEquals(200, get("/maintenance-mode-upgrade").statusCode());
    // The POST answers 200 while the upgrade goes on; the page is polled until it answers 302,
    // which happens once no upgrade is needed any more.
    assertEquals(200, post("/maintenance-mode-upgrade").statusCode());
    await(() -> get("/maintenance-mode-upgrade").statusCode() == 302);
    assertRedirect(get("/maintenance-mode-workflow"), "/maintenance-mode-search-configuration");
    assertEquals("1.1.0", queryAs("root", null, configuration.databaseURL(), "select version from version"));

    assertFieldError(post("/maintenance-mode-search-configuration", "search.servers", "ftp://127.0.0.1"), "search.servers",
        "Enter search server URLs that begin with http:// or https://, separated by commas.");
    String closed;
    // Bind-then-close gives a port with no listener, so this URL cannot be reached.
    try (ServerSocket socket = new ServerSocket(0)) {
      closed = "http://127.0.0.1:" + socket.getLocalPort();
    }
    assertTrue(post("/maintenance-mode-search-configuration", "search.servers", closed).body()
        .contains("The search server is down or cannot be reached: " + closed));
    String servers = "http://127.0.0.1:" + elasticsearch.port();
    assertRedirect(post("/maintenance-mode-search-configuration", "search.servers", servers), "/maintenance-mode-workflow");
    // A new ZalvonoConfiguration reads the file again, which shows the servers were written to
    // disk.
    assertEquals(servers, new ZalvonoConfiguration(configuration.configurationFile()).properties().get("search.servers"));
    assertRedirect(get("/maintenance-mode-workflow"), "/maintenance-mode-search-upgrade");
    // The page carries the search status as the value of the result.status field.
    assertTrue(get("/maintenance-mode-search-upgrade").body().contains("name=\"result.status\" value=\"MISSING_INDEX\""));

    // Two pollers run (the listener's stage check builds one as well), 5 s after the start and then every 10 s; take
    // the last steps between their checks, so that the done page is what ends maintenance mode.
    long phase = (System.nanoTime() - started) / 1_000_000 % 10_000;
    if (phase < 5_500 || phase > 9_000) {
      Thread.sleep((15_500 - phase) % 10_000);
    }
    // Kept so the test can tell when the listener puts a new injector in place.
    Injector maintenance = (Injector) context.getAttribute("guiceInjector");
    assertRedirect(post("/maintenance-mode-search-upgrade"), "/maintenance-mode-workflow");
    assertRedirect(get("/maintenance-mode-workflow"), "/maintenance-mode-done");
    assertEquals(200, get("/maintenance-mode-done").statusCode());
    // Leaving maintenance mode replaces the guiceInjector attribute; the wait allows up to 30 s.
    await(() -> context.getAttribute("guiceInjector") != maintenance);
    assertInstanceOf(NonMaintenanceModeWorkflow.class, workflow());
    // The finalizer ran only once, although two pollers were running.
    assertEquals(1, finalizerRuns.get());
    assertNull(context.getAttribute(MaintenanceModeService.MaintenanceModeFutures));
    assertMain(get("/app"));
    // With maintenance mode over, the workflow and done pages redirect to the root.
    assertRedirect(get("/maintenance-mode-workflow"), "/");
    assertRedirect(get("/maintenance-mode-done"), "/");

    // A new index: back in maintenance mode until it exists; the poller then leaves by itself.
    MaintenanceModeService.resetForTestsOnly();
    finalizerRuns.set(0);
    // The extra index key makes the next start find a missing index and enter maintenance mode
    // again.
    configuration.update(Map.of("search.index.more", "things"));
    start(configuration);
    assertRedirect(get("/maintenance-mode-workflow"), "/maintenance-mode-search-upgrade");
    Injector interactive = (Injector) context.getAttribute("guiceInjector");
    // The index is created through the service, not through the page; the poller then sees ACTIVE
    // and leaves by itself.
    assertEquals(SearchStatus.ACTIVE, interactive.getInstance(MaintenanceModeSearchService.class).initializeIndex().status);
    await(() -> context.getAttribute("guiceInjector") != interactive);
    assertInstanceOf(NonMaintenanceModeWorkflow.class, workflow());
    assertEquals(1, finalizerRuns.get());
    assertMain(get("/app"));
  }

  @Test
  void silentConfigurationOfAnEmptyPostgreSQLServerThenTheListenerStartsTheApplication() throws Exception {
    String suffix = suffix();
    String url = "jdbc:postgresql://127.0.0.1:5432/zt_" + suffix;
    drops.add(new String[]{url, "zt_" + suffix, "zu_" + suffix});
    ZalvonoConfiguration configuration = configuration(Map.of("database.url", url, "database.username", "zu_" + suffix,
        "database.password", "pw" + suffix, "database.root.username", "root", "search.index.things", "things",
        "search.servers", "http://127.0.0.1:" + elasticsearch.port()));
    // A silent configuration module built by hand, with no tasks bound and interactive mode off,
    // so its workflow can be run directly against this configuration.
    Injector injector = Guice.createInjector(new BaseMaintenanceModeSilentConfigurationModule() {
      @Override
      protected void configure() {
        super.configure();
        bind(ZalvonoConfiguration.class).toInstance(configuration);
      }

      @Override
      protected void bindTasks() {
      }

      @Override
      protected boolean isInteractive() {
        return false;
      }

      @Override
      protected Class<? extends MaintenanceModeModules> maintenanceModeModulesType() {
        return TestModules.class;
      }
    });
    MaintenanceModeSilentConfigurationWorkflow silent = injector.getInstance(MaintenanceModeSilentConfigurationWorkflow.class);
    MaintenanceModeDatabaseService database = injector.getInstance(MaintenanceModeDatabaseService.class);
    MaintenanceModeSearchService search = injector.getInstance(MaintenanceModeSearchService.class);

    // Outside silent mode nothing is done.
    assertTrue(silent.perform());
    // Root credentials check the server; the database named in database.url does not exist yet.
    assertEquals(DatabaseStatus.NO_DATABASE, database.determineDatabaseStatus("root", null, false).status);

    configuration.update(Map.of("silent-mode", "true"));
    // With silent-mode true, the workflow creates the database, user, grant and schema from the
    // database keys, and the index from the search keys.
    assertTrue(silent.perform());
    assertEquals(DatabaseStatus.ACTIVE, database.determineDatabaseStatus("root", null, false).status);
    assertEquals("1.1.0", queryAs("zu_" + suffix, "pw" + suffix, url, "select version from version"));
    assertEquals(SearchStatus.ACTIVE, search.determineSearchStatus(false).status);

    // Silent mode succeeds and the workflow is done: the main module.
    start(configuration);
    assertNull(context.getAttribute("silentConfigurationFailed"));
    assertInstanceOf(NonMaintenanceModeWorkflow.class, workflow());
    assertMain(get("/app"));
  }

  private static void assertFieldError(HttpResponse<String> response, String field, String message) {
    assertEquals(200, response.statusCode());
    // A field error is a list item marked with data-field, with the text "field: message".
    assertTrue(response.body().contains("data-field=\"" + field + "\">" + field + ": " + message + "</li>"), response.body());
  }

  private static void assertMain(HttpResponse<String> response) {
    assertEquals(200, response.statusCode());
    assertEquals("main application", response.body());
  }

  private static void assertRedirect(HttpResponse<String> response, String path) {
    assertEquals(302, response.statusCode(), response.body());
    // Only the path of the Location header is compared, so the host and port it carries do not
    // matter.
    assertEquals(path, URI.create(response.headers().firstValue("Location").orElseThrow()).getPath());
  }

  private static void await(Callable<Boolean> condition) throws Exception {
    // Polls every 100 ms, up to 300 times (about 30 s), then checks once more so that a failure
    // gives the message.
    for (int i = 0; i < 300 && !condition.call(); i++) {
      Thread.sleep(100);
    }
    assertTrue(condition.call(), "not reached in 30 s");
  }

  private static Object queryAs(String username, String password, String url, String sql) throws Exception {
    try (Connection connection = DriverManager.getConnection(url, username, password)) {
      // The query must return exactly one row; column 1 of that row is returned.
      return new Select(connection, sql).singleResult(r -> JDBCTools.get(r, 1));
    }
  }

  private static String suffix() {
    // Masking the sign bit keeps the value non-negative, so the base-36 text (at most 13 digits
    // and lowercase letters) has no minus sign and can be used in database and user names.
    return Long.toString(ThreadLocalRandom.current().nextLong() & Long.MAX_VALUE, 36);
  }

  private ZalvonoConfiguration configuration(Map<String, String> values) {
    // A random file name in the temporary folder lets one test hold several configurations without
    // them overwriting each other.
    ZalvonoConfiguration configuration = new ZalvonoConfiguration(folder.resolve(suffix() + ".properties"));
    // update must report success, or the test stops here.
    assertTrue(configuration.update(values));
    return configuration;
  }

  private HttpResponse<String> get(String path) throws Exception {
    return send(HttpRequest.newBuilder(URI.create(base + path)).GET());
  }

  private HttpResponse<String> post(String path, String... pairs) throws Exception {
    StringBuilder form = new StringBuilder();
    for (int i = 0; i < pairs.length; i += 2) {
      // Arguments come as name, value pairs. Only values are URL-encoded, so ("a", "x y") gives
      // a=x+y; an odd count would fail at pairs[i + 1].
      form.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
    }
    return send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(form.toString())));
  }

  private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
    return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  /** Starts Jetty on a free port with the application's listener and the filter, in front of the main servlet. */
  private void start(ZalvonoConfiguration configuration) throws Exception {
    // Any previous Jetty is stopped first, so only one listener and its injector are live.
    stop();
    modules = new TestModules(configuration);
    ServletContextHandler handler = new ServletContextHandler();
    // The listener returns the TestModules built just above for this start.
    handler.addEventListener(new MaintenanceModePrimeServletContextListener() {
      @Override
      protected MaintenanceModeModules getMaintenanceModeModules() {
        return modules;
      }
    });
    // The filter covers every path, for direct requests only, not forwards or includes.
    FilterHolder filter = handler.addFilter(MaintenanceModePrimeFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
    filter.setInitParameter("actionPackages", "com.zalvono.maintenance.action");
    filter.setInitParameter("allowedRequestPrefixes", "/public");
    // Every GET that the filter lets through gets the fixed text that assertMain checks.
    handler.addServlet(new ServletHolder(new HttpServlet() {
      @Override
      protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.getWriter().print("main application");
      }
    }), "/*");
    jetty = new Server();
    // With no port set, the connector binds a free port; getLocalPort gives it after start.
    ServerConnector connector = new ServerConnector(jetty);
    connector.setHost("127.0.0.1");
    jetty.addConnector(connector);
    jetty.setHandler(handler);
    jetty.start();
    started = System.nanoTime();
    context = handler.getServletContext();
    base = "http://127.0.0.1:" + connector.getLocalPort();
  }

  /** Stops Jetty; the pollers that outlive it then find no injector and stop. */
  private void stop() throws Exception {
    if (jetty != null) {
      jetty.stop();
      context.removeAttribute("guiceInjector");
      jetty = null;
    }
  }

  private Object workflow() {
    return ((Injector) context.getAttribute("guiceInjector")).getInstance(MaintenanceModeWorkflow.class);
  }

  /** The application's modules, chosen by test keys of the configuration so that Guice can make this class too. */
  public static class TestModules extends BaseMaintenanceModeModules {
    final ZalvonoConfiguration configuration;

    /**
     * Each new TestModules, and so each start, begins with empty licence metadata and text.
     */
    final DefaultMaintenanceModeLicenseServiceTest.Store license = new DefaultMaintenanceModeLicenseServiceTest.Store();

    @Inject
    public TestModules(ZalvonoConfiguration configuration) {
      this.configuration = configuration;
    }

    @Override
    public Module initialModule() {
      // Only the exact text "true" switches to the module whose checker turns maintenance mode
      // off.
      if (!"true".equals(configuration.properties().get("test.maintenance-off"))) {
        return super.initialModule();
      }
      return new BaseMaintenanceModeInitialModule() {
        @Override
        protected Class<? extends MaintenanceModeEnabledChecker> maintenanceModeEnabledChecker() {
          return Off.class;
        }
      };
    }

    @Override
    public Module interactiveModeModule(boolean configured) {
      // Read once, when the module is built, for both the bindings and the task order.
      boolean withLicense = "true".equals(configuration.properties().get("test.license"));
      return new BaseMaintenanceModeInteractiveModule() {
        @Override
        protected void configure() {
          super.configure();
          bind(ZalvonoConfiguration.class).toInstance(configuration);
          // The finalizer is added to the set of MaintenanceModeFinalizer bindings; each run
          // increments the shared counter.
          Multibinder.newSetBinder(binder(), MaintenanceModeFinalizer.class).addBinding().toInstance(finalizerRuns::incrementAndGet);
          if (withLicense) {
            bind(MaintenanceModeLicenseService.class).to(DefaultMaintenanceModeLicenseService.class);
            // This validator refuses every licence, so the licence page can only report an invalid
            // id.
            bind(MaintenanceModeLicenseValidator.class).toInstance(anyLicense -> false);
            bind(LicenseMetaDataManager.class).toInstance(license);
            bind(LicenseManager.class).toInstance(license);
            bindConstant().annotatedWith(LicenseServerURL.class).to("http://127.0.0.1:" + licenseServer.port() + "/license");
          }
        }

        @Override
        protected void bindTasks() {
          if (withLicense) {
            // Added before super.bindTasks binds the standard tasks, so the licence stage comes
            // ahead of database configuration.
            interactiveTasks.addBinding().to(LicenseInteractiveWorkflowTask.class);
          }
          super.bindTasks();
        }

        @Override
        protected Class<? extends MaintenanceModeModules> maintenanceModeModulesType() {
          return TestModules.class;
        }
      };
    }

    @Override
    public Module mainModule() {
      return new BaseNonMaintenanceModeModule() {
        @Override
        protected void configure() {
          super.configure();
          bind(ZalvonoConfiguration.class).toInstance(configuration);
        }

        @Override
        protected Class<? extends MaintenanceModeModules> maintenanceModeModulesType() {
          return TestModules.class;
        }
      };
    }

    @Override
    public Module silentModeModule() {
      return new BaseMaintenanceModeSilentModeModule() {
        @Override
        protected void configure() {
          super.configure();
          bind(ZalvonoConfiguration.class).toInstance(configuration);
        }

        @Override
        protected Class<? extends MaintenanceModeModules> maintenanceModeModulesType() {
          return TestModules.class;
        }
      };
    }
  }

  /** Maintenance mode off. */
  public static class Off implements MaintenanceModeEnabledChecker {
    @Override
    public boolean isEnabled() {
      return false;
    }
  }
}
