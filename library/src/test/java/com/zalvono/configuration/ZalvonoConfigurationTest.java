/*
 * Tests that ZalvonoConfiguration reads, updates and deletes keys in a properties file and that
 * the changes survive a fresh read. It also checks the defaults when the file cannot be written,
 * and which entries parseURIs keeps or warns about.
 */
package com.zalvono.configuration;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import static org.junit.jupiter.api.Assertions.*;

class ZalvonoConfigurationTest {
  @TempDir
  Path folder;

  @Test
  void updateAndDeleteWriteTheFile() throws IOException {
    Path file = folder.resolve("zalvono.properties");
    // The file starts with the key zalvono.search-servers and one search.index.users entry.
    Files.writeString(file, "zalvono.search-servers=http://old:9200\nsearch.index.users=users-init\n");
    ZalvonoConfiguration configuration = new ZalvonoConfiguration(file);
    // zalvono.search-servers is read as the search server list while search.servers is absent.
    assertArrayEquals(new URI[]{URI.create("http://old:9200")}, configuration.searchServers());
    // The home directory is the folder that holds the properties file.
    assertEquals(folder, configuration.homeDirectory());

    // update accepts non-string values such as true, and a comma-separated server list with
    // spaces, then returns true once the file is written.
    assertTrue(configuration.update(Map.of("search.servers", "http://a:9200, https://b", "silent-mode", true, "database.url", "jdbc:postgresql://h/d")));
    // Once the older key is removed, only search.servers supplies the servers.
    assertTrue(configuration.delete("zalvono.search-servers"));

    // A new instance rereads the file, so these checks prove the changes were persisted.
    ZalvonoConfiguration reread = new ZalvonoConfiguration(file);
    assertArrayEquals(new URI[]{URI.create("http://a:9200"), URI.create("https://b")}, reread.searchServers());
    assertFalse(reread.properties().containsKey("zalvono.search-servers"));
    assertEquals("jdbc:postgresql://h/d", reread.databaseURL());
    assertTrue(reread.silentMode());
    // searchSniffer was never set and defaults to false.
    assertFalse(reread.searchSniffer());
    // The search.index. prefix is stripped, leaving users mapped to users-init.
    assertEquals(Map.of("users", "users-init"), reread.searchIndexConfiguration());

    // The parent folder does not exist: reads give empty or false defaults and update reports
    // failure.
    ZalvonoConfiguration unwritable = new ZalvonoConfiguration(folder.resolve("missing/zalvono.properties"));
    assertEquals(0, unwritable.searchServers().length);
    assertFalse(unwritable.silentMode());
    assertFalse(unwritable.update(Map.of("database.url", "jdbc:postgresql://h/d")));
  }

  @Test
  void parseURIsReportsBadAndDisallowedURIs() {
    StringBuilder warnings = new StringBuilder();
    // The ftp entry is outside the allowed schemes and the space makes a bad URI; both are
    // dropped. The empty entry between the commas is skipped without a warning line naming the
    // key, so exactly two such lines appear.
    URI[] uris = ZalvonoConfiguration.parseURIs("search.servers", "http://a:9200, ftp://b, http://bad host,, https://c", warnings, "http", "https");
    assertArrayEquals(new URI[]{URI.create("http://a:9200"), URI.create("https://c")}, uris);
    assertEquals(2, warnings.toString().lines().filter(line -> line.contains("[search.servers]")).count());
    assertTrue(warnings.toString().contains("ftp://b"));
    assertTrue(warnings.toString().contains("http://bad host"));
  }
}
