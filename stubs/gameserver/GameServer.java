/*
 * Stand-in for the game server: a plain JDK HTTPS server for https://app.en.gameserver.example/ on
 * 127.0.0.1:443, speaking the protocol the client's BladeApiClient, CertifyManager, PurchaseManager,
 * NotificationFetchTask, ateamid and DownloadManager expect (init info, RSA/OAEP key exchange,
 * RC4-encrypted auth and resources, shop, notices, A-Team ID, video reward, downloads with .sum).
 * Its data is resources.json beside it (on the class path). It makes its own self-signed key with
 * keytool in ${gameserver.dir} (default target/gameserver): keystore.p12 and truststore.p12, both
 * with password "changeit". Failure answers come from GameServer.setMode(...) or -Dgameserver.mode:
 * normal, update, maintenance, block, ban, clock, redirect, soldout (the shop has nothing on sale),
 * norange (downloads ignore Range and send the whole file with 200).
 * Uses no Android classes.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Each request runs on a daemon thread pool through handle, which switches on the path. Certify,
 * init, purchase/req, purchase/iap, purchase/error, notice, A-Team ID auth, the video reward and
 * the files send their own answers. Auth, resources, purchase/get and A-Team ID login and logout
 * instead fill one map, which the end of the switch sends as RC4-encrypted JSON. Accounts,
 * rewards, A-Team tokens, transactions, the request log and the running charge point total are
 * static fields that last for the whole JVM, so they outlast stop and a later start.
 * resources.json is read only on the first start.
 */
@SuppressWarnings("unchecked")
public final class GameServer {
    static final String HOST = "app.en.gameserver.example";
    static final String BASE = "https://" + HOST + "/en";
    static final char[] PASSWORD = "changeit".toCharArray();

