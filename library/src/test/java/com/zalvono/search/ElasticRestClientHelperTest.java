package com.zalvono.search;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpServer;
import com.zalvono.search.client.CloseableTuple;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.elasticsearch.client.Request;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

public class ElasticRestClientHelperTest {
  @Test
  public void userInfoBecomesBasicCredentials() throws Exception {
    String[] seen = new String[2];
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    }).setAuthenticator(new BasicAuthenticator("es") {
      @Override
      public boolean checkCredentials(String username, String password) {
        seen[0] = username;
        seen[1] = password;
        return true;
      }
    });
    server.start();
    try {
      String host = "http://127.0.0.1:" + server.getAddress().getPort();
      // The password holds an encoded ':' and '@'; only the first ':' splits user from password.
      URI uri = URI.create(host.replace("//", "//admin:pa%3As%40s@"));
      // Without sniffing there is no sniffer, and closing the tuple closes only the client.
      try (CloseableTuple tuple = ElasticRestClientHelper.buildClient(List.of(uri), true, false)) {
        assertNull(tuple.sniffer);
        assertEquals(host, tuple.client.getNodes().get(0).getHost().toURI());
        assertEquals(200, tuple.client.performRequest(new Request("GET", "/")).getStatusLine().getStatusCode());
        assertEquals("admin", seen[0]);
        assertEquals("pa:s@s", seen[1]);
      }
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void sniffedNodesGetTheCredentials() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      // The node publishes its address by name, not by the configured IP.
      String address = "\"localhost:" + exchange.getLocalAddress().getPort() + "\"";
      String nodes = "{\"nodes\":{\"n\":{\"version\":\"7.17.28\",\"roles\":[\"data\",\"master\"],\"http\":{\"bound_address\":["
          + address + "],\"publish_address\":" + address + "}}}}";
      byte[] body = (exchange.getRequestURI().getPath().equals("/_nodes/http") ? nodes : "{}").getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    }).setAuthenticator(new BasicAuthenticator("es") {
      @Override
      public boolean checkCredentials(String username, String password) {
        return username.equals("admin") && password.equals("secret");
      }
    });
    server.start();
    URI uri = URI.create("http://admin:secret@127.0.0.1:" + server.getAddress().getPort());
    try (CloseableTuple tuple = ElasticRestClientHelper.buildClient(List.of(uri), false, true)) {
      assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
        while (!tuple.client.getNodes().get(0).getHost().getHostName().equals("localhost")) {
          Thread.sleep(50);
        }
      });
      assertEquals(200, tuple.client.performRequest(new Request("GET", "/")).getStatusLine().getStatusCode());
    } finally {
      server.stop(0);
    }
  }
}
