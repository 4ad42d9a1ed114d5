package net.alrato.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;

/** TODO(issue): not written yet. */
public final class UploadService implements HttpHandler {
  private final File dataDir;

  UploadService(File dataDir) {
    this.dataDir = dataDir;
    dataDir.mkdirs();
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    StubServer.respond(exchange, 501, "Not implemented");
  }
}
