/*
 * Runs DefaultNetworkLicenseSystem.download against a stub licence server that refuses, against a
 * port with no listener, and with no stored id. Each case must return a failed LicenseResult with
 * no container and an error. The metadata manager throws on update, so a download that tried to
 * store anything would fail.
 */
package com.zalvono.license.v2.network;

import java.net.ServerSocket;
import java.util.Map;

import com.zalvono.license.v2.LicenseMetaDataManager;
import com.zalvono.license.v2.domain.LicenseMetaData;
import com.zalvono.license.v2.domain.LicenseResult;
import com.zalvono.stubs.license.LicenseServer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class DefaultNetworkLicenseSystemTest {
  /**
   * Like the missing-licence action's manager: gives a fixed metadata and throws on update, so a download that tried
   * to store anything would fail the test.
   */
  private static LicenseMetaDataManager manager(LicenseMetaData metaData) {
    // lookup returns whatever metadata the test supplies, including null.
    return new LicenseMetaDataManager() {
      @Override
      public LicenseMetaData lookup() {
        return metaData;
      }

      @Override
      public void update(LicenseMetaData metaData) {
        throw new IllegalStateException();
      }
    };
  }

  @Test
  void refusedByTheLicenseServer() throws Exception {
    // The stub is asked for port 0 and reports the port it actually took through port().
    LicenseServer server = new LicenseServer(0);
    try {
      String url = "http://127.0.0.1:" + server.port() + "/api/license";
      // The id holds a space and an ampersand, characters that must be escaped in a request, and
      // the server must still receive the request and refuse it.
      LicenseResult result = new DefaultNetworkLicenseSystem(manager(new LicenseMetaData("an id & more", Map.of())), url).download();
      assertFalse(result.success());
      assertNull(result.container());
      // The result carries the stub's refusal message unchanged.
      assertEquals(LicenseServer.MESSAGE, result.error());
    } finally {
      server.stop();
    }
  }

  @Test
  void failsWithoutServerOrId() throws Exception {
    int port;
    // Binding to port 0 and closing at once leaves a local port with nothing listening, so the
    // connection is refused.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    LicenseResult closed = new DefaultNetworkLicenseSystem(manager(new LicenseMetaData("id", Map.of())), "http://127.0.0.1:" + port + "/").download();
    assertFalse(closed.success());
    assertNull(closed.container());
    // Only the presence of an error is checked; its text depends on the connection failure.
    assertNotNull(closed.error());

    // No request is made without a stored id; the URL would fail if it were
    for (LicenseMetaData metaData : new LicenseMetaData[]{null, new LicenseMetaData(null, Map.of())}) {
      // Null metadata and metadata with a null id both produce the same message.
      LicenseResult missing = new DefaultNetworkLicenseSystem(manager(metaData), "not a url").download();
      assertFalse(missing.success());
      assertNull(missing.container());
      assertEquals("No license id is stored", missing.error());
    }
  }
}
