package ru.caltatro.b1025.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the composition origin server, for tests: serves the audio bytes registered under a
 * path, with a Content-Length, on 127.0.0.1 at an ephemeral port, and only to a request whose
 * Authorization header equals the expected one (else 401; unknown paths get 404).
 */
public final class AudioOriginStub implements AutoCloseable {
  private final String expectedAuthorization;
  private final Map<String, byte[]> compositions = new ConcurrentHashMap<>();
  private final HttpServer server;
  private final AtomicInteger requests = new AtomicInteger();
  private volatile CompletableFuture<Void> responseGate = CompletableFuture.completedFuture(null);

  private AudioOriginStub(String expectedAuthorization) throws IOException {
    this.expectedAuthorization = expectedAuthorization;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public static AudioOriginStub start(String expectedAuthorization) throws IOException {
    return new AudioOriginStub(expectedAuthorization);
  }

  /** For example http://127.0.0.1:41234, without a trailing slash. */
  public String origin() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** Serves audio under path (which starts with "/") and returns its full URL. */
  public String serve(String path, byte[] audio) {
    compositions.put(path, audio);
    return origin() + path;
  }

  /** How many requests have arrived so far. */
  public int requests() {
    return requests.get();
  }

  /** Requests from now on get no answer until the returned gate is completed. */
  public CompletableFuture<Void> holdResponses() {
    return responseGate = new CompletableFuture<>();
  }

  @Override
  public void close() {
    responseGate.complete(null);
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      requests.incrementAndGet();
      responseGate.join();
      byte[] audio = compositions.get(exchange.getRequestURI().getPath());
      if (!expectedAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        exchange.sendResponseHeaders(401, -1);
      } else if (audio == null) {
        exchange.sendResponseHeaders(404, -1);
      } else {
        // -1 announces an empty body; 0 would mean chunked.
        exchange.sendResponseHeaders(200, audio.length == 0 ? -1 : audio.length);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(audio);
        }
      }
    } finally {
      exchange.close();
    }
  }
}
