// Stand-in for Google's Calendar API server (calendar/v3 on www.googleapis.com), an outside host
// that can't be reached here: the HttpTransport the app's Calendar client (google-api-services-
// calendar) is built with. It answers the client's calls from calendars and events kept in memory,
// one set per Google account (the account of the request's bearer token, see tokenFor), and
// records every call. No network.
package googlecalendar;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class GoogleCalendarStandIn extends HttpTransport {
    static final String TOKEN_PREFIX = "stand-in-token:";
    /** Per account: calendar id to its resource and to its events (event id to event). */
    static final Map<String, Map<String, JsonObject>> calendars = new HashMap<>();
    static final Map<String, Map<String, Map<String, JsonObject>>> events = new HashMap<>();
    static final List<String> log = new ArrayList<>();
    static int ids = 100;

    /** The bearer token Google's sign-in gives the account; requests carrying it act as that account. */
    public static String tokenFor(String accountName) {
        return TOKEN_PREFIX + accountName;
    }

    /** One line per call: method, path and the body it carried. */
    public static synchronized List<String> getLog() {
        return new ArrayList<>(log);
    }

    /** The events now in the account's calendar of that summary (empty when there is none). */
    public static synchronized List<JsonObject> getEvents(String account, String calendarSummary) {
        List<JsonObject> out = new ArrayList<>();
        for (Map.Entry<String, JsonObject> c : calendars(account).entrySet()) {
            if (calendarSummary.equals(c.getValue().get("summary").getAsString())) out.addAll(events(account, c.getKey()).values());
        }
        return out;
    }

    /** Forgets every calendar, event and call. */
    public static synchronized void reset() {
        calendars.clear();
        events.clear();
        log.clear();
    }

    @Override
    protected LowLevelHttpRequest buildRequest(String method, String url) {
        return new Request(method, url);
    }

    static Map<String, JsonObject> calendars(String account) {
        return calendars.computeIfAbsent(account, a -> {
            Map<String, JsonObject> own = new LinkedHashMap<>();
            own.put(a, calendar(a, a));   // the account's primary calendar
            return own;
        });
    }

    static Map<String, JsonObject> events(String account, String calendarId) {
        return events.computeIfAbsent(account, a -> new HashMap<>()).computeIfAbsent(calendarId, c -> new LinkedHashMap<>());
    }

    static JsonObject calendar(String id, String summary) {
        JsonObject c = new JsonObject();
        c.addProperty("kind", "calendar#calendar");
        c.addProperty("id", id);
        c.addProperty("summary", summary);
        c.addProperty("timeZone", "Asia/Kolkata");
        return c;
    }

    /** The answer to one call: status and JSON body (null for none). */
    static synchronized Object[] answer(String method, String url, String authorization, String body) {
        URI uri = URI.create(url);
        String path = uri.getRawPath().replaceFirst("^.*?/calendar/v3/", "");
        log.add(method + " " + path + (body.isEmpty() ? "" : " " + body));
        if (authorization == null || !authorization.startsWith("Bearer " + TOKEN_PREFIX)) return error(401, "Invalid Credentials");
        String account = authorization.substring(("Bearer " + TOKEN_PREFIX).length());
        String[] p = path.split("/");
        for (int i = 0; i < p.length; i++) p[i] = URLDecoder.decode(p[i], StandardCharsets.UTF_8);
        Map<String, JsonObject> own = calendars(account);
        // The list items are the calendar resources themselves, of kind calendar#calendar, whereas
        // the real service lists entries of kind calendar#calendarListEntry that carry per-user
        // fields such as accessRole.
        if (p.length == 3 && p[0].equals("users") && p[2].equals("calendarList") && method.equals("GET")) {
            JsonObject list = new JsonObject();
            list.addProperty("kind", "calendar#calendarList");
            JsonArray items = new JsonArray();
            own.values().forEach(items::add);
            list.add("items", items);
            return ok(list);
        }
        if (p.length == 1 && p[0].equals("calendars") && method.equals("POST")) {
            JsonObject c = JsonParser.parseString(body).getAsJsonObject();
            String id = "cal" + (++ids) + "@group.calendar.google.com";
            // Only the summary of the posted body is kept and the time zone is fixed, unlike the
            // real service, which also stores other fields the request sets, such as timeZone and
            // description.
            JsonObject created = calendar(id, c.get("summary").getAsString());
            own.put(id, created);
            return ok(created);
        }
        if (p.length < 2 || !p[0].equals("calendars")) return error(404, "Not Found");
        String calendarId = p[1].equals("primary") ? account : p[1];
        if (!own.containsKey(calendarId)) return error(404, "Not Found");
        if (p.length == 2) {
            if (method.equals("DELETE")) {
                // A path of primary maps to the account's own id, so the primary calendar can be
                // deleted here, whereas the real service refuses to delete a primary calendar and
                // only lets its events be cleared.
                own.remove(calendarId);
                events(account, calendarId).clear();
                return new Object[]{204, null};
            }
            return ok(own.get(calendarId));
        }
        Map<String, JsonObject> calendarEvents = events(account, calendarId);
        if (p.length == 3 && p[2].equals("events") && method.equals("POST")) {
            JsonObject event = JsonParser.parseString(body).getAsJsonObject();
            // Only an id is added to a posted event, while the real service also fills in fields
            // such as status, htmlLink, created and updated.
            event.addProperty("id", "evt" + (++ids));
            conference(event, uri.getRawQuery());
            calendarEvents.put(event.get("id").getAsString(), event);
            return ok(event);
        }
        // A GET on the events collection has three path parts and so ends in this 404, unlike the
        // real service, which answers it with the calendar's list of events.
        if (p.length != 4 || !p[2].equals("events") || !calendarEvents.containsKey(p[3])) return error(404, "Not Found");
        switch (method) {
            case "GET":
                return ok(calendarEvents.get(p[3]));
            case "PUT":
                JsonObject event = JsonParser.parseString(body).getAsJsonObject();
                event.addProperty("id", p[3]);
                conference(event, uri.getRawQuery());
                calendarEvents.put(p[3], event);
                return ok(event);
            case "DELETE":
                calendarEvents.remove(p[3]);
                return new Object[]{204, null};
            default:
                return error(405, "Method Not Allowed");
        }
    }

    /** A conference asked for (conferenceDataVersion=1 and a create request) gets a Meet link. */
    static void conference(JsonObject event, String query) {
        if (query == null || !query.contains("conferenceDataVersion=1") || !event.has("conferenceData")) return;
        JsonObject data = event.getAsJsonObject("conferenceData");
        if (!data.has("createRequest")) return;
        String link = "https://meet.google.com/" + event.get("id").getAsString();
        data.addProperty("conferenceId", event.get("id").getAsString());
        event.addProperty("hangoutLink", link);
    }

    static Object[] ok(JsonObject json) {
        return new Object[]{200, json.toString()};
    }

    static Object[] error(int code, String message) {
        return new Object[]{code, "{\"error\":{\"errors\":[{\"domain\":\"global\",\"reason\":\"" + message + "\",\"message\":\""
                + message + "\"}],\"code\":" + code + ",\"message\":\"" + message + "\"}}"};
    }

    static class Request extends LowLevelHttpRequest {
        final String method;
        final String url;
        String authorization;

        Request(String method, String url) {
            this.method = method;
            this.url = url;
        }

        @Override
        public void addHeader(String name, String value) {
            if (name.equalsIgnoreCase("Authorization")) authorization = value;
        }

        @Override
        public LowLevelHttpResponse execute() throws IOException {
            String body = "";
            if (getStreamingContent() != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                getStreamingContent().writeTo(bytes);
                InputStream in = new ByteArrayInputStream(bytes.toByteArray());
                if ("gzip".equalsIgnoreCase(getContentEncoding())) in = new GZIPInputStream(in);
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Object[] answer = answer(method, url, authorization, body);
            return new Response((Integer) answer[0], (String) answer[1]);
        }
    }

    static class Response extends LowLevelHttpResponse {
        final int status;
        final byte[] body;

        Response(int status, String body) {
            this.status = status;
            this.body = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public InputStream getContent() {
            return new ByteArrayInputStream(body);
        }

        @Override
        public String getContentEncoding() {
            return null;
        }

        @Override
        public long getContentLength() {
            return body.length;
        }

        @Override
        public String getContentType() {
            return body.length == 0 ? null : "application/json; charset=UTF-8";
        }

        @Override
        public String getStatusLine() {
            return "HTTP/1.1 " + status + " " + getReasonPhrase();
        }

        @Override
        public int getStatusCode() {
            return status;
        }

        @Override
        public String getReasonPhrase() {
            return status == 200 ? "OK" : status == 204 ? "No Content" : "Error";
        }

        @Override
        public int getHeaderCount() {
            return 0;
        }

        @Override
        public String getHeaderName(int index) {
            return null;
        }

        @Override
        public String getHeaderValue(int index) {
            return null;
        }
    }
}
