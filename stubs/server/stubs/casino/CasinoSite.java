/*
 * Stand-in server (stubs/): the casino site's API, a plain stand-in on loopback that answers what
 * the app asks, built from the request. Not the site's code. With casino.server set, the app's
 * HTTP client sends every site request here.
 *   POST /native/            request=geoLicense | geocheck | getSessionTime, sid=...
 *   POST /common/endpoint/   the session's reality-check, IP and tax-event status
 *   POST /api/v2/tax-events/check/, /api/v2/tax-events/report/, /api/v2/account/reality-check/ack/
 *   POST /login              (the stand-in's own) opens a session: the cookies the site would set
 *   POST /stub/status        (the stand-in's own) sets what the status calls report for a session
 *   POST /stub/clock         (the stand-in's own) ahead=ms: how far the host's time has run ahead
 * Run: java stubs.casino.CasinoSite PORT VENDOR_URL. See the README.
 */
package stubs.casino;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velvetec.util.ApiCrypter;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.Http;

/**
 * Serves loopback endpoints over sessions kept in a concurrent map, keyed by a random UUID with
 * its dashes removed. login creates a session, /stub/status sets its flags, and the status, tax
 * and reality-check handlers read those flags and clear some of them. Native and tax calls find
 * the session by the sid field or the sessionKey field. The status and acknowledgement calls use
 * the LG_SESSION_KEY cookie instead, and the status call also needs the session's CSRF token in a
 * header. The site's clock is this machine's time plus the value that /stub/clock sets.
 */
public class CasinoSite {

    public static final String SITE = "https://www.casino.example/";

    /** What the status calls report for one session; settable through /stub/status. */
    public static class Session {
        public final String key;
        public final String userId;
        public final String csrf = UUID.randomUUID().toString();
        public final long startedAt;
        public volatile boolean taxLocked;
        public volatile boolean notify;
        public volatile boolean ipChanged;
        public volatile int ipAction = -1;
        public volatile boolean realityCheckDue;
        public volatile long ttlSeconds = 300;

        Session(String key, String userId, long startedAt) {
            this.key = key;
            this.userId = userId;
            this.startedAt = startedAt;
        }
    }

    private final HttpServer server;
    private final String vendorUrl;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final List<String> taxReports = Collections.synchronizedList(new ArrayList<>());
    /** The area where real-money play is allowed: south, west, north, east. */
    private final double[] allowedArea = {40.95, -73.75, 42.05, -71.75};
    /** How long the native endpoint and the tax-event report take to answer, in milliseconds. */
    public volatile long latency;
    /** How far the site's clock is ahead of this machine's: the time the host has let pass. */
    private volatile long ahead;

