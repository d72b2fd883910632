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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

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
 * Wrapper around the ElasticSearch low level REST client.
 * <p>
 * It is a configurable instance, and making a request will typically be done like this: {@code client.withRestClient(restClient)
 * }
 */
public class ElasticSearchClient {
  /**
   * Only a plain "major.minor.patch" string matches. Because of the anchors, a suffix such as
   * "-SNAPSHOT" makes the match fail.
   */
  public static final Pattern SEMANTIC_VERSION_PATTERN = Pattern.compile("^([0-9]+)\\.([0-9]+)\\.([0-9]+)$");

  /**
   * "/_bulk" maps to a path containing %s, so bulk requests on 6.x need indexName set even though
   * the 7.x path has no index.
   */
  public static final Map<String, String> VERSION_7_TO_6_MAPPINGS = Map.of(
      "/_bulk", "/%s/_doc/_bulk",
      "/%s/_count", "/%s/_doc/_count",
      "/%s/_delete_by_query", "/%s/_doc/_delete_by_query",
      "/%s/_mapping", "/%s/_mapping/_doc",
      "/%s/_search", "/%s/_doc/_search"
  );

  /**
   * Shared by all clients. Null fields are left out of request bodies, and unknown response fields
   * are ignored, so extra fields from the server do not break parsing.
   */
  public static final ObjectMapper objectMapper = new ObjectMapper()
      .setSerializationInclusion(JsonInclude.Include.NON_NULL)
      .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
      .registerModule(new JacksonModule());

  private static final Logger logger = LoggerFactory.getLogger(ElasticSearchClient.class);

  // This is a global variable shared by every client, so all clients are assumed to point at the same engine version.
  public static SearchEngineVersion MAJOR_VERSION;

  public static String VERSION;

  public String endpoint;

  public String indexName;

  public String method;

  public RestClient restClient;

  public static void debugJSON(Object object) {
    // Serialization happens only when debug logging is on. A serialization failure is reported as
    // the engine being unavailable.
    if (logger.isDebugEnabled()) {
      try {
        logger.debug(objectMapper.writeValueAsString(object));
      } catch (JsonProcessingException e) {
        throw new SearchEngineUnavailableException(e);
      }
    }
  }

  public static <T> T deserialize(Response response, Class<T> clazz) {
    try {
      return objectMapper.readValue(response.getEntity().getContent(), clazz);
    } catch (IOException e) {
      throw new SearchEngineIOException(e);
    }
  }

  public static JsonNode deserializeToJsonNode(Response response) throws SearchEngineResponseException {
    try {
      return objectMapper.readTree(response.getEntity().getContent());
    } catch (IOException e) {
      throw new SearchEngineResponseException(e);
    }
  }

  public static String load(String file) throws IOException {
    // The resource path is resolved against this class, so a leading "/" makes it absolute on the
    // classpath.
    InputStream stream = ElasticSearchClient.class.getResourceAsStream(file);
    if (stream == null) {
      throw new IllegalArgumentException("Unable to load the [" + file + "] Elasticsearch configuration file.");
    }

    try (var reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
      // Lines are rejoined with "\n", so any trailing newline in the file is dropped.
      return reader.lines().collect(Collectors.joining("\n"));
    } catch (IOException e) {
      throw new IOException("Unable to load the [" + file + "] Elasticsearch configuration file.", e);
    }
  }

  /**
   * Resets the global version to null.
   */
  public static void resetVersion() {
    MAJOR_VERSION = null;
    VERSION = null;
  }

  public static String serialize(Object object) {
    try {
      return objectMapper.writeValueAsString(object);
    } catch (JsonProcessingException e) {
      logger.error("Failed to serialize request object.", e);
      throw new SearchEngineUnavailableException(e);
    }
  }

