package com.zalvono.search;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.zalvono.json.JacksonModule;
import com.zalvono.search.client.domain.BulkRequest;
import com.zalvono.search.client.domain.ElasticRequest;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.client.RestClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Serves as a base class for actual {@link SearchEngine} implementations. Provides several {@code protected} methods
 * for performing various common functions, such as serialization, package specific exceptions, etc.
 * </p>
 * <p>
 * This class also contains a static for the JSON mapping framework. This static instance is <u><b>not</b></u> for use
 * beyond debugging within the search engine because the Jackson module configured on it.
 * </p>
 */
public abstract class AbstractElasticSearchSearchEngine {
  /**
   * Static ObjectMapper for the search module.
   */
  // CHECKSTYLE:OFF
  public static final ObjectMapper objectMapper = new ObjectMapper()
      .setSerializationInclusion(JsonInclude.Include.NON_NULL)
      .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
      .registerModule(new JacksonModule()); // Additional modules must be configured BELOW this line
  // CHECKSTYLE:ON

  private static final Pattern SEMANTIC_VERSION_PATTERN = Pattern.compile("^([0-9]+)\\.([0-9]+)\\.([0-9]+)$");

  private static final Map<String, String> VERSION_7_TO_6_MAPPINGS = new HashMap<>();

  private static final Logger logger = LoggerFactory.getLogger(AbstractElasticSearchSearchEngine.class);

  private static SearchEngineVersion VERSION;

  static {
    // Keys are 7.x path templates and values are their 6.x equivalents, which include the "_doc"
    // type. The 7.x bulk path has no index token, but its 6.x form does.
    VERSION_7_TO_6_MAPPINGS.put("/_bulk", "/%s/_doc/_bulk");
    VERSION_7_TO_6_MAPPINGS.put("/%s/_delete_by_query", "/%s/_doc/_delete_by_query");
    VERSION_7_TO_6_MAPPINGS.put("/%s/_mapping", "/%s/_mapping/_doc");
    VERSION_7_TO_6_MAPPINGS.put("/%s/_search", "/%s/_doc/_search");
  }

  /**
   * Process a bulk request through the search engine and the engine's client class.
   * <p>
   * Wraps native client exceptions into zalvono specific exceptions.
   * </p>
   *
   * @param endpoint    The HTTP endpoint to send the bulk request to.
   * @param bulkRequest The bulk request.
   * @return The search engine's native response object.
   * @throws SearchEngineNotConfiguredException If the search engine is not configured.
   * @throws SearchEngineRequestFailedException If the search engine request failed.
   * @throws SearchEngineUnavailableException   If the search engine is unavailable.
   * @throws SearchEngineResponseException      If a failure occurred serializing the response payload.
   */
  protected Response bulkRequest(String method, String endpoint, BulkRequest bulkRequest)
      throws SearchEngineNotConfiguredException, SearchEngineUnavailableException {
    RestClient client = getClient();
    if (client == null) {
      throw new SearchEngineNotConfiguredException();
    }

    try {
      StringBuilder sb = new StringBuilder();
      // The bulk body is newline-delimited JSON with one document per line, and it ends in a
      // newline as the bulk API requires. An empty request list sends an empty body. serialize()
      // throws from inside this lambda, which is only possible because its exception is unchecked.
      bulkRequest.requests.forEach(r -> sb.append(serialize(r)).append("\n"));
      try (NStringEntity entity = new NStringEntity(sb.toString(), ContentType.APPLICATION_JSON)) {
        Request request = new Request(method, getEndpoint(endpoint));
        request.setEntity(entity);
        // This header replaces the JSON content type of the entity with the NDJSON type that the
        // bulk endpoint expects.
        request.setOptions(RequestOptions.DEFAULT.toBuilder().addHeader("Content-Type", "application/x-ndjson").build());
        // performRequest is synchronous, so the entity is still open while it is sent and is
        // closed only after the response arrives.
        return client.performRequest(request);
      }
    } catch (ResponseException e) {
      throw new SearchEngineRequestFailedException(e);
    } catch (IOException e) {
      logger.error("ElasticSearch query request failed.", e);
      throw new SearchEngineUnavailableException(e);
    }
  }

  /**
   * Clears the static engine version.
   */
  protected void clearVersion() {
    // The next call to getEndpoint() will detect the version again.
    VERSION = null;
  }

  /**
   * Provides debug logging against the {@link #logger}.
   * <p>
   * Only logs if the log level for the {@link #logger} is set to debug.
   * </p>
   *
   * @param message The debug message.
   */
  protected void debug(String message) {
    // The message goes through format(), so the same '%' rule applies here.
    logger.debug(format(message));
  }

  /**
   * Writes a debug message to the logger as a JSON string.
   *
   * @param object The object to debug.
   */
  protected void debugJSON(Object object) {
    // The object is serialized only when debug logging is on, so disabled logging costs nothing. A
    // serialization failure is still raised as unavailability.
    if (logger.isDebugEnabled()) {
      try {
        logger.debug(objectMapper.writeValueAsString(object));
      } catch (JsonProcessingException e) {
        throw new SearchEngineUnavailableException(e);
      }
    }
  }

