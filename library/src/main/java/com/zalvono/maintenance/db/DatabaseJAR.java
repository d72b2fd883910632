/*
 * Finds the classpath JAR holding the database scripts and loads its full-install and migration
 * SQL into public fields when constructed. The constructor first calls locateJARFile, which picks
 * the first regular `.jar` file on the classpath that contains `db/postgresql.sql`, then
 * loadScripts reads every matching entry from that JAR. Migration scripts go into TreeSets ordered
 * by Script.compareTo, so iteration runs from lowest to highest version. latestVersion reads only
 * the PostgreSQL migrations to report the newest schema version.
 */
package com.zalvono.maintenance.db;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import org.primeframework.mvc.util.Classpath;
import org.savantbuild.dep.domain.Version;

/**
 * Reads and parses the database configuration JAR for the database configuration scripts.
 *
 */
public class DatabaseJAR {
  /**
   * Ordered by version; a second script whose version compares equal to one already present is not
   * added.
   */
  public final SortedSet<Script> mysqlMigrations = new TreeSet<>();

  public String mysqlScript;

  public final SortedSet<Script> postgresqlMigrations = new TreeSet<>();

  public String postgresqlScript;

  public DatabaseJAR() throws IOException {
    File file = locateJARFile();
    if (file == null) {
      // Failing here means no instance exists, so callers never see an object with empty scripts
      // because the JAR was missing.
      throw new IOException("\n\n********************************************************************************************************************\n" +
          "    Unable to locate the database configuration JAR. Shutting down.\n" +
          "********************************************************************************************************************\n");
    }

    loadScripts(file);
  }

  public Version latestVersion() {
    // With no PostgreSQL migrations this reports 0.0.0, and the MySQL migrations are never
    // consulted.
    if (postgresqlMigrations.isEmpty()) {
      return new Version("0.0.0");
    }

    return postgresqlMigrations.last().version;
  }

  private Script loadScript(JarFile jarFile, JarEntry entry, String platform) throws IOException {
    String name = entry.getName();
    // Strips the folder prefix and suffix, e.g. `db/migrations/postgresql/1.2.0.sql` becomes
    // `1.2.0`.
    String versionString = name.replace("db/migrations/" + platform + "/", "").replace(".sql", "");
    return new Script(readEntry(jarFile, entry), new Version(versionString));
  }

  private void loadScripts(File file) throws IOException {
    try (JarFile jarFile = new JarFile(file)) {
      Enumeration<JarEntry> entries = jarFile.entries();
      while (entries.hasMoreElements()) {
        JarEntry entry = entries.nextElement();
        String name = entry.getName();

        if (name.equals("db/mysql.sql")) {
          mysqlScript = readEntry(jarFile, entry);
        } else if (name.equals("db/postgresql.sql")) {
          postgresqlScript = readEntry(jarFile, entry);
        } else if (name.startsWith("db/migrations/mysql") && name.endsWith(".sql")) {
          mysqlMigrations.add(loadScript(jarFile, entry, "mysql"));
        } else if (name.startsWith("db/migrations/postgresql") && name.endsWith(".sql")) {
          postgresqlMigrations.add(loadScript(jarFile, entry, "postgresql"));
        }
      }
    }
  }

  private File locateJARFile() throws IOException {
    List<String> paths = Classpath.getCurrentClassPath().getNames();

    for (String path : paths) {
      File file = new File(path);
      // Classpath directories and non-JAR files are skipped; the search stops at the first JAR
      // containing `db/postgresql.sql`, and returns null when none does.
      if (file.isFile() && path.endsWith(".jar")) {
        try (JarFile jarFile = new JarFile(file)) {
          Enumeration<JarEntry> entries = jarFile.entries();
          while (entries.hasMoreElements()) {
            if (entries.nextElement().getName().equals("db/postgresql.sql")) {
              return file;
            }
          }
        }
      }
    }

    return null;
  }

  private String readEntry(JarFile jarFile, JarEntry entry) throws IOException {
    // Lines are rejoined with `\n`, so the original line endings are normalised and there is no
    // trailing newline; joining keeps line order even though the stream is parallel.
    return new BufferedReader(new InputStreamReader(jarFile.getInputStream(entry), StandardCharsets.UTF_8)).lines()
                                                                                                          .parallel()
                                                                                                          .collect(Collectors.joining("\n"));
  }

  /**
   * A database script along with its version.
   *
   */
  public static class Script implements Comparable<Script> {
    public String script;

    public Version version;

    public Script(String script, Version version) {
      this.script = script;
      this.version = version;
    }

    @Override
    public int compareTo(Script o) {
      // Ordering rests only on version, so two scripts with equal versions compare as 0.
      return version.compareTo(o.version);
    }
  }
}
