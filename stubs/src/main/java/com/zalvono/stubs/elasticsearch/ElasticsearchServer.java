// Stand-in for an Elasticsearch 7.x server: answers only what the project calls (GET / for the version,
// HEAD /{index} to see whether an index exists, PUT /{index} to create one, POST /_bulk to index, create and delete
// documents, GET /_nodes/http for the client's sniffer). Indexes and documents are kept in memory.
package com.zalvono.stubs.elasticsearch;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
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

  private static final ObjectMapper objectMapper = new ObjectMapper();

  private final Map<String, String> indexes = new ConcurrentHashMap<>();

  /**
   * The documents of each index, by id.
   */
  private final Map<String, Map<String, JsonNode>> documents = new ConcurrentHashMap<>();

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
    } else if (path.equals("/_bulk") && method.equals("POST")) {
      send(exchange, 200, bulk(new String(body, StandardCharsets.UTF_8)));
    } else if (path.equals("/_nodes/http") && method.equals("GET")) {
      String address = "127.0.0.1:" + port();
      send(exchange, 200, "{\"_nodes\":{\"total\":1,\"successful\":1,\"failed\":0},\"cluster_name\":\"stand-in\",\"nodes\":{"
          + "\"stand-in-node\":{\"name\":\"stand-in\",\"host\":\"127.0.0.1\",\"ip\":\"127.0.0.1\",\"version\":\"" + VERSION
          + "\",\"roles\":[\"data\",\"ingest\",\"master\"],\"http\":{\"bound_address\":[\"" + address + "\"],\"publish_address\":\""
          + address + "\"}}}}");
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

  /**
   * Applies the bulk body's actions (index, create and delete, each followed by its document but delete) in order.
   *
   * @param ndjson The request body: one JSON object a line.
   * @return The bulk response, an item for each action.
   * @throws IOException If a line is not JSON.
   */
  private String bulk(String ndjson) throws IOException {
    long start = System.currentTimeMillis();
    ObjectNode response = objectMapper.createObjectNode();
    ArrayNode items = objectMapper.createArrayNode();
    boolean errors = false;
    Iterator<String> lines = ndjson.lines().filter(line -> !line.isBlank()).iterator();
    while (lines.hasNext()) {
      Map.Entry<String, JsonNode> action = objectMapper.readTree(lines.next()).fields().next();
      String type = action.getKey();
      String index = action.getValue().path("_index").asText();
      String id = action.getValue().path("_id").asText();
      ObjectNode item = items.addObject().putObject(type).put("_index", index).put("_id", id);
      if (type.equals("delete")) {
        Map<String, JsonNode> ids = documents.get(index);
        boolean deleted = ids != null && ids.remove(id) != null;
        item.put("status", deleted ? 200 : 404).put("result", deleted ? "deleted" : "not_found");
        continue;
      }

      JsonNode document = objectMapper.readTree(lines.next());
      indexes.putIfAbsent(index, "{}");
      Map<String, JsonNode> ids = documents.computeIfAbsent(index, name -> new ConcurrentHashMap<>());
      if (type.equals("create") && ids.putIfAbsent(id, document) != null) {
        errors = true;
        item.put("status", 409).putObject("error").put("type", "version_conflict_engine_exception")
            .put("reason", "[" + id + "]: version conflict, document already exists").put("index", index);
      } else {
        boolean created = type.equals("create") || ids.put(id, document) == null;
        item.put("status", created ? 201 : 200).put("result", created ? "created" : "updated");
      }
    }
    response.put("took", System.currentTimeMillis() - start).put("errors", errors).set("items", items);
    return objectMapper.writeValueAsString(response);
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