  /**
   * Deserializes the response payload into the object of the provided class.
   * <p>
   * Wraps native client exceptions into zalvono specific exceptions.
   * </p>
   *
   * @param response The response.
   * @param clazz    The object class.
   * @return The object.
   * @throws SearchEngineResponseException If the response payload is invalid or malformed.
   */
  protected <T> T deserialize(Response response, Class<T> clazz) throws SearchEngineResponseException {
    try {
      // This reads the response content stream, so each response can be deserialized only once.
      return objectMapper.readValue(response.getEntity().getContent(), clazz);
    } catch (IOException e) {
      throw new SearchEngineResponseException(e);
    }
  }

  /**
   * Deserializes the response payload into the JsonNode tree.
   * <p>
   * Wraps native client exceptions into zalvono specific exceptions.
   * </p>
   *
   * @param response The response.
   * @return The object.
   * @throws SearchEngineResponseException If the response payload is invalid or malformed.
   */
  protected JsonNode deserializeToJsonNode(Response response) throws SearchEngineResponseException {
    try {
      return objectMapper.readTree(response.getEntity().getContent());
    } catch (IOException e) {
      throw new SearchEngineResponseException(e);
    }
  }

  /**
   * Expands the string with the name of the index.
   * <p>
   * The string should include <u>one</u> and <u>only</u> one token for the name of the index. ie
   *
   * <pre>
   *   /%s/_search
   * </pre>
   *
   * @param string The string.
   * @return The string with the name of the index interpolated into its tokens.
   */
  protected String format(String string) {
    // The whole string is a format pattern, so any other '%' in an endpoint or debug message must
    // be written as "%%". A string without a token is returned unchanged, because the extra index
    // argument is ignored.
    return String.format(string, getIndexName());
  }

  /**
   * @return An instance of the search engine's Java client.
   */
  protected abstract RestClient getClient();

  /**
   * @return The name of the search engine index.
   */
  protected abstract String getIndexName();

  /**
   * Process a request through the search engine and the engine's client class.
   * <p>
   * Wraps native client exceptions into zalvono specific exceptions.
   * </p>
   *
   * @param endpoint   The HTTP endpoint to send the request to.
   * @param httpEntity The HTTP entity.
   * @return The search engine's native response object.
   * @throws SearchEngineNotConfiguredException If the search engine is not configured.
   * @throws SearchEngineRequestFailedException If the search engine request failed.
   * @throws SearchEngineUnavailableException   If the search engine is unavailable.
   * @throws SearchEngineResponseException      If a failure occurred serializing the response payload.
   */
  protected Response request(String method, String endpoint, HttpEntity httpEntity)
      throws SearchEngineNotConfiguredException, SearchEngineUnavailableException {
    RestClient client = getClient();
    if (client == null) {
      throw new SearchEngineNotConfiguredException();
    }

    try {
      Request request = new Request(method, getEndpoint(endpoint));
      request.setEntity(httpEntity);
      // The JSON content type is set on every request with a body, whatever type the entity
      // carries.
      request.setOptions(RequestOptions.DEFAULT.toBuilder().addHeader("Content-Type", "application/json").build());
      return client.performRequest(request);
    } catch (ResponseException e) {
      logger.debug("ElasticSearch request failed.", e);
      throw new SearchEngineRequestFailedException(e);
    } catch (IOException e) {
      logger.debug("ElasticSearch request failed.", e);
      throw new SearchEngineUnavailableException(e);
    }
  }

  /**
   * Process a request through the search engine and the engine's client class.
   * <p>
   * Wraps native client exceptions into zalvono specific exceptions.
   * </p>
   *
   * @param endpoint The HTTP endpoint to send the request to.
   * @param request  The request.
   * @return The search engine's native response object.
   * @throws SearchEngineNotConfiguredException If the search engine is not configured.
   * @throws SearchEngineRequestFailedException If the search engine request failed.
   * @throws SearchEngineUnavailableException   If the search engine is unavailable.
   * @throws SearchEngineResponseException      If a failure occurred serializing the response payload.
   */
  protected Response request(String method, String endpoint, ElasticRequest request)
      throws SearchEngineNotConfiguredException, SearchEngineUnavailableException {
    try {
      // A request body that cannot be serialized is reported as unavailability, not as a failed
      // request.
      HttpEntity entity = new ByteArrayEntity(objectMapper.writeValueAsBytes(request));
      return request(method, endpoint, entity);
    } catch (JsonProcessingException e) {
      logger.debug("ElasticSearch query request failed. Failed to serialize request body", e);
      throw new SearchEngineUnavailableException(e);
    }
  }

