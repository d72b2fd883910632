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
    // The sniffer, when there is one, stops first, so no sniff runs on a closed client; the finally block closes the
    // client even when stopping the sniffer throws.
    try {
      if (sniffer != null) {
        sniffer.close();
      }
    } finally {
      client.close();
    }
  }
}
