/*
 * Stand-in server (stubs/): a small working replacement of the geolocation vendor's services, on
 * loopback. Not the vendor's code: written from what the SDK in com.velvetec sends and reads.
 *   POST /config    configuration for a license's akey and token
 *   GET  /ip        the caller's IP as this server sees it
 *   POST /location  a position from cell towers, out of the cell table it is given
 *   POST /engine    the geolocation engine: decrypts, unzips, reads the request, answers encrypted
 *   POST /logs      transaction logs of failed runs
 * Run: java stubs.vendor.VendorServices PORT [mcc,mnc,lac,cid,lat,lon ...]. See the README.
 */
package stubs.vendor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velvetec.util.ApiCrypter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import stubs.Http;

public class VendorServices {

    private final HttpServer server;
    private final String base;
    private final Map<String, double[]> cells = new ConcurrentHashMap<>();
    private final List<String> logs = Collections.synchronizedList(new ArrayList<>());
    private final List<String> engineRequests = Collections.synchronizedList(new ArrayList<>());
    /** Whether the SDK is told to gzip its geopackets. */
    private final boolean gzip = true;

    public VendorServices(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/config", this::config);
        server.createContext("/ip", ex -> Http.reply(ex, 200, "text/plain", ex.getRemoteAddress().getAddress().getHostAddress()));
        server.createContext("/location", this::location);
        server.createContext("/engine", this::engine);
        server.createContext("/logs", this::logs);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        VendorServices services = new VendorServices(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            String[] c = args[i].split(",");
            services.addCell(Integer.parseInt(c[0]), Integer.parseInt(c[1]), Integer.parseInt(c[2]),
                    Integer.parseInt(c[3]), Double.parseDouble(c[4]), Double.parseDouble(c[5]));
        }
        System.out.println("Geolocation vendor services on " + services.url());
    }

    public String url() {
        return base;
    }

    /** The configuration service's address, which a license names as its host. */
    public String configUrl() {
        return base + "/config";
    }

    public String logEndpoint() {
        return base + "/logs";
    }

    public void addCell(int mcc, int mnc, int lac, int cid, double lat, double lon) {
        cells.put(mcc + "/" + mnc + "/" + lac + "/" + cid, new double[]{lat, lon});
    }

    /** The log batches received, as JSON. */
    public List<String> logs() {
        return new ArrayList<>(logs);
    }

    /** The engine requests received, as XML. */
    public List<String> engineRequests() {
        return new ArrayList<>(engineRequests);
    }

    public void stop() {
        server.stop(0);
    }

    private void config(HttpExchange ex) throws IOException {
        String reply;
        try {
            Element req = parse(Http.body(ex)).getDocumentElement();
            if (req.getAttribute("akey").isEmpty() || req.getAttribute("token").isEmpty()) {
                reply = "<conf_res error_code=\"2\" error_message=\"The license has no akey or token\"/>";
            } else {
                reply = "<conf_res error_code=\"0\"><settings version=\"1.0\">"
                        + setting("engine_url", base + "/engine")
                        + setting("engine_timeout", "30")
                        + setting("engine_ip_url", base + "/ip")
                        + setting("engine_ip_timeout", "10")
                        + setting("detect_ip_by_engine", "0")
                        + setting("G_method_url", base + "/location")
                        + setting("G_method_timeout", "10")
                        + setting("wifi_acc_limit", "280")
                        + setting("android_gsm_geolocation_by_engine", "0")
                        + setting("retransmission_attempts_count", "1")
                        + setting("gzip_geopacket", gzip ? "1" : "0")
                        + "</settings></conf_res>";
            }
        } catch (Exception e) {
            reply = "<conf_res error_code=\"5\" error_message=\"Unreadable configuration request\"/>";
        }
        Http.reply(ex, 200, "text/xml", reply);
    }

    private static String setting(String id, String value) {
        return "<setting id=\"" + id + "\">" + value + "</setting>";
    }

