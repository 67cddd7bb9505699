/*
 * Stand-in for the player's backend, which cannot be reached from here (see README, "Stand-ins"). It
 * serves HTTPS on 127.0.0.1:443 with the self-signed certificate in server.p12 for every host the app
 * names (stubs/api/hosts maps them to this machine), reads its accounts, channels and catalog from
 * data.json and keeps all other state in memory: mailed codes, tokens, refresh values, TV sessions.
 * Replies are JSON with "success": true; a refusal is HTTP 4xx with {"success": false, "error": CODE}.
 * Stream URLs give HLS playlists and poster URLs a small PNG. The tests start it once per JVM.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiServer {
    static final ZoneId MSK = ZoneId.of("Europe/Moscow");
    static ApiServer running;
    final JSONObject data;
    final Map<String, JSONObject> accounts = new HashMap<>(), channels = new HashMap<>(), refs = new HashMap<>();
    final Map<String, String[]> codes = new HashMap<>();
    final Map<String, List<Long>> sends = new HashMap<>();
    final Map<String, Object[]> tokens = new HashMap<>();
    final Map<String, String> refreshes = new HashMap<>();
    /** The newest TV session of each account. */
    public final Map<String, String> current = new HashMap<>();
    final Map<String, String[]> sessions = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    /** Every mailed code as {mail, userId, code}, oldest first. */
    public final List<String[]> outbox = new CopyOnWriteArrayList<>();
    /** While set, connections are dropped without a reply, as when the service is unreachable. */
    public volatile boolean offline;

    public static synchronized ApiServer start() throws Exception { if (running == null) running = new ApiServer(); return running; }

    ApiServer() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/api/data.json")), StandardCharsets.UTF_8));
        JSONArray a = data.getJSONArray("accounts"); for (int i = 0; i < a.length(); i++) accounts.put(a.getJSONObject(i).getString("id"), a.getJSONObject(i));
        JSONArray c = data.getJSONArray("channels"); for (int i = 0; i < c.length(); i++) channels.put(c.getJSONObject(i).getString("id"), c.getJSONObject(i));
        index(data.getJSONArray("catalog"), "m");
        KeyStore keys = KeyStore.getInstance("PKCS12"); try (InputStream in = new FileInputStream("stubs/api/server.p12")) { keys.load(in, "stand-in".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); kmf.init(keys, "stand-in".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS"); tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls)); server.setExecutor(Executors.newCachedThreadPool()); server.createContext("/", this::handle); server.start();
    }

    /** The in-memory account, so that test code can change it (a paid period, say). */
    public JSONObject account(String id) { return accounts.get(id); }

    /** Gives each catalog entry a reference built from its place in the tree: m0, m0.1, m1.0.2. */
    void index(JSONArray items, String prefix) throws Exception {
        for (int i = 0; i < items.length(); i++) { JSONObject o = items.getJSONObject(i); String ref = prefix + (prefix.equals("m") ? "" : ".") + i; o.put("ref", ref); refs.put(ref, o); if (o.has("items")) index(o.getJSONArray("items"), ref); }
    }

    static final class Refusal extends Exception { final int status; final String code; Refusal(int status, String code) { super(code); this.status = status; this.code = code; } }

    void handle(HttpExchange x) throws java.io.IOException {
        if (offline) { x.close(); return; }
        String path = x.getRequestURI().getPath(), type = "application/json"; byte[] body; int status = 200;
        try {
            if (path.startsWith("/poster/")) { body = poster(path.substring(8)); type = "image/png"; }
            else if (path.endsWith(".m3u8")) { body = playlist(path).getBytes(StandardCharsets.UTF_8); type = "application/vnd.apple.mpegurl"; }
            else {
                String raw = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), auth = x.getRequestHeaders().getFirst("Authorization");
                JSONObject out = api(path, x.getRequestURI().getQuery(), auth == null ? "" : auth.replaceFirst("^Bearer ", ""), raw.isEmpty() ? new JSONObject() : new JSONObject(raw));
                body = out.put("success", true).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Refusal r) { status = r.status; body = refusal(r.code); }
        catch (Exception e) { status = 400; body = refusal("Bad request"); }
        x.getResponseHeaders().set("Content-Type", type); x.sendResponseHeaders(status, body.length);
        try (OutputStream out = x.getResponseBody()) { out.write(body); }
    }

    static byte[] refusal(String code) { return ("{\"success\": false, \"error\": " + JSONObject.quote(code) + "}").getBytes(StandardCharsets.UTF_8); }

    synchronized JSONObject api(String path, String query, String bearer, JSONObject in) throws Exception {
        switch (path) {
            case "/playlist/code": return sendCode(in.optString("userId"));
            case "/auth/native/verify": { String[] c = codes.get(in.optString("userId")); if (c == null || !c[0].equals(in.optString("code")) || System.currentTimeMillis() - Long.parseLong(c[1]) > 600_000) throw new Refusal(401, "Invalid code"); codes.remove(in.optString("userId")); sends.remove(in.optString("userId")); return grant(in.optString("userId")); }
            case "/auth/native/refresh": { String user = refreshes.remove(in.optString("refresh")); if (user == null) throw new Refusal(401, "Verification required"); return grant(user); }
            case "/auth/native/revoke": refreshes.remove(in.optString("refresh")); return new JSONObject();
            case "/profile": { JSONObject a = user(bearer); if (query == null || !query.equals("id=" + a.getString("id"))) throw new Refusal(403, "Verification required"); return new JSONObject().put("profile", profile(a)); }
            case "/referral/get": { JSONObject a = user(in.optString("token")); return new JSONObject(a.getJSONObject("referral").toString()).put("userId", a.getString("id")); }
            case "/payments": { JSONObject a = user(in.optString("token")); return new JSONObject().put("userId", a.getString("id")).put("payments", a.getJSONArray("payments")); }
            case "/playlist": { JSONObject a = user(in.optString("token")); return new JSONObject().put("userId", a.getString("id")).put("playlist", new JSONObject().put("url", "https://stream.exampletv.example/playlist/" + a.getString("id") + "-" + Integer.toHexString(a.getString("mail").hashCode()) + ".m3u")); }
            case "/tv/native/open": return open(user(in.optString("token")));
            case "/tv/native/status": return new JSONObject().put("tariff", tariff(session(in)));
            case "/tv/native/channel": { JSONObject a = session(in); JSONObject c = channel(in); return new JSONObject().put("url", "https://stream.exampletv.example/live/" + c.getString("id") + ".m3u8").put("mode", "direct").put("tariff", tariff(a)); }
            case "/tv/close": { String[] s = sessions.get(in.optString("session")); if (s != null) s[1] = "closed"; return new JSONObject(); }
            case "/tv/native/guide": session(in); return guide(channel(in), Long.parseLong(in.optString("start")));
            case "/tv/native/archive": return archive(session(in), channel(in), in.optString("programme"));
            case "/media/catalog": return catalog(user(bearer), in);
            default: throw new Refusal(404, "Not found");
        }
    }

    JSONObject sendCode(String id) throws Exception {
        JSONObject a = accounts.get(id); if (a == null) throw new Refusal(404, "Not assigned");
        long now = System.currentTimeMillis(); List<Long> recent = sends.computeIfAbsent(id, k -> new ArrayList<>()); recent.removeIf(t -> now - t > 600_000);
        if (recent.size() >= 3) throw new Refusal(429, "Try later"); recent.add(now);
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000)); codes.put(id, new String[] {code, Long.toString(now)}); outbox.add(new String[] {a.getString("mail"), id, code});
        System.out.println("[api stand-in] mail to " + a.getString("mail") + ": code " + code); return new JSONObject();
    }

    JSONObject grant(String id) throws Exception {
        String token = hex(32), refresh = hex(32); long expires = System.currentTimeMillis() + 3_600_000; tokens.put(token, new Object[] {id, expires}); refreshes.put(refresh, id);
        return new JSONObject().put("token", token).put("userId", id).put("refresh", refresh).put("expiresAt", expires);
    }

    String hex(int bytes) { byte[] raw = new byte[bytes]; random.nextBytes(raw); StringBuilder s = new StringBuilder(); for (byte b : raw) s.append(String.format(Locale.ROOT, "%02x", b & 255)); return s.toString(); }

    JSONObject user(String token) throws Exception { Object[] t = tokens.get(token); if (t == null || (long) t[1] < System.currentTimeMillis()) throw new Refusal(401, "Verification required"); return accounts.get((String) t[0]); }

    static boolean paid(JSONObject a) throws Exception { return !LocalDate.parse(a.getString("expiresAt")).isBefore(LocalDate.now(MSK)); }

    static String day(String iso) { return iso.substring(8, 10) + "." + iso.substring(5, 7) + "." + iso.substring(0, 4); }

    static String tariff(JSONObject a) throws Exception { return a.getString("tariff") + " · оплачено до " + day(a.getString("expiresAt")); }

    static JSONObject profile(JSONObject a) throws Exception {
        JSONObject p = new JSONObject(); for (String key : new String[] {"id", "username", "balance", "price", "tariff", "expiresAt"}) p.put(key, a.get(key));
        return p.put("status", paid(a) ? "Подписка активна" : "Подписка не оплачена");
    }

    JSONObject open(JSONObject a) throws Exception {
        if (!paid(a)) throw new Refusal(403, "Outside paid period");
        String old = current.get(a.getString("id")); if (old != null && sessions.get(old)[1].equals("open")) sessions.get(old)[1] = "replaced";
        String id = hex(16); sessions.put(id, new String[] {a.getString("id"), "open"}); current.put(a.getString("id"), id);
        return new JSONObject().put("session", id).put("channels", data.getJSONArray("channels")).put("tariff", tariff(a));
    }

    /** The account behind an open session; a closed, replaced or unpaid one is refused. */
    JSONObject session(JSONObject in) throws Exception {
        String[] s = sessions.get(in.optString("session"));
        if (s == null || s[1].equals("closed")) throw new Refusal(403, "Session expired");
        if (s[1].equals("replaced")) throw new Refusal(409, "Session replaced");
        if (!paid(accounts.get(s[0]))) throw new Refusal(403, "Outside paid period");
        return accounts.get(s[0]);
    }

    JSONObject channel(JSONObject in) throws Exception { JSONObject c = channels.get(in.optString("channel")); if (c == null) throw new Refusal(404, "Invalid selection"); return c; }

    static long today() { return LocalDate.now(MSK).atStartOfDay(MSK).toEpochSecond(); }

    /** The day that starts at start: programmes of 30 to 90 minutes, whose titles follow the channel; recorded ones of the last week have catch-up. */
    JSONObject guide(JSONObject channel, long start) throws Exception {
        JSONArray out = new JSONArray(), titles = data.getJSONArray("programmes"); long now = System.currentTimeMillis() / 1000;
        if (start > today() + 7 * 86400) return new JSONObject().put("programmes", out).put("message", "Программа на этот день ещё не опубликована").put("loading", false).put("code", "EMPTY");
        int seed = Math.abs(channel.getString("id").hashCode()), i = 0; int[] minutes = {30, 60, 90, 45, 60, 75};
        for (long t = start; t < start + 86400; i++) {
            long end = Math.min(start + 86400, t + minutes[(seed + i) % minutes.length] * 60L); String title = titles.getString((seed + i) % titles.length());
            out.put(new JSONObject().put("id", channel.getString("id") + ":" + t + ":" + end).put("start", t).put("end", end).put("title", title)
                .put("description", title + " на канале «" + channel.getString("title") + "».").put("catchup", end <= now && now - t <= 7 * 86400));
            t = end;
        }
        return new JSONObject().put("programmes", out).put("message", "").put("loading", false).put("code", "OK");
    }

    JSONObject archive(JSONObject a, JSONObject channel, String programme) throws Exception {
        String[] p = programme.split(":"); long now = System.currentTimeMillis() / 1000;
        if (p.length != 3 || !p[0].equals(channel.getString("id"))) throw new Refusal(404, "Invalid selection");
        long start = Long.parseLong(p[1]), end = Long.parseLong(p[2]); if (end > now || now - start > 7 * 86400) throw new Refusal(403, "Invalid selection");
        String title = ""; JSONArray day = guide(channel, start - Math.floorMod(start - today(), 86400)).getJSONArray("programmes");
        for (int i = 0; i < day.length(); i++) if (day.getJSONObject(i).getString("id").equals(programme)) title = day.getJSONObject(i).getString("title");
        if (title.isEmpty()) throw new Refusal(404, "Invalid selection");
        return new JSONObject().put("url", "https://stream.exampletv.example/archive/" + channel.getString("id") + "/" + start + "-" + end + ".m3u8").put("mode", "direct").put("title", title).put("archive", true);
    }

    JSONObject catalog(JSONObject a, JSONObject in) throws Exception {
        if (!paid(a)) throw new Refusal(403, "Media inactive");
        JSONArray out = new JSONArray(), sections = data.getJSONArray("catalog");
        if (in.has("query")) {
            String q = in.optString("query").trim().toLowerCase(Locale.ROOT);
            for (int i = 0; i < sections.length(); i++) { JSONArray items = sections.getJSONObject(i).getJSONArray("items"); for (int j = 0; j < items.length(); j++) if (plain(items.getJSONObject(j).getString("title")).toLowerCase(Locale.ROOT).contains(q)) out.put(entry(items.getJSONObject(j))); }
            return new JSONObject().put("items", out);
        }
        if (!in.has("ref")) { for (int i = 0; i < sections.length(); i++) out.put(entry(sections.getJSONObject(i))); return new JSONObject().put("items", out); }
        JSONObject node = refs.get(in.optString("ref")); if (node == null) throw new Refusal(404, "Invalid reference");
        if (node.getString("type").equals("stream")) return new JSONObject().put("url", "https://stream.exampletv.example/vod/" + node.getString("ref") + ".m3u8").put("mode", "direct").put("title", plain(node.getString("title")));
        JSONArray items = node.getJSONArray("items"); for (int i = 0; i < items.length(); i++) out.put(entry(items.getJSONObject(i)));
        return new JSONObject().put("items", out);
    }

    static JSONObject entry(JSONObject node) throws Exception {
        JSONObject e = new JSONObject(); for (String key : new String[] {"type", "title", "ref", "rating", "year", "genres"}) if (node.has(key)) e.put(key, node.get(key));
        return e.put("image", "https://img.lumen.example/poster/" + node.getString("ref") + ".png");
    }

    static String plain(String title) { return title.replaceAll("<[^>]*>", "").replace("&laquo;", "«").replace("&raquo;", "»").replace("&amp;", "&").trim(); }

    /** Live playlists are open (no end tag); archive and film ones end, with segments adding up to the length. */
    String playlist(String path) throws Exception {
        String[] p = path.substring(1, path.length() - 5).split("/"); long seconds;
        if (p[0].equals("live") && p.length == 2 && channels.containsKey(p[1])) {
            long sequence = System.currentTimeMillis() / 6000; StringBuilder s = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:" + sequence + "\n");
            for (int i = 0; i < 3; i++) s.append("#EXTINF:6.0,\nlive-").append(sequence + i).append(".ts\n"); return s.toString();
        }
        if (p[0].equals("archive") && p.length == 3 && channels.containsKey(p[1])) { String[] range = p[2].split("-"); seconds = Long.parseLong(range[1]) - Long.parseLong(range[0]); }
        else if (p[0].equals("vod") && p.length == 2 && refs.containsKey(p[1]) && refs.get(p[1]).has("minutes")) seconds = refs.get(p[1]).getLong("minutes") * 60;
        else throw new Refusal(404, "Not found");
        StringBuilder s = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-PLAYLIST-TYPE:VOD\n");
        for (long t = 0; t < seconds; t += 10) s.append("#EXTINF:").append(Math.min(10, seconds - t)).append(".0,\nsegment-").append(t / 10).append(".ts\n");
        return s.append("#EXT-X-ENDLIST\n").toString();
    }

    /** A 40x60 PNG in one colour taken from the name. */
    static byte[] poster(String name) throws Exception {
        int colour = name.hashCode() | 0x404040; ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < 60; y++) { raw.write(0); for (int x = 0; x < 40; x++) { raw.write(colour >> 16 & 255); raw.write(colour >> 8 & 255); raw.write(colour & 255); } }
        Deflater deflater = new Deflater(); deflater.setInput(raw.toByteArray()); deflater.finish(); ByteArrayOutputStream packed = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; while (!deflater.finished()) packed.write(buffer, 0, deflater.deflate(buffer));
        ByteArrayOutputStream png = new ByteArrayOutputStream(); png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(png, "IHDR", new byte[] {0, 0, 0, 40, 0, 0, 0, 60, 8, 2, 0, 0, 0}); chunk(png, "IDAT", packed.toByteArray()); chunk(png, "IEND", new byte[0]); return png.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws Exception {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII); CRC32 crc = new CRC32(); crc.update(name); crc.update(body);
        out.write(new byte[] {(byte) (body.length >> 24), (byte) (body.length >> 16), (byte) (body.length >> 8), (byte) body.length}); out.write(name); out.write(body);
        long c = crc.getValue(); out.write(new byte[] {(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }
}
