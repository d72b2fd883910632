package com.zalvono.search;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;
import com.zalvono.search.client.CloseableTuple;
import com.zalvono.search.client.domain.BulkRequest;
import com.zalvono.stubs.elasticsearch.ElasticsearchServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

/**
 * ElasticSearchClient and AbstractElasticSearchSearchEngine against the stand-in (7.x) and a test-local 6.x server.
 */
public class ElasticSearchClientTest {
  static class Engine extends AbstractElasticSearchSearchEngine {
    RestClient client;

    Engine(RestClient client) {
      this.client = client;
    }

    @Override
    protected RestClient getClient() {
      return client;
    }

    @Override
    protected String getIndexName() {
      return "things";
    }
  }

  /** The last request the 6.x server got: method, URI, content type, body. */
  String[] last = new String[4];

  @BeforeEach
  void resetVersions() {
    ElasticSearchClient.resetVersion();
    new Engine(null).clearVersion();
  }

  static RestClient rest(int port) {
    return RestClient.builder(new HttpHost("127.0.0.1", port)).build();
  }

  @Test
  public void version7AndIndexCreation() throws Exception {
    try (ElasticsearchServer server = new ElasticsearchServer(0);
         CloseableTuple tuple = ElasticRestClientHelper.buildClient(List.of(URI.create("http://127.0.0.1:" + server.port())), false, true)) {
      RestClient rest = tuple.client;
      // The sniffer's node lookup replaces the configured node with the one the server describes, version and all.
      assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
        while (rest.getNodes().get(0).getVersion() == null) {
          Thread.sleep(50);
        }
      });
      ElasticSearchClient client = new ElasticSearchClient().withRestClient(rest).withIndexName("things");
      assertEquals(SearchEngineVersion.ELASTICSEARCH_7_X, ElasticSearchClient.MAJOR_VERSION);
      assertEquals(ElasticsearchServer.VERSION, ElasticSearchClient.VERSION);
      assertEquals("/things/_search?size=0", client.mapAndExpandEndpoint("/%s/_search?size=0"));

      assertEquals(200, client.initializeIndex("things").getStatusLine().getStatusCode());
      assertEquals(200, rest.performRequest(new Request("HEAD", "/things")).getStatusLine().getStatusCode());

      // The client is left on PUT /things: a second create answers 400.
      Response again = client.requestIgnoreCodes(404, 400);
      assertEquals(400, again.getStatusLine().getStatusCode());
      assertEquals("resource_already_exists_exception",
          ElasticSearchClient.objectMapper.readTree(again.getEntity().getContent()).at("/error/type").asText());
      assertEquals(400, assertThrows(SearchEngineRequestFailedException.class, client::request).statusCode);
      assertEquals(400, assertThrows(SearchEngineRequestFailedException.class, () -> client.requestIgnoreCodes(404)).statusCode);