  /**
   * Process a request that does not have a request object through the search engine and the engine's client class.
   * <p>
   * Wraps native client exceptions into zalvono specific exceptions.
   * </p>
   *
   * @return The search engine's native response object.
   * @throws SearchEngineNotConfiguredException If the search engine is not configured.
   * @throws SearchEngineRequestFailedException If the search engine request failed.
   * @throws SearchEngineUnavailableException   If the search engine is unavailable.
   * @throws SearchEngineResponseException      If a failure occurred serializing the response payload.
   */
  protected Response request(String method, String endpoint)
      throws SearchEngineNotConfiguredException, SearchEngineUnavailableException {
    RestClient client = getClient();
    if (client == null) {
      throw new SearchEngineNotConfiguredException();
    }

    try {
      return client.performRequest(new Request(method, getEndpoint(endpoint)));
    } catch (ResponseException e) {
      logger.debug("ElasticSearch request failed.", e);
      throw new SearchEngineRequestFailedException(e);
    } catch (IOException e) {
      logger.debug("ElasticSearch request failed.", e);
      throw new SearchEngineUnavailableException(e);
    }
  }

  /**
   * Process a request through the search engine and the engine's client class. Return the response on exception if the response code is one of ignoreStatusCodes.
   * <p>
   * Wraps native client exceptions into zalvono specific exceptions.
   * </p>
   *
   * @param endpoint          The HTTP endpoint to send the request to.
   * @param ignoreStatusCodes The status codes to ignore, returning the exception response.
   * @return The search engine's native response object.
   * @throws SearchEngineNotConfiguredException If the search engine is not configured.
   * @throws SearchEngineRequestFailedException If the search engine request failed.
   * @throws SearchEngineUnavailableException   If the search engine is unavailable.
   * @throws SearchEngineResponseException      If a failure occurred serializing the response payload.
   */
  protected Response requestIgnoreCodes(String method, String endpoint, int... ignoreStatusCodes)
      throws SearchEngineNotConfiguredException, SearchEngineUnavailableException {
    // Only the no-body request form is tried. When the server returns one of the listed statuses,
    // its error response comes back as if the call succeeded, for example a 404 during a delete of
    // an index that does not exist. With no codes given, every failure is rethrown.
    try {
      return request(method, endpoint);
    } catch (SearchEngineRequestFailedException e) {
      for (int ignoreCode : ignoreStatusCodes) {
        if (e.statusCode == ignoreCode) {
          return e.response;
        }
      }

      throw e;
    }
  }

  /**
   * Serializes the object.
   *
   * @param object The object to serialize.
   * @return The serialized JSON.
   * @throws SearchEngineRequestFailedException If a failure occurred serializing the request payload.
   */
  protected String serialize(Object object) {
    try {
      return objectMapper.writeValueAsString(object);
    } catch (JsonProcessingException e) {
      logger.error("Failed to serialize request object.", e);
      throw new SearchEngineUnavailableException(e);
    }
  }

  /**
   * Detects the major version of the search engine and caches it, unless it is already known.
   */
  protected void setVersion() {
    // VERSION is static, so one detected version serves every instance and subclass until
    // clearVersion() is called.
    if (VERSION == null) {
      RestClient client = getClient();
      if (client == null) {
        throw new SearchEngineNotConfiguredException();
      }

      try {
        Response response = client.performRequest(new Request("GET", "/"));
        if (response.getStatusLine().getStatusCode() == 200) {
          SearchVersionResult searchVersionResult = deserialize(response, SearchVersionResult.class);
          // Only a plain "major.minor.patch" number matches. A suffix such as "-beta1" fails the
          // match, and so does a major version other than 6 or 7. In those cases, and on any
          // non-200 status, VERSION stays null: paths are sent in 7.x form and detection runs
          // again on the next request.
          Matcher matcher = SEMANTIC_VERSION_PATTERN.matcher(searchVersionResult.version.number);
          if (matcher.find()) {
            String majorVersion = matcher.group(1);
            if (majorVersion.equals("6")) {
              VERSION = SearchEngineVersion.ELASTICSEARCH_6_X;
            } else if (majorVersion.equals("7")) {
              VERSION = SearchEngineVersion.ELASTICSEARCH_7_X;
            }
          }
        }
      } catch (ResponseException e) {
        logger.debug("ElasticSearch request failed.", e);
        throw new SearchEngineRequestFailedException(e);
      } catch (IOException e) {
        logger.debug("ElasticSearch request failed.", e);
        throw new SearchEngineUnavailableException(e);
      }
    }
  }

  /**
   * Rewrites 7.x paths into the typed 6.x form before the index name is filled in. For example,
   * "/%s/_search?size=10" becomes "/%s/_doc/_search?size=10" and then
   * "/users/_doc/_search?size=10" for an index named users. Paths with no entry in the mapping
   * table keep their original query string and are only formatted.
   */
  private String getEndpoint(String endpoint) {
    // Every request may first run a GET "/" until a version has been cached.
    setVersion();
    if (VERSION == SearchEngineVersion.ELASTICSEARCH_6_X) {
      String requestedEndpoint = endpoint;
      // The lookup needs the bare path, so the query string is split off here and added back after
      // the mapped path.
      int index = endpoint.indexOf("?");
      String parameters = "";
      if (index != -1) {
        parameters = endpoint.substring(index);
        endpoint = endpoint.substring(0, index);
      }

      String v6Endpoint = VERSION_7_TO_6_MAPPINGS.get(endpoint);
      return format(v6Endpoint == null ? requestedEndpoint : (v6Endpoint + parameters));
    } else {
      return format(endpoint);
    }
  }
}
