package com.zalvono.search;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpServer;
import com.zalvono.search.client.CloseableTuple;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;

import org.elasticsearch.client.Request;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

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
}