  public Response bulkRequest(BulkRequest bulkRequest) throws SearchEngineNotConfiguredException, SearchEngineUnavailableException {
    if (restClient == null) {
      throw new SearchEngineNotConfiguredException();
    }

    try {
      var builder = new StringBuilder();
      // The bulk body is NDJSON: each action is serialized onto its own line, and every line ends
      // with "\n", including the last one.
      bulkRequest.requests.forEach(request -> builder.append(serialize(request)).append("\n"));

      // The entity is closed when the block exits, after performRequest has returned.
      try (var entity = new NStringEntity(builder.toString(), ContentType.APPLICATION_JSON)) {
        var request = new Request(method, mapAndExpandEndpoint(endpoint));
        request.setEntity(entity);
        // Setting the Content-Type to ND-JSON and not to APPLICATION-JSON
        request.setOptions(RequestOptions.DEFAULT.toBuilder().addHeader("Content-Type", "application/x-ndjson").build());
        return restClient.performRequest(request);
      }
    } catch (ResponseException e) {
      throw new SearchEngineRequestFailedException(e);
    } catch (IOException e) {
      logger.error("ElasticSearch query request failed.", e);
      throw new SearchEngineUnavailableException(e);
    }
  }

  public ElasticSearchClient debug(String message) {
    // The message is passed through format, so a %s in it is replaced by indexName.
    logger.debug(format(message));
    return this;
  }

