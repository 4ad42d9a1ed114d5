package net.alrato.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the sync server the app's local database syncs with (DBSQLite's syncinit and sync): POST
 * /api/syncserver/syncapi/syncRequest with {User, Password, HWID, Request, ...}. It keeps its users, its tables and
 * rows, the devices it has seen (each with its own primary-key range) and a log of the changes made on it, all in
 * SQLite under its data folder. Each answer is a request for the device's database to run:
 * {"Request":"response","Params":{"Ack":id}} or {"Request":"response","Params":{"Data":[requests]}} (after Data the
 * device asks for the next Download). A refusal is plain text, which the device reports as its error.
 */
public final class SyncService implements HttpHandler {
  /** Each device fills primary keys from its number times this. */
  private static final long KEY_RANGE = 4194304;
  /** Changes per Download answer. */
  private static final int PAGE = 50;
  private final Connection db;

  SyncService(File dataDir) {
    dataDir.mkdirs();
    try {
      db = new org.sqlite.JDBC().connect("jdbc:sqlite:" + new File(dataDir, "sync.db"), new Properties());
      run("create table if not exists sync_users(name text primary key, password text)");
      run("create table if not exists sync_tables(id integer primary key, name text, sqltext text, synctype text, keyname text)");
      run("create table if not exists sync_devices(num integer primary key, hwid text unique, seen integer default 0, upto integer default 0)");
      run("create table if not exists sync_log(seq integer primary key, hwid text, sqltext text, binds text)");
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Lets a user sync. */
  public synchronized void addUser(String name, String password) {
    run("insert or replace into sync_users values (?, ?)", name, password);
  }

  /**
   * Creates a table and lists it for devices. syncType as devices read it (X: both ways); keyName is the primary key
   * column devices fill from their key range, or null.
   */
  public synchronized void addTable(String name, String createSql, String syncType, String keyName) {
    run(createSql);
    run("insert into sync_tables(name, sqltext, synctype, keyname) values (?, ?, ?, ?)", name, createSql, syncType, keyName);
  }

  /** Runs sql with values on the server's tables, as a change every device downloads. */
  public synchronized void execute(String sql, Object... values) {
    JSONArray binds = new JSONArray();
    for (Object v : values) {
      binds.put(v == null ? "Null" : v instanceof Boolean ? "B" + ((Boolean) v ? 1 : 0)
          : v instanceof Integer || v instanceof Long ? "I" + v : v instanceof Number ? "F" + v
          : v instanceof byte[] ? "X" + Base64.getEncoder().encodeToString((byte[]) v) : "T" + b64(v));
    }
    try {
      apply(null, sql, binds);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** The rows a query on the server's tables gives. */
  public synchronized List<List<Object>> rows(String sql, Object... values) {
    try (PreparedStatement s = prepare(sql, values); ResultSet r = s.executeQuery()) {
      List<List<Object>> rows = new ArrayList<>();
      while (r.next()) {
        List<Object> row = new ArrayList<>();
        for (int i = 1; i <= r.getMetaData().getColumnCount(); i++) row.add(r.getObject(i));
        rows.add(row);
      }
      return rows;
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    String reply;
    try {
      reply = answer(new JSONObject(new String(StubServer.readBody(exchange), StandardCharsets.UTF_8)));
    } catch (Exception e) {
      reply = "Bad sync request: " + e.getMessage();
    }
    if (reply.startsWith("{")) {
      StubServer.respond(exchange, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
    } else {
      StubServer.respond(exchange, 200, reply);
    }
  }

  private synchronized String answer(JSONObject req) throws Exception {
    if (rows("select 1 from sync_users where name = ? and password = ?", req.optString("User"), req.optString("Password")).isEmpty()) {
      return "Sync refused: unknown user or wrong password";
    }
    String hwid = req.getString("HWID");
    run("insert or ignore into sync_devices(hwid) values (?)", hwid);
    long device = ((Number) value("select num from sync_devices where hwid = ?", hwid)).longValue();
    switch (req.getString("Request")) {
      case "Ping":
        return ack(0);
      case "SyncTables": {
        JSONArray defs = defs("id", 26, "name", 21, "sqltext", 21, "synctype", 21, "keyname", 21, "keyval", 26);
        JSONArray tables = new JSONArray();
        for (List<Object> t : rows("select id, name, sqltext, synctype, keyname from sync_tables order by id")) {
          tables.put(new JSONArray().put(t.get(0)).put(b64(t.get(1))).put(b64(t.get(2))).put(b64(t.get(3)))
              .put(t.get(4) == null ? JSONObject.NULL : b64(t.get(4))).put(t.get(4) == null ? 0 : device * KEY_RANGE));
        }
        // The device now reloads every table, so it has seen every change made so far.
        run("update sync_devices set seen = (select ifnull(max(seq), 0) from sync_log), upto = 0 where num = ?", device);
        return data(tables.length() == 0 ? new JSONArray() : new JSONArray().put(insert("sync_tables", defs, tables)));
      }
      case "Reload": {
        String name = (String) value("select name from sync_tables where id = ?", req.getLong("TableId"));
        JSONArray defs = new JSONArray();
        for (List<Object> c : rows("pragma table_info(" + name + ")")) {
          String type = String.valueOf(c.get(2)).toUpperCase(Locale.ROOT);
          defs.put(new JSONArray().put(c.get(1)).put(type.contains("INT") ? 26
              : type.matches(".*(REAL|FLOA|DOUB|NUM|DEC).*") ? 25 : type.contains("BLOB") ? 28 : 21).put(0));
        }
        JSONArray rows = new JSONArray();
        for (List<Object> r : rows("select * from " + name)) {
          JSONArray row = new JSONArray();
          for (int i = 0; i < r.size(); i++) {
            Object v = r.get(i);
            int type = defs.getJSONArray(i).getInt(1);
            row.put(v == null ? JSONObject.NULL : type == 21 ? b64(v)
                : type == 28 ? Base64.getEncoder().encodeToString((byte[]) v) : v);
          }
          rows.put(row);
        }
        return data(rows.length() == 0 ? new JSONArray() : new JSONArray().put(insert(name, defs, rows)));
      }
      case "Upload": {
        JSONArray binds = new JSONArray();
        for (int i = 1; req.has("Bind" + i); i++) binds.put(req.getString("Bind" + i));
        try {
          apply(hwid, new String(Base64.getDecoder().decode(req.getString("SqlText")), StandardCharsets.UTF_8), binds);
        } catch (Exception e) {
          return "Upload " + req.opt("ID") + " failed: " + e.getMessage();
        }
        return ack(req.getLong("ID"));
      }
      case "SyncReset":
        // A download delivers the changes made until now.
        run("update sync_devices set upto = (select ifnull(max(seq), 0) from sync_log) where num = ?", device);
        return ack(0);
      case "Download": {
        List<List<Object>> changes = rows("select seq, sqltext, binds from sync_log, sync_devices where num = ? and seq > seen"
            + " and seq <= upto and (sync_log.hwid is null or sync_log.hwid <> ?) order by seq limit " + PAGE, device, hwid);
        if (changes.isEmpty()) {
          run("update sync_devices set seen = max(seen, upto) where num = ?", device);
          return ack(0);
        }
        JSONArray requests = new JSONArray();
        for (List<Object> c : changes) requests.put(change((String) c.get(1), new JSONArray((String) c.get(2))));
        run("update sync_devices set seen = ? where num = ?", changes.get(changes.size() - 1).get(0), device);
        return data(requests);
      }
      default:
        return "Unknown sync request " + req.getString("Request");
    }
  }

  /** Runs a change (binds as devices upload them: I, F, B, T and D base64, X base64 bytes, Null) and logs it. */
  private void apply(String hwid, String sql, JSONArray binds) throws Exception {
    Object[] values = new Object[binds.length()];
    for (int i = 0; i < values.length; i++) {
      String v = binds.getString(i);
      char kind = v.charAt(0);
      String rest = v.substring(1);
      values[i] = v.equals("Null") ? null : kind == 'I' || kind == 'B' ? (Object) Long.parseLong(rest)
          : kind == 'F' ? (Object) Double.parseDouble(rest) : kind == 'X' ? Base64.getDecoder().decode(rest)
          : new String(Base64.getDecoder().decode(rest), StandardCharsets.UTF_8);
    }
    run(sql, values);
    run("insert into sync_log(hwid, sqltext, binds) values (?, ?, ?)", hwid, sql, binds.toString());
  }

  /** A logged change as the request a device runs: insert, update or delete with its binds in order. */
  private static JSONObject change(String sql, JSONArray binds) throws Exception {
    JSONArray defs = new JSONArray();
    JSONArray values = new JSONArray();
    for (int i = 0; i < binds.length(); i++) {
      String v = binds.getString(i);
      char kind = v.charAt(0);
      int type = v.equals("Null") ? 21 : kind == 'I' ? 26 : kind == 'B' ? 22 : kind == 'F' ? 25 : kind == 'X' ? 28 : 21;
      defs.put(new JSONArray().put("b" + (i + 1)).put(type).put(0));
      values.put(v.equals("Null") ? JSONObject.NULL : type == 26 || type == 22 ? (Object) Long.parseLong(v.substring(1))
          : type == 25 ? (Object) Double.parseDouble(v.substring(1)) : v.substring(1));
    }
    String kind = sql.trim().split("\\s+")[0].toLowerCase(Locale.ROOT);
    JSONObject params = new JSONObject().put("SqlText", b64(sql));
    if (kind.equals("update")) {
      params.put("NewDefs", defs).put("NewRow", values).put("OldDefs", new JSONArray()).put("OldRow", new JSONArray());
    } else {
      params.put("BindDefs", defs).put("BindVars", values);
    }
    return request(kind.equals("update") || kind.equals("delete") ? kind : "insert", params);
  }

  private static JSONObject insert(String table, JSONArray defs, JSONArray rows) throws Exception {
    String marks = "?" + ", ?".repeat(defs.length() - 1);
    return request("insert", new JSONObject().put("SqlText", b64("insert into " + table + " values (" + marks + ")"))
        .put("BindDefs", defs).put("BindVars", rows));
  }

  private static JSONArray defs(Object... nameTypes) throws Exception {
    JSONArray defs = new JSONArray();
    for (int i = 0; i < nameTypes.length; i += 2) defs.put(new JSONArray().put(nameTypes[i]).put(nameTypes[i + 1]).put(0));
    return defs;
  }

  private static JSONObject request(String request, JSONObject params) throws Exception {
    return new JSONObject().put("Request", request).put("Params", params);
  }

  private static String ack(long id) throws Exception {
    return request("response", new JSONObject().put("Ack", id)).toString();
  }

  private static String data(JSONArray requests) throws Exception {
    return request("response", new JSONObject().put("Data", requests)).toString();
  }

  private static String b64(Object text) {
    return Base64.getEncoder().encodeToString(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
  }

  private Object value(String sql, Object... values) {
    return rows(sql, values).get(0).get(0);
  }

  private void run(String sql, Object... values) {
    try (PreparedStatement s = prepare(sql, values)) {
      s.execute();
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }
  }

  private PreparedStatement prepare(String sql, Object... values) throws SQLException {
    PreparedStatement s = db.prepareStatement(sql);
    for (int i = 0; i < values.length; i++) s.setObject(i + 1, values[i]);
    return s;
  }
}
