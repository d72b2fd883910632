package com.zalvono.license.v2.network;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalvono.license.v2.LicenseMetaDataManager;
import com.zalvono.license.v2.domain.LicenseContainer;
import com.zalvono.license.v2.domain.LicenseMetaData;
import com.zalvono.license.v2.domain.LicenseResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks the licence server for the licence of the stored licence id with {@code GET <url>?licenseId=<id>}.
 * <p>
 * A 2xx answer's body is handed on, as received, as the container's text (it is not decoded, so the container holds
 * no {@code License}). Any other status gives a failed result with the {@code message} of the JSON body (or the body
 * itself when it has none); an error gives a failed result with its message.
 */
public class DefaultNetworkLicenseSystem implements NetworkLicenseSystem {
  private static final Logger logger = LoggerFactory.getLogger(DefaultNetworkLicenseSystem.class);

  private static final Duration TIMEOUT = Duration.ofSeconds(10);

  private final HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

  private final LicenseMetaDataManager licenseMetaDataManager;

  private final String url;

  /**
   * @param licenseMetaDataManager gives the stored licence id.
   * @param url                    the licence server URL.
   */
  public DefaultNetworkLicenseSystem(LicenseMetaDataManager licenseMetaDataManager, String url) {
    this.licenseMetaDataManager = licenseMetaDataManager;
    this.url = url;
  }

  @Override
  public LicenseResult download() {
    try {
      LicenseMetaData metaData = licenseMetaDataManager.lookup();
      if (metaData == null || metaData.id == null) {
        return new LicenseResult(false, null, "No license id is stored");
      }

      HttpRequest request = HttpRequest.newBuilder(URI.create(url + "?licenseId=" + URLEncoder.encode(metaData.id, StandardCharsets.UTF_8)))
                                       .timeout(TIMEOUT)
                                       .GET()
                                       .build();
      HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
      if (response.statusCode() >= 200 && response.statusCode() < 300) {
        return new LicenseResult(true, new LicenseContainer(null, response.body()), null);
      }

      String error = message(response);
      logger.debug("The license server [{}] refused the request with status [{}]: [{}]", url, response.statusCode(), error);
      return new LicenseResult(false, null, error);
    } catch (Exception e) {
      if (e instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
      logger.debug("Unable to download the license from [{}]", url, e);
      return new LicenseResult(false, null, e.getMessage() != null ? e.getMessage() : e.toString());
    }
  }

  private static String message(HttpResponse<String> response) {
    String body = response.body() == null ? "" : response.body().trim();
    try {
      JsonNode message = new ObjectMapper().readTree(body).path("message");
      if (message.isTextual()) {
        return message.asText();
      }
    } catch (Exception e) {
      // Not JSON: the body itself is the message
    }
    return body.isEmpty() ? "The license server answered with status [" + response.statusCode() + "]" : body;
  }
}
