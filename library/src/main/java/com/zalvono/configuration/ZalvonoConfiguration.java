package com.zalvono.configuration;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The application's settings, read from a properties file. {@link #update(Map)} and {@link #delete(String...)} change
 * them and write the file back. The application binds one instance in every Guice module.
 */
public class ZalvonoConfiguration {
  private static final Logger logger = LoggerFactory.getLogger(ZalvonoConfiguration.class);

  private final Path configurationFile;

  private final Properties properties = new Properties();

  /**
   * Reads the settings file. A file that does not exist yet gives no settings; it is written by the first change.
   *
   * @param configurationFile The properties file.
   * @throws UncheckedIOException When the file exists but cannot be read.
   */
  public ZalvonoConfiguration(Path configurationFile) {
    this.configurationFile = configurationFile;
    if (Files.exists(configurationFile)) {
      try (Reader reader = Files.newBufferedReader(configurationFile, StandardCharsets.UTF_8)) {
        properties.load(reader);
      } catch (IOException e) {
        throw new UncheckedIOException("Unable to read the configuration file [" + configurationFile + "]", e);
      }
    }
  }

  /**
   * Splits a comma-separated list of URIs and parses each one.
   *
   * @param name     The setting's name, used in the warnings.
   * @param value    The comma-separated URIs; may be null.
   * @param warnings Receives one line naming the setting for each URI that does not parse or whose scheme is not
   *                 allowed.
   * @param schemes  The allowed schemes; none means any.
   * @return The URIs that parsed with an allowed scheme.
   */
  public static URI[] parseURIs(String name, String value, StringBuilder warnings, String... schemes) {
    List<URI> uris = new ArrayList<>();
    if (value == null) {
      return new URI[0];
    }

    for (String part : value.split(",")) {
      String text = part.trim();
      if (text.isEmpty()) {
        continue;
      }

      try {
        URI uri = new URI(text);
        if (uri.getScheme() == null || uri.getHost() == null) {
          warnings.append("[").append(name).append("] has an invalid URI [").append(text).append("]\n");
        } else if (schemes.length > 0 && Arrays.stream(schemes).noneMatch(uri.getScheme()::equalsIgnoreCase)) {
          warnings.append("[").append(name).append("] has a URI [").append(text).append("] whose scheme is not one of ")
                  .append(Arrays.toString(schemes)).append("\n");
        } else {
          uris.add(uri);
        }
      } catch (URISyntaxException e) {
        warnings.append("[").append(name).append("] has an invalid URI [").append(text).append("]: ").append(e.getMessage()).append("\n");
      }
    }

    return uris.toArray(new URI[0]);
  }

  /**
   * @return The settings file.
   */
  public Path configurationFile() {
    return configurationFile;
  }

  /**
   * @return The version of the MySQL connector jar to fetch ({@code database.mysql.connector-version}).
   */
  public String databaseMySQLConnectorVersion() {
    return properties.getProperty("database.mysql.connector-version");
  }

  /**
   * @return The ordinary database user's password ({@code database.password}).
   */
  public String databasePassword() {
    return properties.getProperty("database.password");
  }

  /**
   * @return The database superuser's password ({@code database.root.password}).
   */
  public String databaseRootPassword() {
    return properties.getProperty("database.root.password");
  }

  /**
   * @return The database superuser's name ({@code database.root.username}).
   */
  public String databaseRootUsername() {
    return properties.getProperty("database.root.username");
  }

  /**
   * @return The JDBC URL ({@code database.url}).
   */
  public String databaseURL() {
    return properties.getProperty("database.url");
  }

  /**
   * @return The ordinary database user's name ({@code database.username}).
   */
  public String databaseUsername() {
    return properties.getProperty("database.username");
  }

  /**
   * Removes settings and writes the file.
   *
   * @param keys The keys to remove.
   * @return False when the file cannot be written.
   */
  public synchronized boolean delete(String... keys) {
    for (String key : keys) {
      properties.remove(key);
    }
    return write();
  }

  /**
   * @return The folder that holds the settings file.
   */
  public Path homeDirectory() {
    return configurationFile.toAbsolutePath().getParent();
  }

  /**
   * @return A copy of the current settings.
   */
  public synchronized Map<String, String> properties() {
    Map<String, String> copy = new HashMap<>();
    properties.stringPropertyNames().forEach(key -> copy.put(key, properties.getProperty(key)));
    return copy;
  }

  /**
   * @return The prefix of the legacy keys, such as {@code zalvono.search-servers}.
   */
  public String propertyPrefix() {
    return "zalvono";
  }

  /**
   * @return The indexes to create, from the keys {@code search.index.<name>=<initialization file base name>}: name to
   *     base name.
   */
  public synchronized Map<String, String> searchIndexConfiguration() {
    Map<String, String> indexes = new TreeMap<>();
    for (String key : properties.stringPropertyNames()) {
      if (key.startsWith("search.index.")) {
        indexes.put(key.substring("search.index.".length()), properties.getProperty(key).trim());
      }
    }
    return indexes;
  }

  /**
   * @return The search servers ({@code search.servers}, else the legacy {@code <prefix>.search-servers}); empty when
   *     neither is set. URIs that are not http or https are logged and left out.
   */
  public URI[] searchServers() {
    String name = "search.servers";
    String value = properties.getProperty(name);
    if (value == null) {
      name = propertyPrefix() + ".search-servers";
      value = properties.getProperty(name);
    }

    StringBuilder warnings = new StringBuilder();
    URI[] uris = parseURIs(name, value, warnings, "http", "https");
    if (warnings.length() > 0) {
      logger.warn(warnings.toString().trim());
    }
    return uris;
  }

  /**
   * @return Whether the search client discovers the cluster's other nodes ({@code search.sniffer}, default false).
   */
  public boolean searchSniffer() {
    return Boolean.parseBoolean(properties.getProperty("search.sniffer", "false").trim());
  }

  /**
   * @return Whether maintenance runs unattended from this file ({@code silent-mode}, default false).
   */
  public boolean silentMode() {
    return Boolean.parseBoolean(properties.getProperty("silent-mode", "false").trim());
  }

  /**
   * Sets settings (a null value removes the key) and writes the file.
   *
   * @param values The keys and values; each value is stored as its string form.
   * @return False when the file cannot be written.
   */
  public synchronized boolean update(Map<String, ?> values) {
    values.forEach((key, value) -> {
      if (value == null) {
        properties.remove(key);
      } else {
        properties.setProperty(key, value.toString());
      }
    });
    return write();
  }

  private boolean write() {
    try (Writer writer = Files.newBufferedWriter(configurationFile, StandardCharsets.UTF_8)) {
      properties.store(writer, null);
      return true;
    } catch (IOException e) {
      logger.error("Unable to write the configuration file [" + configurationFile + "]", e);
      return false;
    }
  }
}
