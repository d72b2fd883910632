/*
 * Drives ElasticsearchMaintenanceModeSearchService through its statuses, with the server URLs and
 * index keys kept in a configuration file in a temporary folder. Before each test, setUp makes a
 * fresh configuration and injector, and each helper asks that injector for the service or one of
 * the three workflow tasks, so all of them read the values the test has just written. The status
 * moves from NOT_CONFIGURED without servers, to SERVER_DOWN for a closed port, to MISSING_INDEX,
 * and to ACTIVE once the indexes exist. The last test answers HTTP requests with fixed replies to
 * check error codes and an index created by someone else.
 */
package com.zalvono.maintenance.search;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.sun.net.httpserver.HttpServer;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.maintenance.search.MaintenanceModeSearchService.SearchStatusResult;
import com.zalvono.search.ElasticSearchClient;
import com.zalvono.stubs.elasticsearch.ElasticsearchServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import static com.zalvono.maintenance.search.SearchStatus.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The maintenance search service and its workflow tasks, joined through Guice as the modules join them.
 */
class ElasticsearchMaintenanceModeSearchServiceTest {
  @TempDir
  Path folder;

  ZalvonoConfiguration configuration;

  Injector injector;

  MaintenanceModeSearchService service;

  @BeforeEach
  void setUp() {
    // ElasticSearchClient keeps version state in a static member, so it is reset before each test
    // to keep one test's server from affecting the next.
    ElasticSearchClient.resetVersion();
    configuration = new ZalvonoConfiguration(folder.resolve("zalvono.properties"));
    injector = Guice.createInjector(binder -> {
      binder.bind(ZalvonoConfiguration.class).toInstance(configuration);
      binder.bind(MaintenanceModeSearchService.class).to(ElasticsearchMaintenanceModeSearchService.class);
    });
    service = injector.getInstance(MaintenanceModeSearchService.class);
  }

  SearchStatusResult status() {
    return service.determineSearchStatus(false);
  }

  String page() {
    // Returns the path of the page the user must go to, or null when search needs nothing more.
    return injector.getInstance(ElasticsearchInteractiveWorkflowTask.class).perform(false);
  }

  boolean silentMode() {
    return injector.getInstance(ElasticsearchSilentModeWorkflowTask.class).perform();
  }

  boolean silentConfiguration() {
    return injector.getInstance(ElasticsearchSilentConfigurationWorkflowTask.class).perform();
  }

  @Test
  void statusWalksToActiveAgainstTheStandIn() throws Exception {
    assertEquals(NOT_CONFIGURED, status().status);
    assertEquals("/maintenance-mode-search-configuration", page());

    int closedPort;
    // Binding port 0 gets a free port; once the socket is closed nothing listens there, so the
    // connection fails and the status is SERVER_DOWN with the URL as its message.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    configuration.update(Map.of("search.servers", "http://127.0.0.1:" + closedPort));
    SearchStatusResult down = status();
    assertEquals(SERVER_DOWN, down.status);
    assertEquals("http://127.0.0.1:" + closedPort, down.errorMessage);

    try (ElasticsearchServer server = new ElasticsearchServer(0)) {
      configuration.update(Map.of("search.servers", "http://127.0.0.1:" + server.port(),
          "search.index.users", "entries", "search.index.events", "entries"));
      SearchStatusResult missing = status();
      assertEquals(MISSING_INDEX, missing.status);
      assertEquals("events, users", missing.errorMessage);
      assertEquals("/maintenance-mode-search-upgrade", page());

      // initializeIndex creates every missing index and returns ACTIVE with no message; after
      // that, the interactive task has no page left to show.
      SearchStatusResult created = service.initializeIndex();
      assertEquals(ACTIVE, created.status);
      assertNull(created.errorMessage);
      assertEquals(ACTIVE, status().status);
      assertNull(page());
    }
  }

  @Test
  void silentTasksCreateTheMissingIndexes() throws Exception {
    try (ElasticsearchServer server = new ElasticsearchServer(0)) {
      // Only the users index is configured, and the silent-mode task creates it itself.
      configuration.update(Map.of("search.servers", "http://127.0.0.1:" + server.port(), "search.index.users", "entries"));
      assertTrue(silentMode());
      assertEquals(ACTIVE, status().status);

      // update merges with the stored keys: the servers and the users index stay, so only events
      // is reported missing until the silent-configuration task creates it.
      configuration.update(Map.of("search.index.events", "entries"));
      assertEquals("events", status().errorMessage);
      assertTrue(silentConfiguration());
      assertEquals(ACTIVE, status().status);
    }
  }

  @Test
  void serverErrorsAndIndexesCreatedElsewhere() throws Exception {
    // Answers by method and path, else by method: status code, then body.
    Map<String, String> answers = new ConcurrentHashMap<>();
    // Port 0 on the loopback address lets the system choose a free port, which getAddress gives
    // back once the server is bound.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      exchange.getRequestBody().readAllBytes();
      String method = exchange.getRequestMethod();
      // A "METHOD /path" key takes precedence over the plain method key. The answer is split once
      // at the first space, so "400 {...}" gives the status 400 and the whole JSON body, spaces
      // included.
      String[] answer = answers.getOrDefault(method + " " + exchange.getRequestURI().getPath(), answers.get(method)).split(" ", 2);
      byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
      boolean head = method.equals("HEAD");
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      // For HEAD, a length of -1 tells HttpServer that no body follows, so nothing is written.
      exchange.sendResponseHeaders(Integer.parseInt(answer[0]), head ? -1 : body.length);
      if (!head) {
        exchange.getResponseBody().write(body);
      }
      exchange.close();
    });
    server.start();
    try {
      configuration.update(Map.of("search.servers", "http://127.0.0.1:" + server.getAddress().getPort(), "search.index.users", "entries"));
      // When every GET answers 500, the server counts as not running: the user is sent to the
      // configuration page and both silent tasks fail.
      answers.put("GET", "500 {}");
      assertEquals(SERVER_NOT_RUNNING, status().status);
      assertEquals("/maintenance-mode-search-configuration", page());
      assertFalse(silentMode());
      assertFalse(silentConfiguration());

      // Another node creates the index between the HEAD and the PUT.
      answers.put("GET", "200 {\"version\":{\"number\":\"7.17.28\"}}");
      answers.put("HEAD", "404 {}");
      // HEAD says the index is absent while PUT says it already exists;
      // resource_already_exists_exception is treated as success, so the status becomes ACTIVE with
      // no message.
      answers.put("PUT", "400 {\"error\":{\"type\":\"resource_already_exists_exception\"},\"status\":400}");
      assertEquals(MISSING_INDEX, status().status);
      SearchStatusResult exists = service.initializeIndex();
      assertEquals(ACTIVE, exists.status);
      assertNull(exists.errorMessage);

      // Any other refusal fails the creation, and the silent tasks with it. An index created elsewhere (events) does
      // not end the creation of the ones after it.
      configuration.update(Map.of("search.index.events", "entries"));
      // Only PUT /users gets this error; PUT /events still gets the per-method already-exists
      // answer, so events counts as created and users fails.
      answers.put("PUT /users", "400 {\"error\":{\"type\":\"illegal_argument_exception\"},\"status\":400}");
      SearchStatusResult failed = service.initializeIndex();
      assertEquals(INDEX_CREATE_FAILED, failed.status);
      assertTrue(failed.errorMessage.startsWith("Failed to create index [users]"), failed.errorMessage);
      assertFalse(silentMode());
      assertFalse(silentConfiguration());
    } finally {
      // stop(0) closes the server at once, without waiting for exchanges that are still open.
      server.stop(0);
    }
  }
}