      // The engine: 7.x paths are sent as they are.
      Engine engine = new Engine(rest);
      assertEquals(200, engine.request("PUT", "/%s-engine").getStatusLine().getStatusCode());
      assertEquals(400, engine.requestIgnoreCodes("PUT", "/%s-engine", 400).getStatusLine().getStatusCode());
      assertEquals(400, assertThrows(SearchEngineRequestFailedException.class, () -> engine.request("PUT", "/%s")).statusCode);
    }
  }

  @Test
  public void bulkOnVersion7() throws Exception {
    try (ElasticsearchServer server = new ElasticsearchServer(0); RestClient rest = rest(server.port())) {
      BulkRequest bulk = new BulkRequest();
      bulk.requests.add(Map.of("index", Map.of("_index", "things", "_id", "1")));
      bulk.requests.add(Map.of("name", "one"));
      bulk.requests.add(Map.of("create", Map.of("_index", "things", "_id", "2")));
      bulk.requests.add(Map.of("name", "two"));
      bulk.requests.add(Map.of("create", Map.of("_index", "things", "_id", "1")));
      bulk.requests.add(Map.of("name", "again"));
      Response response = new ElasticSearchClient().withRestClient(rest).withMethod("POST").withEndpoint("/_bulk").bulkRequest(bulk);

      JsonNode answer = ElasticSearchClient.objectMapper.readTree(response.getEntity().getContent());
      assertEquals(true, answer.get("errors").asBoolean());
      assertEquals("201 created, 201 created, 409 version_conflict_engine_exception",
          answer.at("/items/0/index/status") + " " + answer.at("/items/0/index/result").asText() + ", "
          + answer.at("/items/1/create/status") + " " + answer.at("/items/1/create/result").asText() + ", "
          + answer.at("/items/2/create/status") + " " + answer.at("/items/2/create/error/type").asText());
      // The index action created the missing index.
      assertEquals(200, rest.performRequest(new Request("HEAD", "/things")).getStatusLine().getStatusCode());
    }
  }

  @Test
  public void notConfiguredAndUnavailable() throws Exception {
    assertThrows(SearchEngineNotConfiguredException.class, () -> new ElasticSearchClient().withRestClient(null));
    assertThrows(SearchEngineNotConfiguredException.class, () -> new ElasticSearchClient().withMethod("GET").withEndpoint("/").request());
    assertThrows(SearchEngineNotConfiguredException.class, () -> new Engine(null).request("GET", "/"));

    int closedPort;
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    try (RestClient rest = rest(closedPort)) {
      assertThrows(SearchEngineUnavailableException.class, () -> new ElasticSearchClient().withRestClient(rest));
      assertThrows(SearchEngineUnavailableException.class, () -> new Engine(rest).request("GET", "/%s/_search"));
    }
  }

  @Test
  public void version6MappingAndBulk() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = exchange.getRequestBody().readAllBytes();
      last = new String[] {exchange.getRequestMethod(), exchange.getRequestURI().toString(),
          exchange.getRequestHeaders().getFirst("Content-Type"), new String(body, StandardCharsets.UTF_8)};
      byte[] answer = "{\"version\":{\"number\":\"6.8.23\"}}".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, answer.length);
      exchange.getResponseBody().write(answer);
      exchange.close();
    });
    server.start();
    try (RestClient rest = rest(server.getAddress().getPort())) {
      ElasticSearchClient client = new ElasticSearchClient().withRestClient(rest).withIndexName("things");
      assertEquals(SearchEngineVersion.ELASTICSEARCH_6_X, ElasticSearchClient.MAJOR_VERSION);

      client.withMethod("GET").withEndpoint("/%s/_search?size=0").request();
      assertEquals("GET /things/_doc/_search?size=0", last[0] + " " + last[1]);
      // A path with no mapping is kept whole.
      client.withEndpoint("/%s/_stats?level=indices").request();
      assertEquals("/things/_stats?level=indices", last[1]);

      BulkRequest bulk = new BulkRequest();
      bulk.requests.add(Map.of("index", Map.of("_id", "1")));
      bulk.requests.add(Map.of("name", "one"));
      client.withMethod("POST").withEndpoint("/_bulk").bulkRequest(bulk);
      assertEquals("POST /things/_doc/_bulk application/x-ndjson", last[0] + " " + last[1] + " " + last[2]);
      assertEquals("{\"index\":{\"_id\":\"1\"}}\n{\"name\":\"one\"}\n", last[3]);

      Engine engine = new Engine(rest);
      engine.request("GET", "/%s/_search?size=0");
      assertEquals("GET /things/_doc/_search?size=0", last[0] + " " + last[1]);
      engine.bulkRequest("POST", "/_bulk", bulk);
      assertEquals("POST /things/_doc/_bulk application/x-ndjson", last[0] + " " + last[1] + " " + last[2]);
      assertEquals("{\"index\":{\"_id\":\"1\"}}\n{\"name\":\"one\"}\n", last[3]);
    } finally {
      server.stop(0);
    }
  }
}
