package com.zalvono.search;

import com.zalvono.search.client.CloseableTuple;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.sniff.ElasticsearchNodesSniffer;
import org.elasticsearch.client.sniff.Sniffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticRestClientHelper {
  private static final Logger logger = LoggerFactory.getLogger(ElasticRestClientHelper.class);

  /**
   * Builds one REST client over all given URIs. Credentials are moved out of each URI's user info
   * into a provider keyed by host and port (any host when sniffer is true), and, when sniffer is
   * true, a sniffer is tied to the client. The caller owns the returned tuple and must close it.
   */
  public static CloseableTuple buildClient(List<URI> uris, boolean logInfoMessages, boolean sniffer) {
    List<HttpHost> hosts = new ArrayList<>();
    BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
    int credentialCount = 0;

    for (URI uri : uris) {
      String uriString = uri.toString();
      String userInfo = uri.getUserInfo();
      if (userInfo != null) {
        String username = null;
        String password = null;
        // Limit 2 keeps any further colons in the password: "admin:pa:ss" gives user "admin" and
        // password "pa:ss". With no colon, the password stays null.
        String[] parts = userInfo.split(":", 2);
        if (parts.length > 0) {
          username = parts[0];
        }
        if (parts.length > 1) {
          password = parts[1];
        }

        // Strip the credentials from the host URI; the string form carries the raw (encoded) user info
        uriString = uriString.replace(uri.getRawUserInfo() + "@", "");
        if (username != null) {
          // A URI without an explicit port yields -1, which AuthScope treats as any port on that
          // host. With the sniffer, the cluster's nodes are asked at the addresses they publish, so
          // the credentials serve any host.
          AuthScope scope = sniffer ? AuthScope.ANY : new AuthScope(uri.getHost(), uri.getPort());
          credentialsProvider.setCredentials(scope, new UsernamePasswordCredentials(username, password));
          credentialCount++;
        }
      }

      hosts.add(HttpHost.create(uriString));
      if (logInfoMessages) logger.info("Connecting to Elasticsearch at [{}]", uriString);
    }

    RestClientBuilder builder = RestClient.builder(hosts.toArray(new HttpHost[0]));
    if (credentialCount > 0) {
      builder.setHttpClientConfigCallback(new BasicAuthenticationConfigurationCallback(credentialsProvider));
    }

    RestClient client = builder.build();
    // The sniffer, when asked for, refreshes the client's host list from the cluster every 60 seconds. The nodes it
    // finds are reached with the scheme of the configured hosts.
    ElasticsearchNodesSniffer.Scheme scheme = hosts.get(0).getSchemeName().equals("https") ? ElasticsearchNodesSniffer.Scheme.HTTPS : ElasticsearchNodesSniffer.Scheme.HTTP;
    return new CloseableTuple(client, sniffer ? Sniffer.builder(client).setSniffIntervalMillis(60000)
        .setNodesSniffer(new ElasticsearchNodesSniffer(client, ElasticsearchNodesSniffer.DEFAULT_SNIFF_REQUEST_TIMEOUT, scheme)).build() : null);
  }

  public static class BasicAuthenticationConfigurationCallback implements RestClientBuilder.HttpClientConfigCallback {
    public final CredentialsProvider credentialsProvider;

    public BasicAuthenticationConfigurationCallback(CredentialsProvider credentialsProvider) {
      this.credentialsProvider = credentialsProvider;
    }

    @Override
    public HttpAsyncClientBuilder customizeHttpClient(HttpAsyncClientBuilder httpClientBuilder) {
      return httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
    }
  }
}
