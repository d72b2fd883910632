package com.zalvono.lang;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class loader helpers.
 */
public class ClassLoaderTools {
  private static final Logger logger = LoggerFactory.getLogger(ClassLoaderTools.class);

  /**
   * Adds a jar (or folder) URL to a {@link URLClassLoader}, such as a servlet container's web application class loader,
   * so that later lookups through that loader find its classes.
   * <p>
   * Limit: on Java 9 and later only a {@link URLClassLoader} can be extended this way. Its {@code addURL} is called
   * when the loader's class makes it public, and otherwise reflectively, which Java 17 allows only when
   * {@code java.base/java.net} is opened to this code ({@code --add-opens java.base/java.net=ALL-UNNAMED}). The JVM's
   * application class loader is not a {@link URLClassLoader} and cannot be extended: the jar must then be put on the
   * class path at start-up. Each failure is logged and the loader is left unchanged.
   *
   * @param classLoader The class loader.
   * @param url         The URL to add.
   */
  public static void addURL(ClassLoader classLoader, URL url) {
    if (!(classLoader instanceof URLClassLoader)) {
      logger.error("Unable to add [{}] to the class loader [{}]: it is not a URLClassLoader. Put the jar on the class path instead.", url, classLoader);
      return;
    }

    try {
      Method method;
      try {
        method = classLoader.getClass().getMethod("addURL", URL.class);
      } catch (NoSuchMethodException e) {
        method = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
        if (!method.trySetAccessible()) {
          logger.error("Unable to add [{}] to the class loader [{}]: URLClassLoader.addURL is not accessible. Open java.base/java.net to this code or put the jar on the class path.", url, classLoader);
          return;
        }
      }

      method.invoke(classLoader, url);
    } catch (ReflectiveOperationException e) {
      logger.error("Unable to add [" + url + "] to the class loader [" + classLoader + "].", e);
    }
  }
}