    /** Weighted by signal strength, from the towers this table knows. */
    private void location(HttpExchange ex) throws IOException {
        JsonObject req = new JsonParser().parse(Http.body(ex)).getAsJsonObject();
        double lat = 0, lon = 0, weights = 0;
        int known = 0;
        JsonArray towers = req.has("cellTowers") ? req.getAsJsonArray("cellTowers") : new JsonArray();
        for (JsonElement t : towers) {
            JsonObject tower = t.getAsJsonObject();
            double[] position = cells.get(num(tower, "mobileCountryCode") + "/" + num(tower, "mobileNetworkCode")
                    + "/" + num(tower, "locationAreaCode") + "/" + num(tower, "cellId"));
            if (position == null) continue;
            double weight = tower.has("signalStrength") ? Math.max(1, 120 + tower.get("signalStrength").getAsInt()) : 1;
            lat += position[0] * weight;
            lon += position[1] * weight;
            weights += weight;
            known++;
        }
        if (known == 0) {
            Http.reply(ex, 200, "application/json", "{\"error\":{\"code\":404,\"message\":\"No known cell tower\"}}");
            return;
        }
        JsonObject reply = new JsonObject();
        JsonObject location = new JsonObject();
        location.addProperty("lat", lat / weights);
        location.addProperty("lng", lon / weights);
        reply.add("location", location);
        reply.addProperty("accuracy", known == 1 ? 1500 : 800);
        Http.reply(ex, 200, "application/json", reply.toString());
    }

    private static String num(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "?";
    }

    private void engine(HttpExchange ex) throws IOException {
        Map<String, String> query = Http.form(ex.getRequestURI().getRawQuery());
        String reply;
        try {
            ApiCrypter crypter = new ApiCrypter();
            String data = new String(crypter.decrypt(Base64.getDecoder().decode(Http.body(ex).trim())), StandardCharsets.UTF_8);
            if (gzip) {
                try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(data)))) {
                    data = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            engineRequests.add(data);
            reply = answer(parse(data).getDocumentElement(), ex.getRemoteAddress().getAddress().getHostAddress(),
                    "1".equals(query.get("detectip")));
        } catch (Exception e) {
            reply = "<data><error_code>5</error_code><error_message>Unreadable request: " + e.getMessage() + "</error_message></data>";
        }
        try {
            Http.reply(ex, 200, "text/plain", Base64.getEncoder().encodeToString(new ApiCrypter().encrypt(reply)));
        } catch (Exception e) {
            Http.reply(ex, 500, "text/plain", e.toString());
        }
    }

    /** Code 0 and a transaction for a licensed request with a fix; else the engine's error codes. */
    private static String answer(Element data, String remoteIp, boolean detectIp) {
        if (text(data, "akey").isEmpty() || text(data, "token").isEmpty())
            return "<data><error_code>2</error_code><error_message>The request carries no akey or token</error_message></data>";
        Element best = null;
        for (String tag : new String[]{"gps", "wifi", "gsm"}) {
            NodeList nodes = data.getElementsByTagName(tag);
            for (int i = 0; i < nodes.getLength(); i++) {
                Element fix = (Element) nodes.item(i);
                if (fix.getAttribute("lat").isEmpty() || !"0".equals(fix.getAttribute("err"))) continue;
                if (best == null || Double.parseDouble(fix.getAttribute("acc")) < Double.parseDouble(best.getAttribute("acc")))
                    best = fix;
            }
        }
        if (best == null)
            return "<data><error_code>4</error_code><error_message>No location fix in the request</error_message></data>";
        String ip = detectIp || text(data, "ip").isEmpty() ? remoteIp : text(data, "ip");
        return "<data><error_code>0</error_code><error_message>OK</error_message>"
                + "<gc_transaction>" + UUID.randomUUID() + "</gc_transaction>"
                + "<uname>" + text(data, "uname") + "</uname>"
                + "<reason>" + text(data, "reason") + "</reason>"
                + "<lat>" + best.getAttribute("lat") + "</lat><lon>" + best.getAttribute("lon") + "</lon>"
                + "<acc>" + best.getAttribute("acc") + "</acc><source>" + best.getTagName() + "</source>"
                + "<ip>" + ip + "</ip></data>";
    }

    private static String text(Element root, String tag) {
        NodeList nodes = root.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    private void logs(HttpExchange ex) throws IOException {
        String body = Http.body(ex);
        JsonObject batch = new JsonParser().parse(body).getAsJsonObject();
        if (!batch.has("UUID") || !batch.has("log")) {
            Http.reply(ex, 400, "application/json", "{\"message\":\"UUID and log are required\"}");
            return;
        }
        logs.add(body);
        Http.reply(ex, 200, "application/json", "{\"message\":\"OK\"}");
    }

    static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }
}
