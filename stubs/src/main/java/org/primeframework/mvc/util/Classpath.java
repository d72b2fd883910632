/*
 * Stand-in for Prime MVC's org.primeframework.mvc.util.Classpath (Prime MVC is not served by any registry). Only what
 * the project calls: the current class path's entries.
 */
package org.primeframework.mvc.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The entries of a class path.
 */
public class Classpath {
  private final List<String> names;

  private Classpath(List<String> names) {
    this.names = names;
  }

  /**
   * @return The JVM's class path, read from the {@code java.class.path} system property at the time of the call.
   */
  public static Classpath getCurrentClassPath() {
    List<String> names = new ArrayList<>();
    for (String name : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
      if (!name.isEmpty()) {
        names.add(name);
      }
    }
    return new Classpath(names);
  }

  /**
   * @return The class path entries (files and folders), in class path order.
   */
  public List<String> getNames() {
    return names;
  }
}
