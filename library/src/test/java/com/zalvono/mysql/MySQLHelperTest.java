package com.zalvono.mysql;

import com.zalvono.configuration.ZalvonoConfiguration;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import static org.junit.jupiter.api.Assertions.*;

class MySQLHelperTest {
  @TempDir
  Path home;

  @Test
  void fetchesNothingWithoutALibFolderOrWithTheJarThere() throws Exception {
    // Any fetch would go through this proxy (and never reach the fixed download address).
    List<String> keys = List.of("http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort");
    AtomicInteger fetches = new AtomicInteger();
    try (ServerSocket proxy = new ServerSocket(0)) {
      Thread acceptor = new Thread(() -> {
        try {
          while (true) {
            proxy.accept().close();
            fetches.incrementAndGet();
          }
        } catch (IOException ignored) {
        }
      });
      acceptor.setDaemon(true);
      acceptor.start();
      for (String key : keys) {
        System.setProperty(key, key.endsWith("Host") ? "127.0.0.1" : Integer.toString(proxy.getLocalPort()));
      }

      ZalvonoConfiguration configuration = new ZalvonoConfiguration(home.resolve("zalvono.properties"));
      configuration.update(Map.of("database.mysql.connector-version", "8.4.0"));
      MySQLHelper.downloadMySQLConnector(configuration);
      assertFalse(Files.exists(home.resolve("web")));

      Path lib = Files.createDirectories(home.resolve("web/WEB-INF/lib"));
      Path jar = Files.writeString(lib.resolve("mysql-connector-java-8.4.0.jar"), "jar");
      MySQLHelper.downloadMySQLConnector(configuration);
      assertEquals("jar", Files.readString(jar));
      try (var files = Files.list(lib)) {
        assertEquals(1, files.count());
      }
      assertEquals(0, fetches.get());
    } finally {
      keys.forEach(System::clearProperty);
    }
  }
}
