/*
 * Scans the raw body bytes for the boundary taken from Content-Type and stores only the first part
 * whose headers carry a filename, cut to its last path element. Parts without a filename are
 * skipped, and later parts are never read. A non-POST request gets 405. A body with no complete
 * file part, or a file name that is empty, "." or "..", gets 400.
 */
package net.alrato.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the form server's file upload (FileUploader posts to it): takes a multipart/form-data POST, stores the
 * file part under its file name in its data folder and answers 200; a body it can't read (400) or a file it can't
 * store (500) gets an error status with a message.
 */
public final class UploadService implements HttpHandler {
  private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
  private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");
  private final File dataDir;

  UploadService(File dataDir) {
    this.dataDir = dataDir;
    dataDir.mkdirs();
  }

  /** The stored file of that name (it may not exist). */
  public File stored(String name) {
    return new File(dataDir, name);
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    if (!"POST".equals(exchange.getRequestMethod())) {
      StubServer.respond(exchange, 405, "Upload with POST");
      return;
    }
    String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
    Matcher boundary = BOUNDARY.matcher(contentType);
    byte[] body;
    try {
      body = StubServer.readBody(exchange);
    } catch (IOException e) {
      StubServer.respond(exchange, 400, "Incomplete request body: " + e.getMessage());
      return;
    }
    if (!contentType.startsWith("multipart/form-data") || !boundary.find()) {
      StubServer.respond(exchange, 400, "Expected a multipart/form-data body");
      return;
    }
    byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
    byte[] nextDelimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
    int at = indexOf(body, delimiter, 0);
    while (at >= 0) {
      int partStart = at + delimiter.length;
      if (startsWith(body, partStart, "--")) break; // closing delimiter
      int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
      int partEnd = headersEnd < 0 ? -1 : indexOf(body, nextDelimiter, headersEnd + 4);
      if (partEnd < 0) break;
      String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
      Matcher name = FILE_NAME.matcher(headers);
      if (name.find()) {
        String fileName = new File(name.group(1)).getName();
        if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) {
          StubServer.respond(exchange, 400, "Bad file name: " + name.group(1));
          return;
        }
        try {
          Files.write(stored(fileName).toPath(), Arrays.copyOfRange(body, headersEnd + 4, partEnd));
        } catch (IOException e) {
          StubServer.respond(exchange, 500, "Cannot store " + fileName + ": " + e.getMessage());
          return;
        }
        StubServer.respond(exchange, 200, "Stored " + fileName + " (" + (partEnd - headersEnd - 4) + " bytes)");
        return;
      }
      at = partEnd + 2;
    }
    StubServer.respond(exchange, 400, "No complete file part in the multipart body");
  }

  private static boolean startsWith(byte[] data, int from, String prefix) {
    byte[] bytes = prefix.getBytes(StandardCharsets.ISO_8859_1);
    return from + bytes.length <= data.length
        && Arrays.equals(data, from, from + bytes.length, bytes, 0, bytes.length);
  }

  private static int indexOf(byte[] data, byte[] pattern, int from) {
    outer:
    for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
      for (int j = 0; j < pattern.length; j++) {
        if (data[i + j] != pattern[j]) continue outer;
      }
      return i;
    }
    return -1;
  }
}