    /** The RC4 key handed to every client (RSA-encrypted with its own public key); one per JVM. */
    private static final byte[] SHARED_KEY = new byte[16];
    private static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<String>());
    private static final Set<String> ACCOUNTS = ConcurrentHashMap.newKeySet();
    private static final Set<String> REWARDS = ConcurrentHashMap.newKeySet();
    private static final Map<String, Long> ATEAM_TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, Long> TRANSACTIONS = new ConcurrentHashMap<>();
    private static volatile String sMode = System.getProperty("gameserver.mode", "normal");
    private static Map<String, Object> sData;
    private static long sChargePoint;
    private static HttpsServer sServer;

    static {
        new SecureRandom().nextBytes(SHARED_KEY);
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Game server stand-in: " + BASE + "/certify");
    }

    /** Starts the server (once); writes the key store and the client's trust store first. */
    public static synchronized void start() throws Exception {
        if (sServer != null) {
            return;
        }
        if (sData == null) {
            sData = (Map<String, Object>) new Json(new String(readAll(GameServer.class.getResourceAsStream("resources.json")), StandardCharsets.UTF_8)).value();
            sChargePoint = ((Number) sData.get("charge_point")).longValue();
        }
        File dir = new File(System.getProperty("gameserver.dir", "target/gameserver"));
        dir.mkdirs();
        File keyFile = new File(dir, "keystore.p12");
        File trustFile = new File(dir, "truststore.p12");
        if (!keyFile.exists()) {
            trustFile.delete();
            new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                    "-alias", "gameserver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-storetype", "PKCS12",
                    "-keystore", keyFile.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                    .inheritIO().start().waitFor();
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyFile)) {
            keys.load(in, PASSWORD);
        }
        if (!trustFile.exists()) {
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry(HOST, keys.getCertificate("gameserver"));
            try (OutputStream out = new FileOutputStream(trustFile)) {
                trust.store(out, PASSWORD);
            }
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        // The first TLS provider, as the client's: under Robolectric that is Conscrypt, where the JDK's own TLS fails.
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        sServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        sServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        sServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "gameserver");
            t.setDaemon(true);
            return t;
        }));
        sServer.createContext("/", GameServer::handle);
        sServer.start();
    }

    /** Stops the server; clients then get a network error. */
    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
    }

    /** normal, update, maintenance, block, ban, clock, redirect, soldout or norange. */
    public static void setMode(String mode) {
        sMode = mode;
    }

    /** Requests seen so far ("METHOD uri", and "ec {...}" for the decrypted posts). */
    public static List<String> requests() {
        return REQUESTS;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            q.putAll(form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
            REQUESTS.add(ex.getRequestMethod() + " " + ex.getRequestURI());
            Map<String, Object> m = new LinkedHashMap<>();
            switch (path) {
            case "/en/certify":
            case "/en/redirect/certify":
                m.put("is_require_update", String.valueOf(sMode.equals("update")));
                m.put("is_maintenance", String.valueOf(sMode.equals("maintenance")));
                m.put("maintenance_url", BASE + "/maintenance");
                m.put("init_url", BASE + "/init");
                if (sMode.equals("redirect") && path.equals("/en/certify")) {
                    m.put("redirect_url", BASE + "/redirect/certify");
                }
                send(ex, 200, "application/json", json(m));
                return;
            case "/en/init":
                Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding", "SunJCE");
                rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                        new X509EncodedKeySpec(Base64.getMimeDecoder().decode(q.get("public_key")))));
                m.put("hash", Base64.getEncoder().encodeToString(rsa.doFinal(SHARED_KEY)));
                m.put("gmt", gmt(System.currentTimeMillis() - (sMode.equals("clock") ? 2 * 86400000L : 0)));
                m.put("reward_android", sData.get("reward_android"));
                m.put("url", BASE + "/auth");
                send(ex, 200, "application/json", json(m));
                return;
            case "/en/auth":
                Map<String, Object> device = decryptEc(q);
                m.put("isBlock", sMode.equals("block"));
                m.put("resources", BASE + "/resources");
                m.put("isClearLaunch", ACCOUNTS.add(String.valueOf(device.get("account_id"))));
                break;
            case "/en/resources":
                m.putAll((Map<String, Object>) sData.get("resources"));
                m.put("isBan", sMode.equals("ban"));
                m.put("purchaseList", purchaseList());
                break;
            case "/en/purchase/get":
                Map<String, Object> campaign = (Map<String, Object>) sData.get("campaign");
                m.put("is_campaign", campaignOn());
                m.putAll(campaign);
                m.put("purchases", sMode.equals("soldout") ? new LinkedHashMap<>() : purchaseList());
                break;
            case "/en/purchase/req":
                Map<String, Object> product = sMode.equals("soldout") ? null : product(q.get("pdid"));
                if (product == null || !String.valueOf(product.get("type")).equals(q.get("pdtype"))) {
                    m.put("result", false);
                    m.put("message", "This item is not on sale.");
                } else if (Boolean.TRUE.equals(product.get("is_campaign")) && !campaignOn()) {
                    m.put("result", false);
                    m.put("message", "The campaign has ended.");
                } else {
                    m.put("result", true);
                    Map<String, Object> p = new LinkedHashMap<>();
                    p.put("product_id", product.get("product_id"));
                    p.put("is_available", "1");
                    m.put("product", p);
                }
                send(ex, 200, "application/json", json(m));
                return;
            case "/en/purchase/iap":
                send(ex, 200, "application/json", verifyPurchases(q.get("purchases")));
                return;
            case "/en/purchase/error":
                m.put("result", true);
                m.put("error", q.get("error"));
                send(ex, 200, "application/json", json(m));
                return;
            case "/en/notice":
                Map<String, Object> notices = (Map<String, Object>) sData.get("notices");
                send(ex, 200, "application/octet-stream", rc4(notices.isEmpty() ? "[]" : json(notices)));
                return;
            case "/en/ateamid/auth":
                String token = UUID.randomUUID().toString();
                long now = System.currentTimeMillis() / 1000;
                ATEAM_TOKENS.put(token, 100001L + ATEAM_TOKENS.size());
                Map<String, Object> id = new LinkedHashMap<>();
                id.put("sub", ATEAM_TOKENS.get(token));
                id.put("iat", now);
                id.put("exp", now + 3600);
                String location = q.get("redirect_uri") + "#access_token=" + URLEncoder.encode(token, "UTF-8")
                        + "&id_token=" + URLEncoder.encode(Base64.getEncoder().encodeToString(json(id).getBytes(StandardCharsets.UTF_8)), "UTF-8");
                ex.getResponseHeaders().set("Location", location);
                send(ex, 302, "text/html", "<html><body><a href=\"" + location + "\">Back to the game</a></body></html>");
                return;
            case "/en/ateamid/login":
                Long ateamId = ATEAM_TOKENS.get(String.valueOf(decryptEc(q).get("access_token")));
                m.put("result", ateamId != null ? "Success" : "Fail");
                m.put("message", ateamId != null ? "A-Team ID " + ateamId + " is now linked." : "The A-Team ID login has expired.");
                if (ateamId != null) {
                    m.put("url", ((Map<String, Object>) ((Map<String, Object>) sData.get("resources")).get("urlList")).get("url_home"));
                }
                break;
            case "/en/ateamid/logout":
                m.put("result", "Success");
                m.put("message", "Your A-Team ID has been unlinked.");
                break;
            case "/en/reward/compVideoReward":
                boolean granted = q.get("app_user_id") != null && REWARDS.add(String.valueOf(q.get("transaction_id")));
                m.put("result", granted ? "Success" : "Fail");
                m.put("app_user_id", q.get("app_user_id"));
                m.put("transaction_id", q.get("transaction_id"));
                send(ex, 200, "application/json", json(m));
                return;
            default:
                if (path.startsWith("/en/files/")) {
                    file(ex, path.substring("/en/files/".length()));
                } else if (path.startsWith("/en/")) {
                    String name = path.substring(path.lastIndexOf('/') + 1);
                    send(ex, 200, "text/html; charset=utf-8", "<html><head><meta name=\"viewport\" content=\"width=device-width\"><title>"
                            + name + "</title></head><body><h1>" + name + "</h1><p>" + path + "</p></body></html>");
                } else {
                    send(ex, 404, "text/plain", "not found");
                }
                return;
            }
            send(ex, 200, "application/octet-stream", rc4(json(m)));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", e.toString());
        } finally {
            ex.close();
        }
    }

    /** Answers the purchase_iap_url post: one entry per purchase the store data verifies, or an error object. */
    private static String verifyPurchases(String purchases) throws Exception {
        List<Object> answer = new ArrayList<>();
        for (Object value : ((Map<String, Object>) new Json(purchases).value()).values()) {
            Map<String, Object> signed = (Map<String, Object>) new Json((String) ((Map<String, Object>) value).get("inapp_signed_data")).value();
            Object productId = signed.containsKey("productId") ? signed.get("productId") : ((List<Object>) signed.get("productIds")).get(0);
            Map<String, Object> product = product((String) productId);
            Object state = signed.get("purchaseState");
            if (product == null || (state != null && ((Number) state).intValue() != 0)) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("result", false);
                m.put("message", "The purchase could not be verified.");
                return json(m);
            }
            String order = String.valueOf(signed.containsKey("orderId") ? signed.get("orderId") : signed.get("purchaseToken"));
            Object time = signed.get("purchaseTime");
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("product_id", productId);
            m.put("transaction_id", order);
            m.put("purchase_at", gmt(time != null ? ((Number) time).longValue() : System.currentTimeMillis()));
            synchronized (GameServer.class) {
                if (!TRANSACTIONS.containsKey(order)) {
                    sChargePoint += ((Number) purchaseRecord(product).get("total_charge_point")).longValue();
                    TRANSACTIONS.put(order, sChargePoint);
                }
                m.put("chargepoint", String.valueOf(TRANSACTIONS.get(order)));
            }
            answer.add(m);
        }
        return json(answer);
    }

    /** Serves a generated file, its ".sum" (MD5 as 32 lower-case hex digits, no newline), HEAD and "Range: bytes=a-b". */
    private static void file(HttpExchange ex, String name) throws Exception {
        boolean sum = name.endsWith(".sum");
        String base = sum ? name.substring(0, name.length() - 4) : name;
        Number size = (Number) ((Map<String, Object>) sData.get("files")).get(base);
        if (size == null) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        byte[] pattern = (base + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] content = new byte[size.intValue()];
        for (int i = 0; i < content.length; i++) {
            content[i] = pattern[i % pattern.length];
        }
        if (sum) {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
                hex.append(String.format("%02x", b));
            }
            send(ex, 200, "text/plain", hex.toString());
            return;
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(content.length));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        int from = 0;
        int to = content.length - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !sMode.equals("norange")) {
            String[] r = range.substring(6).split("-", -1);
            from = Integer.parseInt(r[0].trim());
            if (!r[1].trim().isEmpty()) {
                to = Math.min(to, Integer.parseInt(r[1].trim()));
            }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + content.length);
                send(ex, 416, "text/plain", "");
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + content.length);
        }
        send(ex, code, "application/octet-stream", Arrays.copyOfRange(content, from, to + 1));
    }

    /** purchaseList/purchases: records of the data file with total_charge_point computed (bonus while the campaign runs). */
    private static Map<String, Object> purchaseList() throws ParseException {
        Map<String, Object> list = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) sData.get("purchaseList")).entrySet()) {
            list.put(e.getKey(), purchaseRecord((Map<String, Object>) e.getValue()));
        }
        return list;
    }

    private static Map<String, Object> purchaseRecord(Map<String, Object> record) throws ParseException {
        Map<String, Object> r = new LinkedHashMap<>(record);
        boolean bonus = Boolean.TRUE.equals(r.get("is_campaign")) && campaignOn();
        r.put("total_charge_point", ((Number) r.get("charge_point")).longValue() + (bonus ? ((Number) r.get("bonus")).longValue() : 0));
        return r;
    }

    private static Map<String, Object> product(String productId) {
        for (Object record : ((Map<String, Object>) sData.get("purchaseList")).values()) {
            if (((Map<String, Object>) record).get("product_id").equals(productId)) {
                return (Map<String, Object>) record;
            }
        }
        return null;
    }

    private static boolean campaignOn() throws ParseException {
        String until = (String) ((Map<String, Object>) sData.get("campaign")).get("campaign_until");
        return System.currentTimeMillis() < gmtFormat().parse(until).getTime();
    }

    private static Map<String, Object> decryptEc(Map<String, String> q) throws Exception {
        String text = new String(rc4(Base64.getMimeDecoder().decode(q.get("ec"))), StandardCharsets.UTF_8);
        REQUESTS.add("ec " + text);
        return (Map<String, Object>) new Json(text).value();
    }

    private static byte[] rc4(String text) throws Exception {
        return rc4(text.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] rc4(byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("ARCFOUR", "SunJCE");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(SHARED_KEY, "ARCFOUR"));
        return cipher.doFinal(data);
    }

    private static SimpleDateFormat gmtFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    private static String gmt(long millis) {
        return gmtFormat().format(new Date(millis));
    }

    private static Map<String, String> form(String raw) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                m.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // An answer to HEAD has no body.
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, body.length == 0 || head ? -1 : body.length);
        if (!head) {
            ex.getResponseBody().write(body);
        }
    }

    static String json(Object o) {
        StringBuilder b = new StringBuilder();
        if (o instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
                b.append(b.length() == 0 ? "{" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
            }
            return b.length() == 0 ? "{}" : b.append('}').toString();
        }
        if (o instanceof List) {
            for (Object e : (List<Object>) o) {
                b.append(b.length() == 0 ? "[" : ",").append(json(e));
            }
            return b.length() == 0 ? "[]" : b.append(']').toString();
        }
        if (o instanceof String) {
            b.append('"');
            for (char c : ((String) o).toCharArray()) {
                b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            return b.append('"').toString();
        }
        return String.valueOf(o);
    }

    /** A small JSON reader: objects to LinkedHashMap, arrays to ArrayList, numbers to Long or Double. */
    static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                Map<String, Object> map = new LinkedHashMap<>();
                List<Object> list = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == (c == '{' ? '}' : ']')) {
                    i++;
                } else {
                    do {
                        if (c == '{') {
                            String key = (String) value();
                            skip();
                            i++;
                            map.put(key, value());
                        } else {
                            list.add(value());
                        }
                        skip();
                    } while (s.charAt(i++) == ',');
                }
                return c == '{' ? map : list;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                i++;
                for (char d; (d = s.charAt(i++)) != '"'; ) {
                    if (d == '\\') {
                        d = s.charAt(i++);
                        if (d == 'u') {
                            d = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                            i += 4;
                        } else {
                            d = "\"\\/bfnrt".indexOf(d) >= 0 ? "\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(d)) : d;
                        }
                    }
                    b.append(d);
                }
                return b.toString();
            }
            int start = i;
            while (i < s.length() && ",:]} \t\r\n".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String word = s.substring(start, i);
            if (word.equals("true") || word.equals("false")) {
                return Boolean.valueOf(word);
            }
            if (word.equals("null")) {
                return null;
            }
            return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }
    }
}
