/*
 * Makes sure the MySQL connector jar is in the web application's WEB-INF/lib directory under the
 * configured home directory and on the class path. If that directory is missing, it logs and
 * returns. If the jar is absent, it downloads it and registers its file URL with the class loader
 * of the configuration object's class; an existing jar leaves everything untouched.
 */
package com.zalvono.mysql;

import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.lang.ClassLoaderTools;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MySQLHelper {
    private static final String MySQLConnectorBaseURL = "https://files.product.example/mysql/";

    private static final Logger logger = LoggerFactory.getLogger(MySQLHelper.class);

    public static void downloadMySQLConnector(ZalvonoConfiguration configuration) {
        Path libDir = configuration.homeDirectory().resolve("web/WEB-INF/lib");
        if (!Files.isDirectory(libDir)) {
            logger.error("Unable to locate WEB-INF/lib directory so we won't try to download the MySQL connector jar. This is unexpected when running in production. [" + libDir + "] does not exist.");
            return;
        }

        // The name takes the form mysql-connector-java-<version>.jar, and the same name serves as
        // both the download path and the local file name.
        String jarName = String.format("mysql-connector-java-%s.jar", configuration.databaseMySQLConnectorVersion());
        String url = MySQLConnectorBaseURL + jarName;
        Path target = libDir.resolve(jarName);
        if (Files.notExists(target)) {
            // The jar is written beside the target and moved into place once whole, so a broken download never
            // stands at the target path.
            try (InputStream in = new URL(url).openStream()) {
                Path partial = libDir.resolve(jarName + ".part");
                // REPLACE_EXISTING overwrites any .part file a failed earlier attempt left behind.
                Files.copy(in, partial, StandardCopyOption.REPLACE_EXISTING);
                // Moving without options throws FileAlreadyExistsException, an IOException, if the
                // target now exists; the catch below logs it.
                Files.move(partial, target);
            } catch (IOException e) {
                // The canonical form shows the user an absolute, resolved location to place the
                // jar by hand.
                String canonicalPath = getCanonicalPathName(libDir);
                logger.error("\n\n Error: An attempt to download the MySQL connector jar failed." +
                    "\n\n If you unable to provide outbound network access for this download to occur during the initial startup, you may optionally download this jar ahead of time and add it to the classpath." +
                    "\n\n To do this, download the jar and place in the WEB-INF/lib directory." +
                    "\n    URL: [" + url + "]" +
                    "\n    WEB-INF/lib directory: [" + canonicalPath + "]" +
                    "\n\n Note, the version of this jar is subject to change with product updates.", e);
            }

            try {
                // The jar is added to the loader that loaded the configuration class, so classes
                // visible there can find the driver.
                ClassLoader classLoader = configuration.getClass().getClassLoader();
                ClassLoaderTools.addURL(classLoader, target.toUri().toURL());
            } catch (MalformedURLException e) {
                logger.error("Unable to add the MySQL jar to the classpath.", e);
            }
        }
    }

    /**
     * Falls back to the plain path string when canonical resolution fails, so the error message
     * can still be built.
     */
    private static String getCanonicalPathName(Path path) {
        try {
            return path.toFile().getCanonicalPath();
        } catch (IOException ioException) {
            return path.toString();
        }
    }
}
