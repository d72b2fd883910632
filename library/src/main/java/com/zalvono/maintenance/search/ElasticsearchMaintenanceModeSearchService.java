/*
 * Checks the Elasticsearch servers in the configuration and creates any configured indices that
 * are missing. determineSearchStatus runs in stages and stops at the first failure: configured
 * URIs, a raw socket connect to each host, an HTTP GET of the root, then a HEAD request for each
 * configured index name. It returns ACTIVE only when all stages pass. initializeIndex creates each
 * missing index from the configuration string mapped to its name and treats an index that already
 * exists as success. Each call builds its own client and closes it through try-with-resources.
 */
package com.zalvono.maintenance.search;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.search.ElasticRestClientHelper;
import com.zalvono.search.ElasticSearchClient;
import com.zalvono.search.SearchEngineException;
import com.zalvono.search.SearchEngineRequestFailedException;
import com.zalvono.search.client.CloseableTuple;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.ProtocolException;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticsearchMaintenanceModeSearchService implements MaintenanceModeSearchService {
    private static final Logger logger = LoggerFactory.getLogger(ElasticsearchMaintenanceModeSearchService.class);

    private final ZalvonoConfiguration configuration;

    @Inject
    public ElasticsearchMaintenanceModeSearchService(ZalvonoConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public SearchStatusResult determineSearchStatus(boolean verbose) {
        URI[] uris = configuration.searchServers();
        // A null or empty server list is reported as NOT_CONFIGURED before any network access.
        if (uris == null || uris.length == 0) {
            logger.error("You are missing the search server configuration.");
            return new SearchStatusResult("Specify at least one URL to connect to Elasticsearch", SearchStatus.NOT_CONFIGURED);
        }

        for (URI uri : uris) {
            int port = uri.getPort();
            if (port == -1) {
                port = uri.getScheme().equalsIgnoreCase("https") ? 443 : 80;
            }
            // The first host that refuses a socket ends the check with SERVER_DOWN and that URI as
            // the message; this is the only status the silent workflow task retries on.
            if (!canConnectViaSocket(uri.getHost(), port)) {
                return new SearchStatusResult(uri.toString(), SearchStatus.SERVER_DOWN);
            }
        }

        // The tuple's client is closed when the block exits, including on the early returns inside
        // it.
        try (CloseableTuple tuple = ElasticRestClientHelper.buildClient(Arrays.asList(uris), verbose, configuration.searchSniffer())) {

            SearchStatusResult serverResult = testConnection(tuple.client);
            // SERVER_NOT_RUNNING or UNKNOWN from testConnection is returned unchanged, and no
            // index is checked.
            if (serverResult.status != SearchStatus.SERVER_RUNNING) {
                return serverResult;
            }

            List<String> missingIndices = new ArrayList<>();
            // Every configured index name is checked instead of stopping at the first missing one,
            // so the message lists them all.
            for (String indexAlias : configuration.searchIndexConfiguration().keySet()) {
                if (indexMissing(tuple.client, indexAlias)) {
                    if (verbose) {
                        logger.info("Missing search index [{}]", indexAlias);
                    }
                    missingIndices.add(indexAlias);
                }
            }

            if (missingIndices.size() > 0) {
                // Example: if indices a and b are both missing, the message is "a, b".
                return new SearchStatusResult(String.join(", ", missingIndices), SearchStatus.MISSING_INDEX);
            }
        } catch (IOException e) {
            // The probes inside catch their own IOExceptions, so this handles failures of the
            // client itself and reports them as UNKNOWN with the exception message.
            logger.error("Failed to build a search client. ", e);
            return new SearchStatusResult(e.getMessage(), SearchStatus.UNKNOWN);
        }

        // Reached only when every socket, the root request and every index check succeeded.
        return new SearchStatusResult(null, SearchStatus.ACTIVE);
    }

    @Override
    public SearchStatusResult initializeIndex() {
        URI[] uris = configuration.searchServers();
        // This client is always built with verbose set to true.
        try (CloseableTuple tuple = ElasticRestClientHelper.buildClient(Arrays.asList(uris), true, configuration.searchSniffer())) {

            for (Map.Entry<String, String> entry : configuration.searchIndexConfiguration().entrySet()) {
                // Only indices reported missing are created; indexMissing also answers true when
                // its HEAD request fails, so a failed check also leads to a creation attempt.
                if (indexMissing(tuple.client, entry.getKey())) {
                    try {
                        Response response = new ElasticSearchClient()
                            .withRestClient(tuple.client)
                            .withIndexName(entry.getKey())
                            .initializeIndex(entry.getValue());

                        // Any status other than 200 ends the loop, so indices after the failing
                        // one are not attempted.
                        if (response.getStatusLine().getStatusCode() != 200) {
                            String message = "Failed to create index [" + entry.getKey() + "]. Status code [" + response.getStatusLine().getStatusCode() +
                                "]. Reason [" + response.getStatusLine().getReasonPhrase() + "]";
                            logger.error(message);
                            return new SearchStatusResult(message, SearchStatus.INDEX_CREATE_FAILED);
                        }
                    } catch (SearchEngineRequestFailedException e) {
                        // Another node may be creating the same index concurrently, in which case the index already exists.
                        if (e.statusCode == 400) {
                            // Elasticsearch reports an existing index as HTTP 400 with error type
                            // resource_already_exists_exception in the JSON body. Only that case
                            // counts as success, and the loop goes on to the next index.
                            JsonNode errorTypeNode = ElasticSearchClient.objectMapper.readTree(e.response.getEntity().getContent()).at("/error/type");
                            // JsonNode.at returns a missing node rather than null when /error/type
                            // is absent, so a 400 without that error type goes on to the failure
                            // below.
                            if (errorTypeNode != null && !errorTypeNode.isMissingNode() && errorTypeNode.asText().equals("resource_already_exists_exception")) {
                                continue;
                            }
                        }

                        // Reached for statuses other than 400 and for a 400 with any other error
                        // type.
                        String message = "Failed to create index [" + entry.getKey() + "]. Reason + [" + e.getMessage() + "]";
                        logger.error(message, e);
                        return new SearchStatusResult(message, SearchStatus.INDEX_CREATE_FAILED);
                    } catch (SearchEngineException e) {
                        String message = "Failed to create index [" + entry.getKey() + "].";
                        logger.error(message, e);
                        return new SearchStatusResult(message + " Reason + [" + e.getMessage() + "]", SearchStatus.INDEX_CREATE_FAILED);
                    }
                }
            }
        } catch (IOException e) {
            // An IOException from reading the 400 error body inside the loop also lands here, so
            // that case is reported as UNKNOWN rather than INDEX_CREATE_FAILED.
            logger.error("Failed to build search client.", e);
            return new SearchStatusResult(e.getMessage(), SearchStatus.UNKNOWN);
        }

        // ACTIVE here means every index was already present, was created with status 200, or was
        // found to already exist when creating it.
        return new SearchStatusResult(null, SearchStatus.ACTIVE);
    }

    @Override
    public boolean isEnabled() {
        // Always true, so callers always run the status check.
        return true;
    }

    private boolean canConnectViaSocket(String hostName, int port) {
        // Constructing the socket performs the TCP connect, and try-with-resources closes it at
        // once; any exception, such as an unknown host or a refused connection, counts as
        // unreachable.
        try (Socket socket = new Socket(hostName, port)) {
            logger.debug("Connection established to [{}]", hostName + ":" + port);
            return true;
        } catch (Exception e) {
            logger.debug("Cannot connect to search engine via URL [" + hostName + ":" + port + "]", e);
            return false;
        }
    }

    private boolean indexMissing(RestClient restClient, String indexName) {
        try {
            // HEAD /name asks whether the index exists without fetching it; the low-level
            // RestClient returns a 404 on HEAD rather than throwing, so the status can be read
            // here.
            Response response = restClient.performRequest(new Request("HEAD", "/" + indexName));
            return response.getStatusLine().getStatusCode() == 404;
        } catch (IOException e) {
            logger.error("Failed to connect to elastic to identify if index [" + indexName + "] exists.", e);
        }
        // After a logged IOException the index is treated as missing, so a failed check never
        // hides a missing index.
        return true;
    }

    /**
     * Sends GET / and maps the outcome: 200 gives SERVER_RUNNING, and any other returned status or
     * an IOException gives SERVER_NOT_RUNNING. Any other exception gives UNKNOWN, unless its cause
     * is a ProtocolException.
     */
    private SearchStatusResult testConnection(RestClient restClient) {

        try {
            Response response = restClient.performRequest(new Request("GET", "/"));
            if (response.getStatusLine().getStatusCode() == 200) {
                return new SearchStatusResult(null, SearchStatus.SERVER_RUNNING);
            }

            // Example: a 503 with no reason phrase gives "HTTP Status code [503], Reason [No
            // reason provided]".
            String error = String.format("Failed to connect to Elasticsearch. HTTP Status code [%s], Reason [%s]",
                response.getStatusLine().getStatusCode(),
                response.getStatusLine().getReasonPhrase() == null ? "No reason provided" : response.getStatusLine().getReasonPhrase());

            logger.error(error);
            return new SearchStatusResult(error, SearchStatus.SERVER_NOT_RUNNING);
        } catch (IOException e) {
            logger.error("Failed to connect to Elasticsearch.", e);
            return new SearchStatusResult("An IOException occurred while trying to test the connection to Elasticsearch. Exception message ["
                + e.getMessage() + "]", SearchStatus.SERVER_NOT_RUNNING);
        } catch (Exception e) {
            Throwable cause = e.getCause();
            // A ProtocolException cause means the port answered but not with HTTP, which is
            // reported as SERVER_NOT_RUNNING rather than UNKNOWN.
            if (cause instanceof ProtocolException) {
                String error = "A connection was made to the specified host and port but it is not accepting HTTP connections. "
                    + "Exception message [" + cause.getMessage() + "]";

                logger.error(error);

                return new SearchStatusResult(error, SearchStatus.SERVER_NOT_RUNNING);
            }

            logger.error("Failed to connect to Elasticsearch.", e);
            return new SearchStatusResult("An exception occurred while trying to test the connection to Elasticsearch", SearchStatus.UNKNOWN);
        }
    }

    /**
     * Holds a list of server URIs together with accumulated error text.
     */
    static class SearchServersResult {
        public List<URI> uris = new ArrayList<>();

        StringBuilder errors = new StringBuilder();
    }
}
