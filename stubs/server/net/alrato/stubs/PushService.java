package net.alrato.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the push notification server's device registration (POST
 * /api/pushnotifications/pushnotifications/register): keeps each device's registration from the JSON body (HWID, TOKEN,
 * OSType, AppGroup, Groups), one per HWID, a later one replacing the earlier, and answers "OK"; a malformed body
 * (not a JSON object, HWID or TOKEN missing or empty, OSType not a number) is answered 400 and kept nowhere.
 */
public final class PushService implements HttpHandler {
  /** One device's registration as the server keeps it. */
  public record Registration(String hwid, String token, int osType, String appGroup, int groups) {}

  private final Map<String, Registration> registrations = new ConcurrentHashMap<>();

  /** The registration kept for the device hwid, or null. */
  public Registration registration(String hwid) {
    return registrations.get(hwid);
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    if (!"POST".equals(exchange.getRequestMethod())) {
      StubServer.respond(exchange, 405, "POST a registration");
      return;
    }
    Registration registration;
    try {
      JSONObject body = new JSONObject(new String(StubServer.readBody(exchange), StandardCharsets.UTF_8));
      registration = new Registration(body.getString("HWID"), body.getString("TOKEN"), body.getInt("OSType"),
          body.optString("AppGroup", null), body.optInt("Groups", 0));
    } catch (JSONException e) {
      StubServer.respond(exchange, 400, "Malformed registration: " + e.getMessage());
      return;
    }
    if (registration.hwid().isEmpty() || registration.token().isEmpty()) {
      StubServer.respond(exchange, 400, "Malformed registration: HWID and TOKEN are required");
      return;
    }
    registrations.put(registration.hwid(), registration);
    StubServer.respond(exchange, 200, "OK");
  }
}
