// Stand-in for an Elasticsearch 7.x server: answers only what the project calls (GET / for the version,
// HEAD /{index} to see whether an index exists, PUT /{index} to create one). Indexes are kept in memory.
package com.zalvono.stubs.elasticsearch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A small in-memory Elasticsearch server on the loopback address.
 */
public class ElasticsearchServer implements AutoCloseable {
  /**
   * The version the server reports on {@code GET /}.
   */
  public static final String VERSION = "7.17.28";

  private final Map<String, String> indexes = new ConcurrentHashMap<>();

  private final HttpServer server;

  /**
   * Creates the server and starts it.
   *
   * @param port The port; 0 picks a free one (see {@link #port()}).
   * @throws IOException If the port cannot be bound.
   */
  public ElasticsearchServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  /**
   * Runs the server on its own until the process ends.
   *
   * @param args The port.
   * @throws IOException If the port cannot be bound.
   */
  public static void main(String[] args) throws IOException {
    if (args.length != 1) {
      System.err.println("Usage: ElasticsearchServer <port>");
      System.exit(1);
    }

    ElasticsearchServer server = new ElasticsearchServer(Integer.parseInt(args[0]));
    System.out.println("Elasticsearch stand-in listening on http://127.0.0.1:" + server.port());
  }

  /**
   * @return The port the server listens on.
   */
  public int port() {
    return server.getAddress().getPort();
  }

  /**
   * Stops the server.
   */
  @Override
  public void close() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getPath();
    String index = path.length() > 1 && path.indexOf('/', 1) == -1 ? path.substring(1) : null;
    byte[] body;
    try (InputStream in = exchange.getRequestBody()) {
      body = in.readAllBytes();
    }

    if (path.equals("/") && method.equals("GET")) {
      send(exchange, 200, "{\"name\":\"stand-in\",\"cluster_name\":\"stand-in\",\"version\":{\"number\":\"" + VERSION
          + "\"},\"tagline\":\"You Know, for Search\"}");
    } else if (index != null && method.equals("HEAD")) {
      exchange.sendResponseHeaders(indexes.containsKey(index) ? 200 : 404, -1);
      exchange.close();
    } else if (index != null && method.equals("PUT")) {
      if (indexes.putIfAbsent(index, new String(body, StandardCharsets.UTF_8)) == null) {
        send(exchange, 200, "{\"acknowledged\":true,\"shards_acknowledged\":true,\"index\":\"" + index + "\"}");
      } else {
        String error = "{\"type\":\"resource_already_exists_exception\",\"reason\":\"index [" + index + "] already exists\",\"index\":\"" + index + "\"}";
        send(exchange, 400, "{\"error\":{\"root_cause\":[" + error + "]," + error.substring(1) + ",\"status\":400}");
      }
    } else {
      send(exchange, 405, "{\"error\":\"Incorrect HTTP method for uri [" + path + "] and method [" + method + "]\",\"status\":405}");
    }
  }

  private static void send(HttpExchange exchange, int status, String json) throws IOException {
    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
    if (exchange.getRequestMethod().equals("HEAD")) {
      exchange.sendResponseHeaders(status, -1);
    } else {
      exchange.sendResponseHeaders(status, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    }
    exchange.close();
  }
}
