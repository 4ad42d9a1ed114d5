package net.alrato.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the web server's SCAF update service (/jsclient). It holds SCAF files (SQLite) built from its own data:
 * the app SCAF of library "demoapp" with the form jsMain, and the base SCAF ("omnis") carrying the client script
 * scripts/client.js. It answers __OmnisCmd=checkappscaf,library[,version] and checkomnisscaf[,version]: 200 with the
 * SCAF when the server's is newer than the client's version (or the client has none), 204 when it is the same, and an
 * error status with its text for an unknown library or command. It can make no licence header: hdr_binary is NULL.
 */
public final class ScafService implements HttpHandler {
  private static final String CLIENT_SCRIPT =
      "// Client script of the stand-in base SCAF: shows which form of which library the page names.\n"
          + "document.addEventListener('DOMContentLoaded', function () {\n"
          + "  var form = document.querySelector('.omnisobject');\n"
          + "  form.textContent = form.dataset.omnislibrary + '.' + form.dataset.omnisclass;\n"
          + "});\n";

  private final File dataDir;
  /** Each request and its answer's status, e.g. "checkappscaf,demoapp,1 -> 204", oldest first. */
  public final List<String> log = Collections.synchronizedList(new ArrayList<>());

  ScafService(File dataDir) {
    this.dataDir = dataDir;
    dataDir.mkdirs();
    publishApp("demoapp", "jsMain", "{\"name\":\"jsMain\",\"objects\":[{\"type\":\"label\",\"text\":\"Demo\"}]}");
    build(new File(dataDir, "omnis.db"), null, null);
  }

  /** Publishes the library's app SCAF with one form, one version newer than the one held (1 when there is none). */
  public synchronized void publishApp(String library, String formName, String formJson) {
    build(new File(dataDir, library.toLowerCase() + ".db"), formName, formJson);
  }

  @Override
  public synchronized void handle(HttpExchange exchange) throws IOException {
    String cmd = "";
    String query = exchange.getRequestURI().getRawQuery();
    for (String param : query == null ? new String[0] : query.split("&")) {
      if (param.startsWith("__OmnisCmd=")) cmd = URLDecoder.decode(param.substring(11), StandardCharsets.UTF_8);
    }
    String[] parts = cmd.split(",", -1);
    File scaf;
    String clientVersion;
    if (parts[0].equals("checkappscaf") && parts.length > 1) {
      scaf = new File(dataDir, parts[1].toLowerCase() + ".db");
      clientVersion = parts.length > 2 ? parts[2] : "";
      if (parts[1].isEmpty() || parts[1].contains("/") || !scaf.isFile()) {
        answer(exchange, cmd, 404, "text/plain; charset=utf-8", ("Unknown library: " + parts[1]).getBytes(StandardCharsets.UTF_8));
        return;
      }
    } else if (parts[0].equals("checkomnisscaf")) {
      scaf = new File(dataDir, "omnis.db");
      clientVersion = parts.length > 1 ? parts[1] : "";
    } else {
      answer(exchange, cmd, 400, "text/plain; charset=utf-8", ("Unknown command: " + cmd).getBytes(StandardCharsets.UTF_8));
      return;
    }
    int client;
    try {
      client = Integer.parseInt(clientVersion);
    } catch (NumberFormatException e) {
      client = 0;
    }
    if (version(scaf) > client) answer(exchange, cmd, 200, "application/octet-stream", Files.readAllBytes(scaf.toPath()));
    else answer(exchange, cmd, 204, "text/plain", new byte[0]);
  }

  private void answer(HttpExchange exchange, String cmd, int status, String contentType, byte[] body) throws IOException {
    log.add(cmd + " -> " + status);
    StubServer.respond(exchange, status, contentType, body);
  }

  private static Connection open(File file) throws SQLException {
    // Not DriverManager: several class loaders (test sandboxes) share one JVM.
    return new org.sqlite.JDBC().connect("jdbc:sqlite:" + file.getPath(), new Properties());
  }

  private static void insert(Connection db, String sql, Object... values) throws SQLException {
    try (PreparedStatement ps = db.prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
      ps.executeUpdate();
    }
  }

  /** The SCAF's hdr_version, 0 when there is no such file. */
  private static int version(File scaf) {
    if (!scaf.isFile()) return 0;
    String header = scaf.getName().equals("omnis.db") ? "jsomnisheader" : "jsappheader";
    try (Connection db = open(scaf); Statement st = db.createStatement();
        ResultSet rs = st.executeQuery("SELECT hdr_version FROM " + header)) {
      return rs.next() ? rs.getInt(1) : 0;
    } catch (SQLException e) {
      throw new IllegalStateException("Unreadable SCAF " + scaf, e);
    }
  }

  /**
   * Writes a SCAF one version newer than the file held: an app SCAF (header, its form, no files) when formName is
   * given, else the base SCAF (header and the client script).
   */
  private static void build(File scaf, String formName, String formJson) {
    File tmp = new File(scaf.getPath() + ".tmp");
    tmp.delete();
    String version = String.valueOf(version(scaf) + 1);
    try {
      try (Connection db = open(tmp); Statement st = db.createStatement()) {
        st.execute("CREATE TABLE jsfiles (file_name TEXT, file_data BLOB)");
        if (formName != null) {
          st.execute("CREATE TABLE jsappheader (hdr_version TEXT, hdr_stringtable TEXT, hdr_styles TEXT,"
              + " hdr_screensizes TEXT, hdr_binary BLOB)");
          st.execute("CREATE TABLE jsforms (form_name TEXT, form_json TEXT)");
          insert(db, "INSERT INTO jsappheader VALUES (?, ?, ?, ?, NULL)", version, "{}", "", "P320x480,L480x320");
          insert(db, "INSERT INTO jsforms VALUES (?, ?)", formName, formJson);
        } else {
          st.execute("CREATE TABLE jsomnisheader (hdr_version TEXT)");
          insert(db, "INSERT INTO jsomnisheader VALUES (?)", version);
          insert(db, "INSERT INTO jsfiles VALUES (?, ?)", "scripts/client.js", CLIENT_SCRIPT.getBytes(StandardCharsets.UTF_8));
        }
      }
      Files.move(tmp.toPath(), scaf.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } catch (SQLException | IOException e) {
      throw new IllegalStateException("Unable to build SCAF " + scaf, e);
    }
  }
}
