package com.zalvono.search.client;

import java.io.IOException;

import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.sniff.Sniffer;

public class CloseableTuple implements AutoCloseable {
  public final RestClient client;
  public final Sniffer sniffer;

  public CloseableTuple(RestClient client, Sniffer sniffer) {
    this.client = client;
    this.sniffer = sniffer;
  }

  @Override
  public void close() throws IOException {
    // The finally block closes the sniffer, when there is one, even when closing the client throws.
    try {
      client.close();
    } finally {
      if (sniffer != null) {
        sniffer.close();
      }
    }
  }
}
