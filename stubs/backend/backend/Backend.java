package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.*;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Small stand-in for the 4D results backend, reached through the JVM's proxy settings: plain
 * requests through an HTTP proxy, https requests through a CONNECT tunnel to an https server whose
 * certificate (made once per run with keytool) the client's SSL context trusts.
 */
public class Backend {

    /** Stored record of one device. */
    public static class Device {
        public String did = "", icd = "", renewDate = "", mid = "", mob = "", token = "";
    }

    /** Log of "METHOD scheme://host/path?query" in arrival order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private static final String API = "http://api.feed.example/api/my4d/";
    private final Properties settings = new Properties();
    private final TreeMap<String, String[][]> draws = new TreeMap<>();   // date -> [col][row]
    private final List<String> pending = new ArrayList<>();             // "date/col/row" still to come, file order
    private final TreeMap<String, String[]> mbox = new TreeMap<>();      // date -> {cells(16), codes...}
    private final List<String[]> dreams = new ArrayList<>();            // {num, word}
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private boolean liveServed;
    private HttpServer server;
    private HttpsServer tlsServer;
    private ServerSocket tunnel;
    private static KeyStore keys;

    public Backend(Path dataDir) {
        try {
            settings.setProperty("liveOn", "1");
            settings.setProperty("popStr", "");
            settings.setProperty("today", "");
            try (Reader r = Files.newBufferedReader(dataDir.resolve("settings.properties"))) {
                settings.load(r);
            }
            for (String line : lines(dataDir.resolve("draws.txt"))) {
                String[] f = line.split("\\s+");
                String[][] cols = draws.computeIfAbsent(f[0], k -> new String[3][26]);
                int c = Integer.parseInt(f[1]);
                for (int r = 0; r < 26; r++) {
                    String n = f[r + 2];
                    if (n.endsWith("+")) {
                        n = n.substring(0, n.length() - 1);
                        pending.add(f[0] + "/" + c + "/" + r);
                    }
                    cols[c][r] = n;
                }
            }
            for (String line : lines(dataDir.resolve("mbox.txt"))) {
                String[] parts = line.split("\\|", -1);
                List<String> v = new ArrayList<>(Arrays.asList(parts[0].trim().split("\\s+")));
                String date = v.remove(0);
                if (parts.length > 1 && !parts[1].isBlank()) v.addAll(Arrays.asList(parts[1].trim().split("\\s+")));
                mbox.put(date, v.toArray(new String[0]));
            }
            for (String line : lines(dataDir.resolve("dreams.txt"))) {
                String[] f = line.split("\\|", 2);
                dreams.add(new String[] {f[0].trim(), f[1].trim()});
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // Non-empty, non-comment lines of a file.
    private static List<String> lines(Path p) throws IOException {
        List<String> out = new ArrayList<>();
        for (String l : Files.readAllLines(p, StandardCharsets.UTF_8)) {
            if (!l.isBlank() && !l.trim().startsWith("#")) out.add(l.trim());
        }
        return out;
    }

    public int start(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    /** Starts the https server and the CONNECT tunnel to it; returns the tunnel's port. */
    public int startTls() {
        try {
            SSLContext context = SSLContext.getInstance("TLS", "Conscrypt");
            KeyManagerFactory km = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            km.init(keys(), "backend".toCharArray());
            context.init(km.getKeyManagers(), null, null);
            tlsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            tlsServer.setHttpsConfigurator(new HttpsConfigurator(context));
            tlsServer.createContext("/", this::handle);
            tlsServer.start();
            tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        Thread accept = new Thread(() -> {
            while (!tunnel.isClosed()) {
                try {
                    Socket client = tunnel.accept();
                    Thread t = new Thread(() -> connect(client));
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        return tunnel.getLocalPort();
    }

    /** An SSL context for the client that trusts this backend's certificate. */
    public static SSLContext clientContext() throws Exception {
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("backend", keys().getCertificate("backend"));
        TrustManagerFactory tm = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tm.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS", "Conscrypt");
        context.init(null, tm.getTrustManagers(), null);
        return context;
    }

    // The key pair of the https server, for the hosts that the app names.
    private static synchronized KeyStore keys() throws Exception {
        if (keys == null) {
            File dir = Files.createTempDirectory("backend").toFile();
            File store = new File(dir, "backend.p12");
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048",
                    "-dname", "CN=feed.example", "-ext", "SAN=dns:alpha1.feed.example,dns:alpha2.feed.example",
                    "-validity", "30", "-storetype", "PKCS12", "-keystore", store.getPath(),
                    "-storepass", "backend", "-keypass", "backend").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
            keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, "backend".toCharArray());
            }
            store.delete();
            dir.delete();
        }
        return keys;
    }

    // One CONNECT: answers it, then carries the bytes both ways between the client and the https server.
    private void connect(Socket client) {
        try (Socket c = client; Socket s = new Socket(InetAddress.getLoopbackAddress(), tlsServer.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            int last = 0, ch;
            while (last != 0x0d0a0d0a && (ch = in.read()) != -1) {
                last = (last << 8) | ch;
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            Thread back = new Thread(() -> {
                try {
                    s.getInputStream().transferTo(c.getOutputStream());
                    c.shutdownOutput();
                } catch (IOException ignored) {
                }
            });
            back.setDaemon(true);
            back.start();
            in.transferTo(s.getOutputStream());
            s.shutdownOutput();
            back.join();
        } catch (Exception ignored) {
        }
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (tlsServer != null) tlsServer.stop(0);
        try {
            if (tunnel != null) tunnel.close();
        } catch (IOException ignored) {
        }
    }

    public synchronized void set(String key, String value) {
        settings.setProperty(key, value);
    }

    public synchronized Device device(String muid) {
        return devices.computeIfAbsent(muid, m -> {
            Device d = new Device();
            d.did = String.valueOf(devices.size() + 1);
            d.icd = sha1(m).substring(0, 6);
            return d;
        });
    }

    private String get(String key) {
        return settings.getProperty(key, "");
    }

    private String today() {
        String t = get("today");
        return t.isEmpty() ? LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) : t;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : String.valueOf(ex.getRequestHeaders().getFirst("Host"));
        String path = uri.getPath(), raw = uri.getRawQuery();
        requests.add(ex.getRequestMethod() + (ex instanceof HttpsExchange ? " https://" : " http://") + host + path + (raw != null ? "?" + raw : ""));
        Map<String, String> q = parse(raw);
        String body = null;
        if (path.equals("/api/my4dOld/feed") && (host.equals("alpha1.feed.example") || host.equals("alpha2.feed.example"))) {
            body = feed(q);
        } else if (path.equals("/api/my4d/live") || path.equals("/json_4dmy/api_4dmy_jlive.asp")) {
            body = live(q);
        } else if (path.equals("/api/my4d/datelist")) {
            body = dateList(q.getOrDefault("d", ""), q.getOrDefault("t", "99999999"));
        } else if (path.equals("/api/my4d/history")) {
            body = "\"result\":{\"draw4d\":" + drawJson(q.getOrDefault("d", "")) + "}";
        } else if (path.equals("/api/my4d/money")) {
            body = money(q.getOrDefault("d", today()));
        } else if (path.equals("/api/my4d/analyze")) {
            body = analyze(q.getOrDefault("n", ""));
        } else if (path.equals("/api/my4d/dream")) {
            body = dream(q.get("n"), q.get("w"));
        } else if (path.equals("/api/my4d/payment")) {
            body = "\"result\":{\"payment\":{\"status\":\"0\",\"msg\":\"refused\"}}";
        } else if (path.equals("/api/my4d/noti")) {
            q.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            device(q.getOrDefault("muid", "")).token = q.getOrDefault("tok", "");
            body = "\"result\":{\"noti\":\"ok\"}";
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        String pop = get("popStr");
        if (!pop.isEmpty()) body += ",\"popStr\":" + q(pop);
        byte[] out = ("{" + body + "}").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String feed(Map<String, String> q) {
        StringBuilder s = new StringBuilder("\"result\":{\"feed\":\"ok\"},\"url\":{");
        String[][] urls = {{"jLive", "live"}, {"jHistory", "history"}, {"jDateList", "datelist"}, {"jMoney", "money"},
                {"jAnalyze", "analyze"}, {"jDream", "dream"}, {"jPaymentAndroid", "payment"}, {"jNoti", "noti"}};
        for (int i = 0; i < urls.length; i++) {
            s.append(i > 0 ? "," : "").append(q(urls[i][0])).append(':').append(q(API + urls[i][1]));
        }
        s.append("},\"set\":{\"regTodate\":").append(q(today()));
        for (String k : new String[] {"liveOn", "annouceKey", "annouceMsg", "annouceUrl", "adsAndroid"}) {
            s.append(',').append(q(k)).append(':').append(q(get(k)));
        }
        return s.append("},\"info\":").append(info(device(q.getOrDefault("muid", "")))).toString();
    }

    private String live(Map<String, String> q) {
        String muid = q.get("muid");
        if ("1".equals(q.get("p"))) {
            return "\"result\":{},\"info\":" + info(device(muid == null ? "" : muid));
        }
        if (q.containsKey("cmo")) {
            Device d = device(muid == null ? "" : muid);
            String cmo = q.get("cmo");
            String msg;
            if (cmo.length() > 7) {
                d.mob = cmo;
                d.mid = "M" + d.did;
                msg = "Registered " + cmo + " for live alerts";
            } else {
                d.mob = "";
                d.mid = "";
                msg = "Number " + cmo + " is not valid; live alerts cleared";
            }
            return "\"result\":{},\"info\":" + info(d) + ",\"set\":{\"annouceMsg\":" + q(msg) + "}";
        }
        // Reveal one more pending number per live answer, except on the very first one.
        if (liveServed && !pending.isEmpty()) pending.remove(0);
        liveServed = true;
        String s = "\"result\":{\"draw4d\":" + drawJson(draws.isEmpty() ? "" : draws.lastKey()) + "}";
        return muid != null ? s + ",\"info\":" + info(device(muid)) : s;
    }

    // The three columns of a date as a JSON array; pending numbers are "".
    private String drawJson(String date) {
        String[][] cols = draws.get(date);
        if (cols == null) return "[]";
        StringBuilder s = new StringBuilder("[");
        for (int c = 0; c < 3; c++) {
            s.append(c > 0 ? "," : "").append("{\"date\":").append(q(date)).append(",\"n\":[");
            for (int r = 0; r < 26; r++) {
                s.append(r > 0 ? "," : "").append(q(shown(date, c, r)));
            }
            s.append("]}");
        }
        return s.append("]").toString();
    }

    private String shown(String date, int c, int r) {
        return pending.contains(date + "/" + c + "/" + r) ? "" : draws.get(date)[c][r];
    }

    private String dateList(String d, String t) {
        StringBuilder s = new StringBuilder();
        for (String date : draws.descendingKeySet()) {
            if (date.compareTo(d) >= 0 && date.compareTo(t) < 0) {
                s.append(s.length() > 0 ? "," : "").append("{\"date\":").append(q(date)).append('}');
            }
        }
        return "\"result\":{\"datelist\":[" + s + "]}";
    }

    private String money(String d) {
        Map.Entry<String, String[]> e = mbox.floorEntry(d);
        String[] v = e == null ? null : e.getValue();
        StringBuilder s = new StringBuilder("\"result\":{\"mbox\":{\"date\":" + q(d) + ",\"cells\":[");
        for (int c = 0; c < 4; c++) {
            s.append(c > 0 ? "," : "").append('[');
            for (int r = 0; r < 4; r++) {
                s.append(r > 0 ? "," : "").append(q(v == null ? "" : v[c * 4 + r]));
            }
            s.append(']');
        }
        s.append("],\"dreams\":[");
        if (e != null && e.getKey().equals(d)) {
            for (int i = 16; i < v.length; i++) {
                StringBuilder num = new StringBuilder();
                for (int k = 0; k < 4; k++) num.append(v[k * 4 + v[i].charAt(k) - '1']);
                s.append(i > 16 ? "," : "").append("{\"code\":").append(q(v[i])).append(",\"num\":").append(q(num.toString())).append('}');
            }
        }
        return s.append("]}}").toString();
    }

    private String analyze(String n) {
        StringBuilder s = new StringBuilder();
        for (String date : draws.descendingKeySet()) {
            for (int c = 0; c < 3; c++) {
                for (int r = 0; r < 26; r++) {
                    if (!shown(date, c, r).equals(n)) continue;
                    String prize = r < 3 ? new String[] {"1st", "2nd", "3rd"}[r] : r < 16 ? "Special" : "Consolation";
                    s.append(s.length() > 0 ? "," : "").append("{\"date\":").append(q(date)).append(",\"col\":\"").append(c)
                            .append("\",\"row\":\"").append(r).append("\",\"prize\":").append(q(prize)).append('}');
                }
            }
        }
        return "\"result\":{\"analyze\":[" + s + "]}";
    }

    private String dream(String n, String w) {
        StringBuilder s = new StringBuilder();
        for (String[] e : dreams) {
            boolean hit = n != null ? e[0].equals(n)
                    : w != null && !w.isEmpty() && e[1].toLowerCase(Locale.ROOT).contains(w.toLowerCase(Locale.ROOT));
            if (hit) {
                s.append(s.length() > 0 ? "," : "").append("{\"num\":").append(q(e[0])).append(",\"word\":").append(q(e[1])).append('}');
            }
        }
        return "\"result\":{\"dream\":[" + s + "]}";
    }

    private static String info(Device d) {
        String s = "{\"did\":" + q(d.did) + ",\"icd\":" + q(d.icd) + ",\"prd\":" + q(d.renewDate);
        if (d.mob != null && !d.mob.isEmpty()) s += ",\"mid\":" + q(d.mid) + ",\"mob\":" + q(d.mob);
        return s + "}";
    }

    // Query or form body to a map, values URL-decoded.
    private static Map<String, String> parse(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            String k = i < 0 ? p : p.substring(0, i), v = i < 0 ? "" : p.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    // JSON string literal.
    static String q(String s) {
        if (s == null) s = "";
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
                    else b.append(ch);
            }
        }
        return b.append('"').toString();
    }

    private static String sha1(String s) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (byte x : h) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