  public ElasticSearchClient determineVersion() {
    // MAJOR_VERSION is static, so the GET "/" is sent only until one client has recorded a 6 or 7
    // major version. Any other major version, or a version string the pattern rejects, leaves it
    // null, and the next call asks the server again.
    if (MAJOR_VERSION == null) {
      if (restClient == null) {
        throw new SearchEngineNotConfiguredException();
      }

      try {
        var response = restClient.performRequest(new Request("GET", "/"));
        if (response.getStatusLine().getStatusCode() == 200) {
          var result = deserialize(response, SearchVersionResult.class);
          // VERSION is recorded even when the major version is not recognised. A non-200 reply
          // leaves both values unchanged.
          VERSION = result.version.number;

          Matcher matcher = SEMANTIC_VERSION_PATTERN.matcher(result.version.number);
          if (matcher.find()) {
            String major = matcher.group(1);
            if (major.equals("6")) {
              MAJOR_VERSION = SearchEngineVersion.ELASTICSEARCH_6_X;
            } else if (major.equals("7")) {
              MAJOR_VERSION = SearchEngineVersion.ELASTICSEARCH_7_X;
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

    return this;
  }

  public String format(String path) {
    // String.format ignores indexName when the path has no %s.
    return String.format(path, indexName);
  }

  public Response initializeIndex(String indexName) {
    try {
      // The parameter only selects the resource file, whose name includes the enum constant, e.g.
      // "/elasticsearch/initialize/users-ELASTICSEARCH_7_X.json". The index that is created comes
      // from this.indexName through the "/%s" endpoint.
      var body = load("/elasticsearch/initialize/" + indexName + "-" + MAJOR_VERSION + ".json");
      // This overwrites this client's endpoint and method, so later calls on the same instance
      // send a PUT to the index root.
      endpoint = "/%s";
      method = "PUT";
      var response = request(new NStringEntity(body, ContentType.APPLICATION_JSON));

      if (response.getStatusLine().getStatusCode() == 200) {
        logger.info("Created Elasticsearch index [" + this.indexName + "] successfully");
      }

      return response;
    } catch (IOException e) {
      throw new SearchEngineIOException(e);
    }
  }

  /**
   * Maps and expands the endpoint path. The mapping expands the path by matching the given path against the constant
   * {@link #VERSION_7_TO_6_MAPPINGS} and updating the path with the new value before expanding the index name.
   * <p>
   * For example, if the endpoint is {@code /%s/_search} and we are running Elasticsearch v6, the endpoint will first be mapped to
   * {@code /%s/_doc/_search} and then expanded to {@code /[indexName]/_doc/_search}
   *
   * @param endpoint The endpoint to expand.
   * @return The expanded endpoint.
   */
  public String mapAndExpandEndpoint(String endpoint) {
    // On 6.x the mapping lookup uses only the path before any "?", and the query string is put
    // back afterwards. For example, "/%s/_search?size=0" with indexName "users" becomes
    // "/users/_doc/_search?size=0". Paths with no mapping are kept whole, query included.
    if (MAJOR_VERSION == SearchEngineVersion.ELASTICSEARCH_6_X) {
      var possibleEndpoint = endpoint;
      var query = "";
      var queryIndex = endpoint.indexOf("?");
      if (queryIndex != -1) {
        query = endpoint.substring(queryIndex);
        possibleEndpoint = endpoint.substring(0, queryIndex);
      }

      var matchedEndpoint = VERSION_7_TO_6_MAPPINGS.get(possibleEndpoint);
      if (matchedEndpoint == null) {
        matchedEndpoint = endpoint;
      } else {
        matchedEndpoint += query;
      }

      return format(matchedEndpoint);
    }

    return format(endpoint);
  }

  public Response request() throws SearchEngineNotConfiguredException, SearchEngineUnavailableException {
    if (restClient == null) {
      throw new SearchEngineNotConfiguredException();
    }

    try {
      return restClient.performRequest(new Request(method, mapAndExpandEndpoint(endpoint)));
    } catch (ResponseException e) {
      logger.debug("ElasticSearch request failed.", e);
      throw new SearchEngineRequestFailedException(e);
    } catch (IOException e) {
      logger.debug("ElasticSearch request failed.", e);
      throw new SearchEngineUnavailableException(e);
    }
  }

  public Response request(HttpEntity entity) throws SearchEngineNotConfiguredException, SearchEngineUnavailableException {
    if (restClient == null) {
      throw new SearchEngineNotConfiguredException();
    }

    try {
      Request request = new Request(method, mapAndExpandEndpoint(endpoint));
      request.setEntity(entity);
      request.setOptions(RequestOptions.DEFAULT.toBuilder().addHeader("Content-Type", "application/json").build());
      return restClient.performRequest(request);
    } catch (ResponseException e) {
      logger.debug("ElasticSearch request failed.", e);
      throw new SearchEngineRequestFailedException(e);
    } catch (IOException e) {
      logger.debug("ElasticSearch request failed.", e);
      throw new SearchEngineUnavailableException(e);
    }
  }

  public Response request(ElasticRequest request) throws SearchEngineNotConfiguredException, SearchEngineUnavailableException {
    if (restClient == null) {
      throw new SearchEngineNotConfiguredException();
    }

    try {
      // The body is serialized with the shared mapper, so null fields are not sent.
      return request(new ByteArrayEntity(objectMapper.writeValueAsBytes(request)));
    } catch (JsonProcessingException e) {
      logger.debug("ElasticSearch query request failed. Failed to serialize request body", e);
      throw new SearchEngineUnavailableException(e);
    }
  }

  /**
   * Connects to the ElasticSearch backend using the configured REST client and request. Basically, this simply delegates to the {@link #request()}
   * method but ignores certain HTTP status codes. Basically, if an ElasticSearch request fails, the {@link #request()} method will fail and throw a
   * {@link SearchEngineRequestFailedException}. This allows the caller to ignore the provided error codes instead. If the error code is ignored, the
   * ElasticSearch response will be returned.
   *
   * @param ignoreCodes A list of HTTP status codes to ignore.
   * @return The ElasticSearch response.
   * @throws SearchEngineUnavailableException If an IOException occurred while sending the ElasticSearch request.
   */
  public Response requestIgnoreCodes(int... ignoreCodes) throws SearchEngineNotConfiguredException, SearchEngineUnavailableException {
    if (restClient == null) {
      throw new SearchEngineNotConfiguredException();
    }

    try {
      return request();
    } catch (SearchEngineRequestFailedException e) {
      var ignored = false;

      // With no ignoreCodes, every failed request is rethrown.
      for (int code : ignoreCodes) {
        if (e.statusCode == code) {
          ignored = true;
          break;
        }
      }

      if (ignored) {
        // For an ignored code, the error response is returned to the caller in place of the
        // exception.
        return e.response;
      } else {
        throw e;
      }
    }
  }

  public ElasticSearchClient withEndpoint(String endpoint) {
    this.endpoint = endpoint;
    return this;
  }

  public ElasticSearchClient withIndexName(String indexName) {
    this.indexName = indexName;
    return this;
  }

  public ElasticSearchClient withMethod(String method) {
    this.method = method;
    return this;
  }

  public ElasticSearchClient withRestClient(RestClient restClient) {
    this.restClient = restClient;
    // restClient must be assigned before determineVersion, which throws when it is null. Setting a
    // client can therefore send a request to the server.
    determineVersion();
    return this;
  }
}
