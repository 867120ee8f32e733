/*
 * Stand-in for the servers the app talks to and that can't be had here: the briefing API
 * (vdc-server/...), its auth server (auth-server/...: tokens, web sign-in page, user profile) and the
 * NFC event gateway (/smie/api/v1/engine/events). It also serves the media files the seed points at.
 * One JDK HTTP server on one port answers all of them; routes are matched from "/vdc-server/" or
 * "/auth-server/" on, so any base path in front (such as "/api") is fine.
 * Data comes from seed.json beside this file (dates are days relative to today); everything the app
 * changes is kept in memory for the run.
 *
 * In a test:  BackendServer server = new BackendServer(); int port = server.start(0); ... server.stop();
 *             then System.setProperty("app.baseUrl", "http://127.0.0.1:" + port + "/api") and
 *             System.setProperty("app.nfcGatewayUrl", "http://127.0.0.1:" + port + "/").
 * Alone:      java -cp <gson jar> stubs/backend/stubs/backend/BackendServer.java [port] [seed file]
 */
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class BackendServer {

    private static final String API = "/vdc-server/api/v1/vdc/";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final JsonObject seed;
    private final LocalDate today = LocalDate.now();
    private HttpServer server;
    private ExecutorService executor;

    // People and lookups from the seed
    private final Map<String, JsonObject> people = new LinkedHashMap<>();
    private final Map<String, String> idByEmail = new HashMap<>();
    private final Map<String, JsonObject> briefings = new LinkedHashMap<>();
    private final Map<String, JsonObject> media = new HashMap<>();
    private final Map<String, String> mediaByLockCode = new HashMap<>();

    // State of the run
    private final Map<String, String> passcodes = new HashMap<>();          // code -> person id
    private final Map<String, String[]> authCodes = new HashMap<>();        // one-time code -> {person id, redirect_uri}
    private final Map<String, Object[]> accessTokens = new HashMap<>();     // token -> {person id or null (app), expiry millis}
    private final Map<String, String> refreshTokens = new HashMap<>();      // refresh token -> person id
    private final Set<String> policyAccepted = new HashSet<>();             // person ids
    private final Set<String> policyDeclined = new HashSet<>();
    private final Map<String, List<JsonObject>> briefcases = new HashMap<>(); // person|briefing -> items
    private final Map<String, JsonObject> feedbackGiven = new HashMap<>();  // person|briefing|agenda -> answers
    private final Map<String, JsonObject> wifi = new HashMap<>();           // person id -> credentials
    private final List<JsonObject> sentEmails = new ArrayList<>();
    private final List<JsonObject> registrations = new ArrayList<>();
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();  // userId|deviceToken -> device
    private int nextItemId = 1;

    /** Reads stubs/backend/seed.json below the working directory (the project dir). */
    public BackendServer() throws IOException {
        this(Paths.get("stubs", "backend", "seed.json"));
    }

    public BackendServer(Path seedFile) throws IOException {
        seed = gson.fromJson(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8), JsonObject.class);
        for (JsonElement e : seed.getAsJsonArray("people")) {
            JsonObject p = e.getAsJsonObject();
            people.put(str(p, "id"), p);
            idByEmail.put(str(p, "email").toLowerCase(), str(p, "id"));
        }
        for (JsonElement e : seed.getAsJsonArray("media")) media.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("nfcLockCodes")) {
            mediaByLockCode.put(str(e.getAsJsonObject(), "lockCode"), str(e.getAsJsonObject(), "media"));
        }
        for (JsonElement e : seed.getAsJsonArray("passcodes")) {
            passcodes.put(str(e.getAsJsonObject(), "code"), str(e.getAsJsonObject(), "person"));
        }
        for (JsonElement e : seed.getAsJsonArray("briefings")) {
            JsonObject b = e.getAsJsonObject();
            briefings.put(str(b, "id"), b);
            for (Map.Entry<String, JsonElement> owner : b.getAsJsonObject("briefcase").entrySet()) {
                for (JsonElement m : owner.getValue().getAsJsonArray()) {
                    briefcase(owner.getKey(), str(b, "id")).add(newItem(media.get(m.getAsString()), null, null, true));
                }
            }
        }
    }

    /** Starts on 127.0.0.1; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
    }

    /** E-mails the stand-in "sent": new passcodes and shared briefcase items (to, subject, body). */
    public synchronized List<JsonObject> sentEmails() {
        return new ArrayList<>(sentEmails);
    }

    /** Devices the app reported (notification/user/device), as sent, with the caller's personId. */
    public synchronized List<JsonObject> devices() {
        return new ArrayList<>(devices.values());
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer backend = args.length > 1 ? new BackendServer(Paths.get(args[1])) : new BackendServer();
        System.out.println("Backend stand-in on http://127.0.0.1:" + backend.start(port) + "/");
    }

    // ------------------------------------------------------------------ dispatch

    private static final class Reply extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final JsonElement body;

        Reply(int status, JsonElement body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestMethod();
            byte[] raw = readAll(ex.getRequestBody());
            int at = path.indexOf("/vdc-server/");
            if (at < 0) at = path.indexOf("/auth-server/");
            String route = at >= 0 ? path.substring(at) : path;
            JsonElement answer;
            synchronized (this) {
                if (route.startsWith("/media/")) {
                    serveMedia(ex, route.substring("/media/".length()));
                    return;
                } else if (route.equals("/smie/api/v1/engine/events") && method.equals("POST")) {
                    answer = nfcEvent(ex, json(raw));
                } else if (route.equals("/auth-server/oauth/token")) {
                    Map<String, String> form = params(new String(raw, StandardCharsets.UTF_8));
                    form.putAll(q);
                    answer = token(form);
                } else if (route.equals("/auth-server/oauth/authorize")) {
                    signInPage(ex, method.equals("POST") ? params(new String(raw, StandardCharsets.UTF_8)) : q, method.equals("POST"));
                    return;
                } else if (route.equals(API + "passcodes/generate") && method.equals("POST")) {
                    bearer(ex, true);
                    answer = generatePasscode(json(raw));
                } else if (route.equals("/auth-server/user/details")) {
                    answer = userDetails(bearer(ex, false));
                } else if (route.startsWith(API)) {
                    answer = api(ex, route.substring(API.length()), q, json(raw), bearer(ex, false));
                } else {
                    throw new Reply(404, message(false, "No such path: " + path));
                }
            }
            send(ex, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
        } catch (Reply r) {
            send(ex, r.status, "application/json; charset=utf-8", gson.toJson(r.body).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8", gson.toJson(message(false, String.valueOf(e))).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonElement api(HttpExchange ex, String route, Map<String, String> q, JsonObject body, String me) throws Reply {
        switch (route) {
            case "briefings/agenda": return agenda(ex, me, "true".equals(q.get("isInternalAttendee")));
            case "briefings/briefing_centers/details": return config(ex);
            case "briefings/briefing_centers/file": return centerFiles(ex);
            case "briefings/briefing_centers/static/asset": return assets(ex);
            case "briefings/user/details": return briefingUserDetails(me);
            case "briefings/vdcteam": return team(ex, briefingOf(me, q.get("briefingId")));
            case "briefings/feedback/pending": return feedbackPending(ex, me, briefingOf(me, q.get("briefingId")), null);
            case "briefings/feedback/details": return feedbackDetails(ex, me, body);
            case "briefings/save/feedback": return saveFeedback(me, body);
            case "clearpass/wifi/userCredentials": return wifiCredentials(ex, me, q.get("email"));
            case "user/policy": return policyText();
            case "user/getUserPolicyAcceptanceStatus": return policyStatus(me);
            case "user/policyAcceptance": return policyAcceptance(me, "true".equals(q.get("accepted")));
            case "notification/user/register": return register(me, body);
            case "notification/user/device": return saveDevice(me, q.get("userId"), body);
            case "downstream/user/briefcase": return briefcaseList(ex, me, briefingOf(me, first(q.get("briefingId"), str(body, "briefingId"))), strings(body, "id"));
            case "downstream/user/delete/briefcase": return briefcaseDelete(me, briefingOf(me, first(q.get("briefingId"), str(body, "briefingId"))), strings(body, "id"));
            case "downstream/user/share/media": return shareMedia(me, body);
            case "downstream/briefcase/share": return emailBriefcase(me, body);
            case "downstream/user/nfc/clip": return clip(ex, me, q.get("lockCode"), briefingOf(me, q.get("briefingId")));
            default: throw new Reply(404, message(false, "No such path: " + route));
        }
    }

    // ------------------------------------------------------------------ auth server

    /** The token endpoint: passcode, client_credentials, authorization_code and refresh_token grants. */
    private JsonElement token(Map<String, String> form) throws Reply {
        String grant = form.getOrDefault("grant_type", "");
        String person;
        switch (grant) {
            case "passcode":
                person = passcodes.get(form.getOrDefault("passcode", "").trim());
                if (person == null) throw new Reply(400, oauthError("invalid_grant", "Invalid passcode"));
                break;
            case "client_credentials":
                person = null;
                break;
            case "authorization_code": {
                String[] granted = authCodes.remove(form.getOrDefault("code", ""));
                String redirect = form.get("redirect_uri");
                if (granted == null || (redirect != null && !redirect.equals(granted[1]))) {
                    throw new Reply(400, oauthError("invalid_grant", "Invalid authorization code"));
                }
                person = granted[0];
                break;
            }
            case "refresh_token":
                person = refreshTokens.remove(form.getOrDefault("refresh_token", ""));
                if (person == null) throw new Reply(400, oauthError("invalid_grant", "Invalid refresh token"));
                break;
            default:
                throw new Reply(400, oauthError("unsupported_grant_type", "Unsupported grant type: " + grant));
        }
        int lifetime = seed.get("tokenLifetimeSeconds").getAsInt();
        String access = UUID.randomUUID().toString();
        accessTokens.put(access, new Object[]{person, System.currentTimeMillis() + lifetime * 1000L});
        JsonObject o = new JsonObject();
        o.addProperty("access_token", access);
        o.addProperty("token_type", "bearer");
        o.addProperty("expires_in", lifetime);
        if (person != null) {
            String refresh = UUID.randomUUID().toString();
            refreshTokens.put(refresh, person);
            o.addProperty("refresh_token", refresh);
        }
        return o;
    }

    /** Person id of the bearer token; app tokens (client credentials) only where appTokenOk. 401 otherwise. */
    private String bearer(HttpExchange ex, boolean appTokenOk) throws Reply {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        String[] parts = header == null ? new String[0] : header.trim().split("\\s+", 2);
        Object[] session = parts.length == 2 && parts[0].equalsIgnoreCase("bearer") ? accessTokens.get(parts[1]) : null;
        if (session == null || (Long) session[1] < System.currentTimeMillis()) {
            throw new Reply(401, oauthError("invalid_token", "Missing, unknown or expired access token"));
        }
        if (session[0] == null && !appTokenOk) throw new Reply(401, oauthError("invalid_token", "A user token is needed"));
        return (String) session[0];
    }

    /** A new passcode for a known e-mail address, "sent" to it. */
    private JsonElement generatePasscode(JsonObject body) throws Reply {
        String email = first(str(body, "email"), "").trim().toLowerCase();
        String person = idByEmail.get(email);
        if (person == null) throw new Reply(400, message(false, "Unknown e-mail address"));
        String code;
        do {
            code = String.format("%06d", RANDOM.nextInt(1_000_000));
        } while (passcodes.containsKey(code));
        passcodes.put(code, person);
        recordEmail(List.of(email), "Your briefing passcode", "Your passcode is " + code);
        return message(true, "A new passcode was sent to " + email);
    }

    /** The web sign-in page: GET shows a form, POST checks it and redirects with a one-time code. */
    private void signInPage(HttpExchange ex, Map<String, String> p, boolean submitted) throws IOException {
        String redirect = p.getOrDefault("redirect_uri", "");
        String error = "";
        if (submitted) {
            String person = idByEmail.get(p.getOrDefault("email", "").trim().toLowerCase());
            JsonObject who = person == null ? null : people.get(person);
            if (who != null && who.has("password") && str(who, "password").equals(p.get("password")) && !redirect.isEmpty()) {
                String code = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                authCodes.put(code, new String[]{person, redirect});
                String state = p.get("state");
                String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                        + (state == null || state.isEmpty() ? "" : "&state=" + enc(state));
                ex.getResponseHeaders().set("Location", location);
                send(ex, 302, "text/plain", new byte[0]);
                return;
            }
            error = "<p id=\"error\">Wrong e-mail address or password.</p>";
        }
        String html = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>Sign in</title></head><body>"
                + "<h3>Sign in</h3>" + error
                + "<form method=\"post\" action=\"" + esc(ex.getRequestURI().getPath()) + "\">"
                + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + esc(redirect) + "\">"
                + "<input type=\"hidden\" name=\"state\" value=\"" + esc(p.getOrDefault("state", "")) + "\">"
                + "<p><label>E-mail <input type=\"email\" name=\"email\" id=\"email\"></label></p>"
                + "<p><label>Password <input type=\"password\" name=\"password\" id=\"password\"></label></p>"
                + "<p><button type=\"submit\" id=\"submit\">Sign in</button></p></form></body></html>";
        send(ex, submitted ? 401 : 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private JsonElement userDetails(String me) {
        JsonObject p = people.get(me);
        JsonObject d = new JsonObject();
        d.addProperty("email", str(p, "email"));
        d.addProperty("username", str(p, "email"));
        d.addProperty("principal", str(p, "email"));
        d.addProperty("firstName", str(p, "firstName"));
        d.addProperty("lastName", str(p, "lastName"));
        d.addProperty("enabled", true);
        d.addProperty("accountNonExpired", true);
        d.addProperty("accountNonLocked", true);
        d.addProperty("credentialsNonExpired", true);
        d.addProperty("isAdmin", false);
        JsonArray roles = new JsonArray();
        roles.add(p.get("internal").getAsBoolean() ? "ROLE_INTERNAL" : "ROLE_ATTENDEE");
        d.add("authorities", roles);
        return data(d);
    }

    // ------------------------------------------------------------------ briefings

    /** The briefings a person attends, and (internal view) those they are on the team of. */
    private List<JsonObject> briefingsOf(String me, boolean internalView) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject b : briefings.values()) {
            boolean attends = strings(b, "attendees").contains(me);
            boolean onTeam = false;
            for (JsonElement t : b.getAsJsonArray("team")) onTeam |= me.equals(str(t.getAsJsonObject(), "person"));
            if (attends || (internalView && onTeam)) list.add(b);
        }
        return list;
    }

    private JsonObject briefingOf(String me, String briefingId) throws Reply {
        JsonObject b = briefingId == null ? null : briefings.get(briefingId);
        if (b == null || !briefingsOf(me, true).contains(b)) throw new Reply(404, message(false, "Unknown briefing: " + briefingId));
        return b;
    }

    private JsonElement agenda(HttpExchange ex, String me, boolean internalView) {
        JsonObject center = seed.getAsJsonObject("center");
        JsonArray list = new JsonArray();
        for (JsonObject b : briefingsOf(me, internalView)) {
            JsonObject o = briefingHead(b);
            o.addProperty("briefingTitle", str(b, "title"));
            o.addProperty("briefingLocation", str(b, "location"));
            o.addProperty("briefingTimeZone", str(b, "timeZone"));
            o.add("customerLogo", new JsonArray());
            JsonArray attendees = new JsonArray();
            for (String id : strings(b, "attendees")) {
                JsonObject p = people.get(id);
                JsonObject a = new JsonObject();
                a.addProperty("userId", id);
                a.addProperty("displayName", name(p));
                a.addProperty("email", str(p, "email"));
                a.addProperty("title", str(p, "title"));
                a.addProperty("type", p.get("internal").getAsBoolean() ? "internal" : "external");
                attendees.add(a);
            }
            o.add("externalAttendees", attendees);
            Map<String, JsonArray> byDate = new LinkedHashMap<>();
            for (JsonElement e : b.getAsJsonArray("agenda")) {
                JsonObject item = e.getAsJsonObject();
                if (!internalView && item.has("internalOnly") && item.get("internalOnly").getAsBoolean()) continue;
                String date = day(item.get("day").getAsInt());
                JsonObject a = new JsonObject();
                a.addProperty("agenda_id", str(item, "id"));
                a.addProperty("agenda_date", date);
                a.addProperty("agenda_start_time", str(item, "start"));
                a.addProperty("agenda_end_time", str(item, "end"));
                a.addProperty("agenda_title", str(item, "title"));
                a.addProperty("name", str(item, "title"));
                a.addProperty("agenda_type", str(item, "type"));
                a.addProperty("room_id", str(item, "room").toLowerCase().replace(' ', '-'));
                a.addProperty("room_name", str(item, "room"));
                a.addProperty("notes", "");
                JsonObject topic = new JsonObject();
                topic.addProperty("description", str(item, "topic"));
                a.add("topic", topic);
                a.addProperty("showFeedback", item.get("showFeedback").getAsBoolean());
                a.addProperty("feedbackGiven", feedbackGiven.containsKey(me + "|" + str(b, "id") + "|" + str(item, "id")));
                JsonArray contacts = new JsonArray();
                for (String id : strings(item, "presenters")) contacts.add(contact(id, "presenter"));
                a.add("contacts", contacts);
                byDate.computeIfAbsent(date, k -> new JsonArray()).add(a);
            }
            JsonArray days = new JsonArray();
            for (Map.Entry<String, JsonArray> d : byDate.entrySet()) {
                JsonObject day = new JsonObject();
                day.addProperty("agendaDate", d.getKey());
                day.add("agendaItems", d.getValue());
                days.add(day);
            }
            o.add("briefingAgenda", days);
            int pending = 0;
            for (JsonElement f : feedbackEntries(null, me, b)) pending += f.getAsJsonObject().get("feedbackGiven").getAsBoolean() ? 0 : 1;
            o.addProperty("pendingFeedbackCount", pending);
            list.add(o);
        }
        JsonObject d = new JsonObject();
        d.addProperty("briefcaseEnabled", center.get("briefcaseEnabled").getAsBoolean());
        d.addProperty("feedbackEnabled", center.get("feedbackEnabled").getAsBoolean());
        d.addProperty("nfcEnabled", center.get("nfcEnabled").getAsBoolean());
        d.add("briefingData", absolute(ex, list));
        JsonObject o = data(d);
        o.addProperty("message", list.size() == 0 ? "No briefing scheduled" : "success");
        return o;
    }

    /** Fields shared by the agenda and the briefing-user-details answers. */
    private JsonObject briefingHead(JsonObject b) {
        JsonObject center = seed.getAsJsonObject("center");
        JsonObject o = new JsonObject();
        o.addProperty("briefingId", str(b, "id"));
        o.addProperty("scheduled_date", day(b.get("startDay").getAsInt()));
        o.addProperty("start_time", str(b, "startTime"));
        o.addProperty("scheduled_end_date", day(b.get("endDay").getAsInt()));
        o.addProperty("end_time", str(b, "endTime"));
        o.addProperty("briefcaseEnabled", center.get("briefcaseEnabled").getAsBoolean());
        o.addProperty("feedbackEnabled", center.get("feedbackEnabled").getAsBoolean());
        o.addProperty("nfcEnabled", center.get("nfcEnabled").getAsBoolean());
        return o;
    }

    private JsonElement briefingUserDetails(String me) {
        JsonArray list = new JsonArray();
        for (JsonObject b : briefingsOf(me, true)) {
            JsonObject o = briefingHead(b);
            o.addProperty("id", str(o, "briefingId"));
            o.remove("briefingId");
            o.addProperty("briefing_center_id", seed.getAsJsonObject("center").get("id").getAsString());
            o.addProperty("timezone_code", str(b, "timeZone"));
            list.add(o);
        }
        return data(list);
    }

    private JsonObject contact(String personId, String type) {
        JsonObject p = people.get(personId);
        JsonObject c = new JsonObject();
        c.addProperty("userId", personId);
        c.addProperty("displayName", name(p));
        c.addProperty("title", str(p, "title"));
        c.addProperty("company", str(p, "company"));
        c.addProperty("bio", first(str(p, "bio"), ""));
        c.addProperty("image", "/media/avatar-" + personId + ".png");
        c.addProperty("fullImage", "/media/avatar-" + personId + "-full.png");
        c.addProperty("type", type);
        JsonArray details = new JsonArray();
        String[][] kinds = {{"email", "Email"}, {"phone", "Phone Number"}, {"linkedin", "LinkedIn"}, {"twitter", "Twitter"}};
        for (String[] k : kinds) {
            if (p.has(k[0])) {
                JsonObject d = new JsonObject();
                d.addProperty("type", k[1]);
                d.addProperty("title", str(p, k[0]));
                details.add(d);
            }
        }
        c.add("contactDetails", details);
        return c;
    }

    private JsonElement team(HttpExchange ex, JsonObject b) {
        JsonArray contacts = new JsonArray();
        for (JsonElement t : b.getAsJsonArray("team")) {
            contacts.add(contact(str(t.getAsJsonObject(), "person"), str(t.getAsJsonObject(), "type")));
        }
        JsonObject d = new JsonObject();
        d.add("vdcContacts", absolute(ex, contacts));
        return data(d);
    }

    // ------------------------------------------------------------------ centre

    private JsonElement config(HttpExchange ex) {
        JsonObject c = seed.getAsJsonObject("center");
        JsonObject d = new JsonObject();
        d.addProperty("id", c.get("id").getAsInt());
        d.addProperty("name", str(c, "name"));
        d.addProperty("briefingCenterAddress", str(c, "address"));
        d.addProperty("briefingCenterEnabled", true);
        JsonObject gps = new JsonObject();
        gps.addProperty("latitude", c.get("latitude").getAsDouble());
        gps.addProperty("longitude", c.get("longitude").getAsDouble());
        d.add("gpsCoordinatesForTheCenter", gps);
        boolean hasCenterMap = false, hasCampusMap = false;
        for (JsonElement a : c.getAsJsonArray("assets")) {
            hasCenterMap |= str(a.getAsJsonObject(), "name").equalsIgnoreCase("VBC-CENTER-MAP");
            hasCampusMap |= str(a.getAsJsonObject(), "name").equalsIgnoreCase("VBC-CAMPUS-MAP");
        }
        d.addProperty("centerMapEnabled", hasCenterMap);
        d.addProperty("briefingCampusStaticEnabled", hasCampusMap);
        d.addProperty("newsEnabled", c.has("newsLink"));
        d.addProperty("newsLink", url(ex, str(c, "newsLink")));
        d.addProperty("vrTourLinkEnabled", c.has("vrTourLink"));
        d.addProperty("vrTourLink", url(ex, str(c, "vrTourLink")));
        d.addProperty("wifiEnabledForBriefingCenter", c.has("wifi"));
        d.addProperty("wifiFlagLastUpdated", startOfToday());
        d.addProperty("privacyTextForBriefingCenter", str(c, "privacyPolicyHtml"));
        d.addProperty("eulaTextForBriefingCenter", "");
        d.addProperty("daysBeforeBriefingToSendWelcomeEmail", 3);
        d.addProperty("sendAllEmailsEnabledForBriefingCenter", true);
        d.addProperty("sendWelcomeEmailNotificationEnabledForBriefingCenter", true);
        return data(d);
    }

    /** The token a client needs for the centre's static files; the files themselves are served open. */
    private String assetToken() {
        return UUID.nameUUIDFromBytes(("assets" + today).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private JsonElement assets(HttpExchange ex) {
        JsonObject c = seed.getAsJsonObject("center");
        JsonArray list = new JsonArray();
        int i = 0;
        for (JsonElement e : c.getAsJsonArray("assets")) {
            JsonObject a = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("_id", "asset-" + (++i));
            o.addProperty("assetName", str(a, "name"));
            o.addProperty("assetDescription", str(a, "description"));
            JsonObject urls = new JsonObject();
            for (String size : new String[]{"image", "image16", "image30", "image45", "image70", "image140"}) {
                urls.addProperty(size, url(ex, str(a, "image")));
            }
            o.add("assetUrls", urls);
            o.addProperty("createdAt", startOfToday());
            o.addProperty("updatedAt", startOfToday());
            list.add(o);
        }
        JsonObject d = new JsonObject();
        d.addProperty("id", c.get("id").getAsInt());
        d.addProperty("assetURLAccessToken", assetToken());
        d.add("staticAssestsList", list);
        return data(d);
    }

    private JsonElement centerFiles(HttpExchange ex) {
        JsonObject c = seed.getAsJsonObject("center");
        JsonArray list = new JsonArray();
        int i = 0;
        for (JsonElement e : c.getAsJsonArray("files")) {
            JsonObject f = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("_id", "file-" + (++i));
            o.addProperty("fileName", str(f, "name"));
            o.addProperty("fileDescription", str(f, "description"));
            JsonObject link = new JsonObject();
            link.addProperty("file", url(ex, str(f, "file")));
            o.add("fileLink", link);
            o.addProperty("createdAt", startOfToday());
            o.addProperty("updatedAt", startOfToday());
            list.add(o);
        }
        JsonObject d = new JsonObject();
        d.addProperty("id", c.get("id").getAsInt());
        d.addProperty("assetURLAccessToken", assetToken());
        d.add("centerFiles", list);
        return data(d);
    }

    private JsonElement wifiCredentials(HttpExchange ex, String me, String email) throws Reply {
        String person = email == null ? me : idByEmail.get(email.trim().toLowerCase());
        if (person == null) throw new Reply(404, message(false, "Unknown e-mail address"));
        JsonObject w = seed.getAsJsonObject("center").getAsJsonObject("wifi");
        JsonObject d = wifi.get(person);
        if (d == null) {
            StringBuilder password = new StringBuilder();
            String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
            for (int i = 0; i < 10; i++) password.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
            d = new JsonObject();
            d.addProperty("clearpassUsername", str(people.get(person), "email").split("@")[0] + "-guest");
            d.addProperty("clearpassPassword", password.toString());
            d.addProperty("clearpassExpiration", stamp(LocalDateTime.now().plusDays(w.get("validDays").getAsInt())));
            d.addProperty("success", true);
            wifi.put(person, d);
        }
        JsonObject out = d.deepCopy();
        out.addProperty("downloadLink", url(ex, str(w, "downloadLink")));
        JsonObject o = data(out);
        o.addProperty("success", true);
        return o;
    }

    // ------------------------------------------------------------------ privacy policy

    private JsonElement policyText() {
        return message(true, str(seed.getAsJsonObject("center"), "privacyPolicyHtml"));
    }

    private JsonElement policyStatus(String me) {
        JsonObject o = data(new com.google.gson.JsonPrimitive(policyAccepted.contains(me)));
        o.addProperty("message", policyAccepted.contains(me) ? "accepted" : policyDeclined.contains(me) ? "declined" : "not answered");
        return o;
    }

    private JsonElement policyAcceptance(String me, boolean accepted) {
        if (accepted) {
            policyAccepted.add(me);
            policyDeclined.remove(me);
        } else {
            policyDeclined.add(me);
            policyAccepted.remove(me);
        }
        return message(true, accepted ? "Policy accepted" : "Policy declined");
    }

    // ------------------------------------------------------------------ devices and registration

    private JsonElement register(String me, JsonObject body) {
        JsonObject r = body.deepCopy();
        r.addProperty("personId", me);
        registrations.add(r);
        return message(true, "success");
    }

    private JsonElement saveDevice(String me, String userId, JsonObject body) {
        JsonObject d = body.deepCopy();
        d.addProperty("personId", me);
        devices.put(first(userId, me) + "|" + first(str(body, "deviceToken"), ""), d);
        return message(true, "success");
    }

    // ------------------------------------------------------------------ feedback

    /** One entry per agenda item that asks for feedback and has ended, for this attendee. */
    private JsonArray feedbackEntries(HttpExchange ex, String me, JsonObject b) {
        JsonArray list = new JsonArray();
        SimpleDateFormat at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (JsonElement e : b.getAsJsonArray("agenda")) {
            JsonObject item = e.getAsJsonObject();
            if (!item.get("showFeedback").getAsBoolean()) continue;
            String date = day(item.get("day").getAsInt());
            String end = date + " " + str(item, "end");
            if (end.compareTo(at.format(new Date())) > 0) continue;
            String key = me + "|" + str(b, "id") + "|" + str(item, "id");
            List<String> presenters = strings(item, "presenters");
            JsonObject speaker = people.get(presenters.get(0));
            JsonObject o = new JsonObject();
            o.addProperty("_id", "fb-" + str(b, "id") + "-" + str(item, "id") + "-" + me);
            o.addProperty("briefingId", str(b, "id"));
            o.addProperty("agendaId", str(item, "id"));
            o.addProperty("agendaTopic", str(item, "title"));
            o.addProperty("agendaStartAt", date + " " + str(item, "start"));
            o.addProperty("agendaEndAt", end);
            o.addProperty("agendaStartTime", str(item, "start"));
            o.addProperty("agendaEndTime", str(item, "end"));
            o.addProperty("serverAgendaStartDate", date);
            o.addProperty("serverAgendaStartTime", str(item, "start"));
            o.addProperty("serverAgendaEndDate", date);
            o.addProperty("serverAgendaEndTime", str(item, "end"));
            o.addProperty("briefingStartDate", day(b.get("startDay").getAsInt()));
            o.addProperty("briefingStartTime", str(b, "startTime"));
            o.addProperty("briefingEndDate", day(b.get("endDay").getAsInt()));
            o.addProperty("briefingEndTme", str(b, "endTime"));
            o.addProperty("serverBriefingStartDate", day(b.get("startDay").getAsInt()));
            o.addProperty("serverBriefingStartTime", str(b, "startTime"));
            o.addProperty("serverBriefingEndDate", day(b.get("endDay").getAsInt()));
            o.addProperty("serverBriefingEndTime", str(b, "endTime"));
            o.addProperty("attendeeEmail", str(people.get(me), "email"));
            o.addProperty("attendeeId", me);
            o.addProperty("speakerId", presenters.get(0));
            o.addProperty("speakerName", name(speaker));
            o.addProperty("speakerEmail", str(speaker, "email"));
            o.addProperty("presenterCount", presenters.size());
            JsonArray speakers = new JsonArray();
            for (String id : presenters) {
                JsonObject c = contact(id, "presenter");
                JsonObject s = new JsonObject();
                s.addProperty("image", str(c, "image"));
                s.addProperty("fullImage", str(c, "fullImage"));
                s.add("contactDetails", c.get("contactDetails"));
                speakers.add(s);
            }
            o.add("speakerContactDetails", speakers);
            o.addProperty("section", "session");
            o.addProperty("showFeedback", true);
            o.addProperty("feedbackGiven", feedbackGiven.containsKey(key));
            o.addProperty("anonymousFeedbackGiven", feedbackGiven.containsKey(key) && feedbackGiven.get(key).has("anonymousFeedbackGiven")
                    && feedbackGiven.get(key).get("anonymousFeedbackGiven").getAsBoolean());
            o.addProperty("briefingFeedbackNotificationSent", false);
            o.addProperty("createdTime", startOfToday());
            o.addProperty("updatedTime", feedbackGiven.containsKey(key) ? feedbackGiven.get(key).get("savedAt").getAsLong() : startOfToday());
            JsonArray questions = new JsonArray();
            JsonObject given = feedbackGiven.get(key);
            for (JsonElement qe : seed.getAsJsonArray("feedbackQuestions")) {
                JsonObject q = qe.getAsJsonObject().deepCopy();
                q.add("ratings", JsonNull.INSTANCE);
                q.add("commentResponse", JsonNull.INSTANCE);
                if (given != null && given.has("feedbackQuestion")) {
                    for (JsonElement ans : given.getAsJsonArray("feedbackQuestion")) {
                        if (str(q, "id").equals(str(ans.getAsJsonObject(), "id"))) {
                            q.add("ratings", ans.getAsJsonObject().get("ratings"));
                            q.add("commentResponse", ans.getAsJsonObject().get("commentResponse"));
                        }
                    }
                }
                questions.add(q);
            }
            o.add("feedbackQuestion", questions);
            list.add(ex == null ? o : absolute(ex, o));
        }
        return list;
    }

    private JsonElement feedbackPending(HttpExchange ex, String me, JsonObject b, String agendaId) {
        JsonArray list = new JsonArray();
        for (JsonElement e : feedbackEntries(ex, me, b)) {
            if (agendaId == null || agendaId.equals(str(e.getAsJsonObject(), "agendaId"))) list.add(e);
        }
        JsonObject o = data(list);
        o.addProperty("message", "success");
        return o;
    }

    /** The not-yet-given entries of a briefing (or of one agenda item) for the sender. */
    private JsonElement feedbackDetails(HttpExchange ex, String me, JsonObject body) throws Reply {
        JsonObject all = (JsonObject) feedbackPending(ex, me, briefingOf(me, str(body, "briefingId")), str(body, "agendaId"));
        JsonArray open = new JsonArray();
        for (JsonElement e : all.getAsJsonArray("data")) {
            if (!e.getAsJsonObject().get("feedbackGiven").getAsBoolean()) open.add(e);
        }
        all.add("data", open);
        return all;
    }

    private JsonElement saveFeedback(String me, JsonObject body) throws Reply {
        JsonArray entries = body.has("feedbackBody") ? body.getAsJsonArray("feedbackBody") : new JsonArray();
        if (entries.size() == 0) throw new Reply(400, message(false, "feedbackBody is empty"));
        for (JsonElement e : entries) {
            JsonObject f = e.getAsJsonObject();
            JsonObject b = briefingOf(me, str(f, "briefingId"));
            boolean known = false;
            for (JsonElement a : b.getAsJsonArray("agenda")) known |= str(a.getAsJsonObject(), "id").equals(str(f, "agendaId"));
            if (!known) throw new Reply(400, message(false, "Unknown agenda item: " + str(f, "agendaId")));
            JsonObject saved = f.deepCopy();
            saved.addProperty("savedAt", System.currentTimeMillis());
            feedbackGiven.put(me + "|" + str(b, "id") + "|" + str(f, "agendaId"), saved);
        }
        return message(true, "success");
    }

    // ------------------------------------------------------------------ briefcase

    private List<JsonObject> briefcase(String person, String briefingId) {
        return briefcases.computeIfAbsent(person + "|" + briefingId, k -> new ArrayList<>());
    }

    /** What a person's briefcase for a briefing holds now (copies), to check shares against. */
    public synchronized List<JsonObject> briefcaseItems(String personId, String briefingId) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject i : briefcase(personId, briefingId)) items.add(i.deepCopy());
        return items;
    }

    /** The organiser takes a person off a briefing's attendee list (shares to them are refused from then on). */
    public synchronized void removeAttendee(String briefingId, String personId) {
        JsonArray attendees = briefings.get(briefingId).getAsJsonArray("attendees");
        for (int i = attendees.size() - 1; i >= 0; i--) if (attendees.get(i).getAsString().equals(personId)) attendees.remove(i);
    }

    private JsonObject newItem(JsonObject m, String notes, String sharedBy, boolean clipped) {
        long now = System.currentTimeMillis();
        JsonObject o = new JsonObject();
        int id = nextItemId++;
        o.addProperty("id", "bc-" + id);
        o.addProperty("file_id", id);
        o.addProperty("mediaId", str(m, "id"));
        o.addProperty("content_type", str(m, "contentType"));
        o.addProperty("filename", str(m, "filename"));
        o.addProperty("url", str(m, "url"));
        o.addProperty("thumb_url", str(m, "thumb"));
        o.addProperty("notes", notes != null ? notes : str(m, "notes"));
        o.addProperty("clippedByMe", clipped);
        if (sharedBy != null) {
            o.addProperty("sharedByUserId", sharedBy);
            o.addProperty("sharedByUser", name(people.get(sharedBy)));
        }
        String stamp = stamp(LocalDateTime.now());
        o.addProperty("created_at", stamp);
        o.addProperty("expires_at", stamp(LocalDateTime.now().plusDays(30)));
        o.addProperty("userAssestRequestDate", stamp);
        o.addProperty("userAssetRequestDateEpochFormat", now);
        return o;
    }

    private JsonObject briefcaseAnswer(HttpExchange ex, String me, JsonObject b, List<JsonObject> items) {
        JsonArray list = new JsonArray();
        for (JsonObject i : items) list.add(absolute(ex, i.deepCopy()));
        JsonObject d = new JsonObject();
        d.addProperty("attendeeEmail", str(people.get(me), "email"));
        d.addProperty("briefingId", str(b, "id"));
        d.add("mediaContent", list);
        JsonObject o = data(d);
        o.addProperty("message", "success");
        return o;
    }

    /** All items, or those whose id or mediaId is listed. */
    private JsonElement briefcaseList(HttpExchange ex, String me, JsonObject b, List<String> ids) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject i : briefcase(me, str(b, "id"))) {
            if (ids.isEmpty() || ids.contains(str(i, "id")) || ids.contains(str(i, "mediaId"))) items.add(i);
        }
        return briefcaseAnswer(ex, me, b, items);
    }

    private JsonElement briefcaseDelete(String me, JsonObject b, List<String> ids) throws Reply {
        if (ids.isEmpty()) throw new Reply(400, message(false, "No item given"));
        boolean removed = briefcase(me, str(b, "id")).removeIf(i -> ids.contains(str(i, "id")));
        return removed ? message(true, "success") : message(false, "Item not found");
    }

    /** Puts each item into each tagged user's briefcase for the briefing. */
    private JsonElement shareMedia(String me, JsonObject body) throws Reply {
        JsonObject b = briefingOf(me, str(body, "briefingId"));
        List<String> to = new ArrayList<>();
        for (String email : strings(body, "taggedUsers")) {
            String person = idByEmail.get(email.trim().toLowerCase());
            if (person == null || !strings(b, "attendees").contains(person)) throw new Reply(400, message(false, "Not an attendee: " + email));
            to.add(person);
        }
        if (to.isEmpty() || !body.has("mediaContent")) throw new Reply(400, message(false, "Nothing to share"));
        for (JsonElement e : body.getAsJsonArray("mediaContent")) {
            JsonObject m = media.get(str(e.getAsJsonObject(), "mediaId"));
            if (m == null) throw new Reply(400, message(false, "Unknown media: " + str(e.getAsJsonObject(), "mediaId")));
            for (String person : to) briefcase(person, str(b, "id")).add(newItem(m, str(e.getAsJsonObject(), "notes"), me, false));
        }
        return message(true, "success");
    }

    private JsonElement emailBriefcase(String me, JsonObject body) throws Reply {
        List<String> to = strings(body, "emails");
        if (to.isEmpty() || str(body, "uri") == null) throw new Reply(400, message(false, "uri and emails are needed"));
        recordEmail(to, first(str(body, "subject"), ""), first(str(body, "body"), "") + "<br />" + str(body, "uri")
                + "<br />Sent by " + name(people.get(me)));
        return message(true, "success");
    }

    private void recordEmail(List<String> to, String subject, String text) {
        JsonObject mail = new JsonObject();
        JsonArray recipients = new JsonArray();
        for (String t : to) recipients.add(t);
        mail.add("to", recipients);
        mail.addProperty("subject", subject);
        mail.addProperty("body", text);
        sentEmails.add(mail);
    }

    // ------------------------------------------------------------------ NFC

    /** The gateway: a known lock code answers with the clip URL of its media item. */
    private JsonElement nfcEvent(HttpExchange ex, JsonObject body) throws Reply {
        String lockCode = first(str(body, "lockCode"), "").trim();
        if (!mediaByLockCode.containsKey(lockCode)) {
            JsonObject o = new JsonObject();
            o.addProperty("success", false);
            o.addProperty("message", "Unknown lock code");
            o.addProperty("error", "Unknown lock code: " + lockCode);
            throw new Reply(404, o);
        }
        JsonObject response = new JsonObject();
        response.addProperty("url", url(ex, API + "downstream/user/nfc/clip?lockCode=" + enc(lockCode)));
        JsonObject action = new JsonObject();
        action.add("response", response);
        JsonObject map = new JsonObject();
        map.add("OpenUrlAction", action);
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("message", "OpenUrlAction done");
        o.add("actionResponseMap", map);
        return o;
    }

    /** The clip URL: puts the lock code's item into the caller's briefcase for the briefing. */
    private JsonElement clip(HttpExchange ex, String me, String lockCode, JsonObject b) throws Reply {
        JsonObject m = media.get(mediaByLockCode.get(first(lockCode, "")));
        if (m == null) throw new Reply(404, message(false, "Unknown lock code"));
        JsonObject item = newItem(m, null, null, true);
        briefcase(me, str(b, "id")).add(item);
        return briefcaseAnswer(ex, me, b, List.of(item));
    }

    // ------------------------------------------------------------------ media

    /** *.png a solid image, *.pdf a one-page PDF, *.mp4 a small file, anything else a small HTML page. */
    private void serveMedia(HttpExchange ex, String name) throws IOException {
        String title = name.replaceAll("\\.[a-z0-9]+$", "").replace('-', ' ');
        if (name.endsWith(".png")) {
            send(ex, 200, "image/png", png(name.hashCode()));
        } else if (name.endsWith(".pdf")) {
            send(ex, 200, "application/pdf", pdf(title));
        } else if (name.endsWith(".mp4")) {
            byte[] bytes = new byte[4096];
            new java.util.Random(name.hashCode()).nextBytes(bytes);
            send(ex, 200, "video/mp4", bytes);
        } else {
            String html = "<!DOCTYPE html><html><head><title>" + esc(title) + "</title></head><body><h2>" + esc(title)
                    + "</h2><p>Page served by the backend stand-in.</p><p><a href=\"mailto:center@briefing.example\">center@briefing.example</a></p></body></html>";
            send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A 96x96 PNG of one colour picked from the seed. */
    private static byte[] png(int seed) throws IOException {
        int w = 96, h = 96;
        int rgb = 0x404040 | (seed & 0xBFBFBF);
        byte[] rows = new byte[h * (1 + w * 3)];
        for (int y = 0, i = 0; y < h; y++) {
            rows[i++] = 0;
            for (int x = 0; x < w; x++) {
                rows[i++] = (byte) (rgb >> 16);
                rows[i++] = (byte) (rgb >> 8);
                rows[i++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(rows);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) idat.write(buf, 0, deflater.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(new byte[]{(byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length});
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }

    /** A one-page PDF showing the title. */
    private static byte[] pdf(String title) {
        String text = title.replaceAll("[()\\\\]", "");
        String stream = "BT /F1 18 Tf 40 780 Td (" + text + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) pdf.append(String.format("%010d 00000 n \n", off));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // ------------------------------------------------------------------ helpers

    private static String stamp(LocalDateTime t) {
        return t.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    private String day(int offset) {
        return today.plusDays(offset).toString();
    }

    private long startOfToday() {
        return today.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** Seed paths ("/media/...") made absolute on the host the request came to. */
    private static String url(HttpExchange ex, String path) {
        if (path == null || path.startsWith("http://") || path.startsWith("https://")) return path;
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) host = "127.0.0.1:" + ex.getLocalAddress().getPort();
        return "http://" + host + path;
    }

    private static <T extends JsonElement> T absolute(HttpExchange ex, T element) {
        if (element.isJsonArray()) {
            for (JsonElement e : element.getAsJsonArray()) absolute(ex, e);
        } else if (element.isJsonObject()) {
            JsonObject o = element.getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : new ArrayList<>(o.entrySet())) {
                JsonElement v = e.getValue();
                if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString() && v.getAsString().startsWith("/media/")) {
                    o.addProperty(e.getKey(), url(ex, v.getAsString()));
                } else if (!v.isJsonPrimitive()) {
                    absolute(ex, v);
                }
            }
        }
        return element;
    }

    private static JsonObject data(JsonElement d) {
        JsonObject o = new JsonObject();
        o.addProperty("status", true);
        o.add("data", d);
        return o;
    }

    private static JsonObject message(boolean status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("message", message);
        return o;
    }

    private static JsonObject oauthError(String error, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("error_description", description);
        return o;
    }

    private static String name(JsonObject p) {
        return str(p, "firstName") + " " + str(p, "lastName");
    }

    private static String str(JsonObject o, String key) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? null : o.get(key).getAsString();
    }

    private static List<String> strings(JsonObject o, String key) {
        List<String> list = new ArrayList<>();
        if (o != null && o.has(key) && o.get(key).isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray(key)) if (!e.isJsonNull()) list.add(e.getAsString());
        }
        return list;
    }

    private static String first(String a, String b) {
        return a != null ? a : b;
    }

    private JsonObject json(byte[] raw) {
        String s = new String(raw, StandardCharsets.UTF_8).trim();
        if (!s.startsWith("{")) return new JsonObject();
        return gson.fromJson(s, JsonObject.class);
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            map.put(k, v);
        }
        return map;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
