package net.alrato.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the servers the app talks to, one HTTP server on this machine: SCAF updates (/jsclient), the sync
 * server, push registration and file upload. Each service keeps its own data under a work folder and answers from it
 * and from what it is sent. Tests start it in-process; `main` runs it alone (port 8088 unless given).
 */
public final class StubServer {
  private final HttpServer http;
  public final File workDir;
  public final ScafService scafs;
  public final SyncService sync;
  public final PushService push;
  public final UploadService uploads;

  private StubServer(int port) throws IOException {
    workDir = Files.createTempDirectory("stubserver").toFile();
    http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    scafs = new ScafService(new File(workDir, "scafs"));
    sync = new SyncService(new File(workDir, "sync"));
    push = new PushService();
    uploads = new UploadService(new File(workDir, "uploads"));
    http.createContext("/jsclient", scafs);
    http.createContext("/api/syncserver/syncapi/syncRequest", sync);
    http.createContext("/api/pushnotifications/pushnotifications/register", push);
    http.createContext("/upload", uploads);
    http.start();
  }

  /** Starts a server on port (0 picks a free one). */
  public static StubServer start(int port) throws IOException {
    return new StubServer(port);
  }

  /** The server's address, e.g. http://localhost:8088, as the app's URL settings take it. */
  public String url() {
    return "http://localhost:" + http.getAddress().getPort();
  }

  public void stop() {
    http.stop(0);
  }

  static byte[] readBody(HttpExchange exchange) throws IOException {
    try (InputStream in = exchange.getRequestBody()) {
      return in.readAllBytes();
    }
  }

  static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", contentType);
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  static void respond(HttpExchange exchange, int status, String text) throws IOException {
    respond(exchange, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
  }

  public static void main(String[] args) throws IOException {
    StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
    System.out.println("Stub server at " + server.url());
  }
}
