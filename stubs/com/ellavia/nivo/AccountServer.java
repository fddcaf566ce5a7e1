// Stand-in for the Nivo account server, which can't be had here: it answers android-entry on the
// origin that the system property nivo.origin names. It knows the invitations it is given and
// issues a fresh one-time ticket for each accepted try.
package com.ellavia.nivo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class AccountServer {
  /** Refused tries in a row after which every try gets 429, for a minute after the last one. */
  static final int LIMIT = 5;

  /** Each issued ticket, with the invitation and target it was issued for. */
  public final Map<String, String> tickets = new ConcurrentHashMap<>();
  private final Set<String> invitations;
  private final SecureRandom random = new SecureRandom();
  private final HttpServer server;
  private int refused;
  private long lastRefusal;

  public AccountServer(final Set<String> invitations) throws IOException {
    this.invitations = invitations;
    final URI origin = URI.create(System.getProperty("nivo.origin"));
    server = HttpServer.create(new InetSocketAddress(origin.getHost(), origin.getPort()), 0);
    server.createContext("/api/nivo-account/mobile/android-entry", this::entry);
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  private synchronized void entry(final HttpExchange exchange) throws IOException {
    String token, target;
    try {
      final JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      token = body.getString("token");
      target = body.getString("target");
    } catch (Exception unreadable) {
      answer(exchange, 400, "");
      return;
    }
    if (System.currentTimeMillis() - lastRefusal > 60_000) refused = 0;
    if (refused >= LIMIT) {
      answer(exchange, 429, "");
    } else if (!invitations.contains(token)) {
      refused++;
      lastRefusal = System.currentTimeMillis();
      answer(exchange, 401, "");
    } else {
      refused = 0;
      final byte[] bytes = new byte[32];
      random.nextBytes(bytes);
      final String ticket = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
      tickets.put(ticket, token + " " + target);
      answer(exchange, 200, ticket);
    }
  }

  private static void answer(final HttpExchange exchange, final int status, final String body) throws IOException {
    final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream output = exchange.getResponseBody()) {
      output.write(bytes);
    }
  }
}
