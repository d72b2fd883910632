package com.zalvono.example;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the example as its command line does and checks that an unconfigured application is in maintenance mode.
 */
class ExampleApplicationTest {
  private final HttpClient client = HttpClient.newHttpClient();

  @Test
  void unconfiguredApplicationRedirectsToTheWorkflow(@TempDir Path directory) throws Exception {
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    Path configuration = directory.resolve("example.properties");
    Files.writeString(configuration, "search.servers=http://127.0.0.1:1\nsearch.index.example=example\n");

    ExampleApplication.main(new String[]{String.valueOf(port), configuration.toString()});

    // The main application is behind the filter until the workflow is done ...
    HttpResponse<String> root = get(port, "/");
    assertEquals(302, root.statusCode());
    assertTrue(location(root).endsWith("/maintenance-mode-workflow"), location(root));

    // ... and the workflow's first stage is the database, since no database is configured.
    HttpResponse<String> workflow = get(port, "/maintenance-mode-workflow");
    assertEquals(302, workflow.statusCode());
    assertTrue(location(workflow).endsWith("/maintenance-mode-database-configuration"), location(workflow));

    HttpResponse<String> form = get(port, "/maintenance-mode-database-configuration");
    assertEquals(200, form.statusCode());
    assertTrue(form.body().contains("name=\"database.host\""), form.body());

    // An allowed request prefix reaches the application while maintenance mode is on.
    HttpResponse<String> status = get(port, "/status");
    assertEquals(200, status.statusCode());
    assertEquals("OK", status.body().trim());
  }

  private HttpResponse<String> get(int port, String path) throws Exception {
    return client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(),
        HttpResponse.BodyHandlers.ofString());
  }

  private static String location(HttpResponse<String> response) {
    return response.headers().firstValue("Location").orElse("");
  }
}
