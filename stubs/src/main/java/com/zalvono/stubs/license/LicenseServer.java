/*
 * Stands in for the licence server that the licence client (com.zalvono.license.v2.network.DefaultNetworkLicenseSystem)
 * asks for a licence. It never issues a licence: every request, whatever its method, path or parameters, is refused
 * with 403 Forbidden and the JSON body {"message": MESSAGE}.
 */
package com.zalvono.stubs.license;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A licence server that refuses every request.
 */
public class LicenseServer {
  /**
   * The message of every refusal.
   */
  public static final String MESSAGE = "No license is issued by this server";

  private final HttpServer server;

  /**
   * Starts the server on the loopback address.
   *
   * @param port the port, 0 for any free one.
   * @throws IOException when the port cannot be bound.
   */
  public LicenseServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", LicenseServer::refuse);
    server.start();
  }

  /**
   * Runs the server alone.
   *
   * @param args the port.
   * @throws IOException when the port cannot be bound.
   */
  public static void main(String[] args) throws IOException {
    LicenseServer server = new LicenseServer(Integer.parseInt(args[0]));
    System.out.println("License server stand-in on http://127.0.0.1:" + server.port() + "/ refuses every request");
  }

  /**
   * @return the port the server listens on.
   */
  public int port() {
    return server.getAddress().getPort();
  }

  /**
   * Stops the server.
   */
  public void stop() {
    server.stop(0);
  }

  private static void refuse(HttpExchange exchange) throws IOException {
    try (exchange; InputStream in = exchange.getRequestBody()) {
      in.readAllBytes();
      byte[] body = ("{\"message\":\"" + MESSAGE + "\"}").getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      boolean head = "HEAD".equals(exchange.getRequestMethod());
      exchange.sendResponseHeaders(403, head ? -1 : body.length);
      if (!head) {
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(body);
        }
      }
    }
  }
}