    public CasinoSite(int port, String vendorUrl) throws IOException {
        this.vendorUrl = vendorUrl;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/native/", this::nativeEndpoint);
        server.createContext("/common/endpoint/", this::sessionStatus);
        server.createContext("/api/v2/tax-events/check/", this::taxEventCheck);
        server.createContext("/api/v2/tax-events/report/", this::taxEventReport);
        server.createContext("/api/v2/account/reality-check/ack/", this::realityCheckAck);
        server.createContext("/login", this::login);
        server.createContext("/stub/status", this::setStatus);
        server.createContext("/stub/clock", this::setClock);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        CasinoSite site = new CasinoSite(Integer.parseInt(args[0]), args[1]);
        System.out.println("Casino site API on " + site.url() + ", geolocation vendor at " + args[1]);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public Session login(String userId) {
        Session session = new Session(UUID.randomUUID().toString().replace("-", ""), userId, now());
        sessions.put(session.key, session);
        return session;
    }

    public Session session(String key) {
        return key == null ? null : sessions.get(key);
    }

    public List<String> taxReports() {
        return new ArrayList<>(taxReports);
    }

    private void login(HttpExchange ex) throws IOException {
        Session session = login(Http.form(Http.body(ex)).getOrDefault("user", "player"));
        JsonObject reply = new JsonObject();
        reply.addProperty("LG_CU_AID", session.userId);
        reply.addProperty("LG_SESSION_KEY", session.key);
        reply.addProperty("LG_CSRF_TOKEN", session.csrf);
        Http.reply(ex, 200, "application/json", reply.toString());
    }

    private void setStatus(HttpExchange ex) throws IOException {
        Map<String, String> form = Http.form(Http.body(ex));
        Session s = session(form.get("sid"));
        if (s == null) {
            Http.reply(ex, 404, "text/plain", "no such session");
            return;
        }
        if (form.containsKey("taxLocked")) s.taxLocked = Boolean.parseBoolean(form.get("taxLocked"));
        if (form.containsKey("notify")) s.notify = Boolean.parseBoolean(form.get("notify"));
        if (form.containsKey("ipChanged")) s.ipChanged = Boolean.parseBoolean(form.get("ipChanged"));
        if (form.containsKey("ipAction")) s.ipAction = Integer.parseInt(form.get("ipAction"));
        if (form.containsKey("realityCheckDue")) s.realityCheckDue = Boolean.parseBoolean(form.get("realityCheckDue"));
        if (form.containsKey("ttl")) s.ttlSeconds = Long.parseLong(form.get("ttl"));
        Http.reply(ex, 200, "text/plain", "ok");
    }

    private void setClock(HttpExchange ex) throws IOException {
        ahead = Long.parseLong(Http.form(Http.body(ex)).get("ahead"));
        Http.reply(ex, 200, "text/plain", "ok");
    }

    private long now() {
        return System.currentTimeMillis() + ahead;
    }

    private void nativeEndpoint(HttpExchange ex) throws IOException {
        Map<String, String> form = Http.form(Http.body(ex));
        Session session = session(form.get("sid"));
        JsonObject reply = new JsonObject();
        pause();
        if (session == null) {
            reply.addProperty("responseCode", 3);
            reply.addProperty("redirectUrl", SITE + "login/?expired=1");
        } else if ("geoLicense".equals(form.get("request"))) {
            reply.addProperty("responseCode", 0);
            reply.addProperty("licenseKey", license(session));
        } else if ("geocheck".equals(form.get("request"))) {
            geocheck(session, form.get("packet"), reply);
        } else if ("getSessionTime".equals(form.get("request"))) {
            reply.addProperty("responseCode", 0);
            reply.addProperty("clientTime", format(now(), "EST"));
            reply.addProperty("sessionTime", format(session.startedAt, "UTC"));
        } else {
            reply.addProperty("responseCode", 4);
            reply.addProperty("redirectUrl", SITE);
        }
        Http.reply(ex, 200, "application/json", reply.toString());
    }

    /** The per-session credential of the geolocation protocol, pointing at the vendor. */
    private String license(Session session) {
        return "<license><host>" + vendorUrl + "/config</host><akey>casino-" + session.userId + "</akey>"
                + "<token>" + UUID.randomUUID() + "</token><https_svr_cert/>"
                + "<log_endpoint>" + vendorUrl + "/logs</log_endpoint></license>";
    }

    /** Valid when the vendor's packet decrypts to a located transaction inside the allowed area. */
    private void geocheck(Session session, String packet, JsonObject reply) {
        String data;
        try {
            // the app sends the packet unencoded, so a form decoder turns its '+' into ' '
            data = new String(new ApiCrypter().decrypt(Base64.getDecoder().decode(packet.trim().replace(' ', '+'))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            reply.addProperty("responseCode", 6);
            reply.addProperty("isValid", false);
            reply.addProperty("redirectUrl", SITE + "geolocation/error/");
            return;
        }
        String lat = element(data, "lat"), lon = element(data, "lon");
        boolean located = "0".equals(element(data, "error_code")) && element(data, "gc_transaction") != null
                && lat != null && lon != null;
        double[] a = allowedArea;
        boolean inside = located && Double.parseDouble(lat) >= a[0] && Double.parseDouble(lat) <= a[2]
                && Double.parseDouble(lon) >= a[1] && Double.parseDouble(lon) <= a[3];
        reply.addProperty("responseCode", inside ? 0 : 5);
        reply.addProperty("isValid", inside);
        reply.addProperty("nextCheckTimeToLive", inside ? session.ttlSeconds : 0);
        reply.addProperty("buffer", 30);
        if (!inside) reply.addProperty("redirectUrl", SITE + "geolocation/blocked/");
    }

    private static String element(String xml, String tag) {
        Matcher m = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private static String format(long time, String zone) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(zone));
        return format.format(new Date(time));
    }

    private Session cookieSession(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        Matcher m = Pattern.compile("LG_SESSION_KEY=([^;]+)").matcher(cookie == null ? "" : cookie);
        return m.find() ? session(m.group(1).trim()) : null;
    }

    private void sessionStatus(HttpExchange ex) throws IOException {
        Session s = cookieSession(ex);
        if (s == null || !s.csrf.equals(ex.getRequestHeaders().getFirst("X-CSRFToken"))) {
            Http.reply(ex, 200, "application/json", "{\"status\":3}");
            return;
        }
        Map<String, Object> data = Map.of(
                "realityCheckStatus", s.realityCheckDue ? Map.of("nextCheck", format(System.currentTimeMillis() - 60000, "UTC")) : Map.of(),
                "ipStatus", Map.of("action", s.ipAction, "changed", s.ipChanged,
                        "message", "Your IP address has changed."),
                "taxEventStatus", Map.of("locked", s.taxLocked, "message", "Please confirm your tax information.",
                        "button", "Confirm", "url", "/account/tax/", "delay", 0));
        Http.reply(ex, 200, "application/json", new Gson().toJson(Map.of("status", 0, "data", data)));
    }

    private void pause() {
        try {
            Thread.sleep(latency);
        } catch (InterruptedException ignored) {
        }
    }

    /** An unknown (e.g. expired) session has no tax-event data. */
    private void taxEventCheck(HttpExchange ex) throws IOException {
        Session s = session(Http.form(Http.body(ex)).get("sid"));
        if (s == null) {
            Http.reply(ex, 200, "application/json", "{}");
            return;
        }
        boolean notify = s.notify;
        Map<String, Object> data = Map.of("message", notify ? "A tax event was recorded for your last win." : "",
                "button", "OK", "delay", 0, "notify", notify);
        Http.reply(ex, 200, "application/json", new Gson().toJson(Map.of("data", data)));
    }

    private void taxEventReport(HttpExchange ex) throws IOException {
        JsonObject body = new Gson().fromJson(Http.body(ex), JsonObject.class);
        Session s = body == null || !body.has("sessionKey") ? null : session(body.get("sessionKey").getAsString());
        pause();
        if (s != null) {
            taxReports.add(s.key);
            s.notify = false;
        }
        Http.reply(ex, 200, "application/json", "{\"status\":" + (s == null ? 3 : 0) + "}");
    }

    private void realityCheckAck(HttpExchange ex) throws IOException {
        Session s = cookieSession(ex);
        if (s == null) {
            Http.reply(ex, 403, "application/json", "{}");
            return;
        }
        s.realityCheckDue = false;
        long minutes = (now() - s.startedAt) / 60000;
        Http.reply(ex, 200, "application/json", new Gson().toJson(Map.of(
                "session_duration", (minutes / 60) + " h " + (minutes % 60) + " min", "losses", "0.00")));
    }
}
