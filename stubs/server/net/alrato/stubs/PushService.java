package net.alrato.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/** TODO(issue): not written yet. */
public final class PushService implements HttpHandler {
  @Override
  public void handle(HttpExchange exchange) throws IOException {
    StubServer.respond(exchange, 501, "Not implemented");
  }
}
