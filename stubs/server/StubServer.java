// Stand-in for the app's backend and WeChat's sign-in API (test/run only). State is kept in memory.
// Start from the repo root: java stubs/server/StubServer.java [key=value ...] (or -Dstub.<key>=value).
// Keys: httpPort 80, httpsPort 443, version 1, isForce 0, qq 800000001, aliPay 1, wxAppId YOUR_WX_APP_ID,
// wxSecret YOUR_WX_APP_SECRET, products stubs/server/products.json, keystore stubs/server/stub.p12.
// Admin (HTTP): /admin/set?version=&isForce=&qq=&aliPay=  /admin/member?openId=&memberStatus=&expireTime=<ms>
import com.sun.net.httpserver.*;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.*;
import static java.nio.charset.StandardCharsets.UTF_8;

@SuppressWarnings("unchecked")
public class StubServer {
    static final String JSON = "application/json; charset=utf-8", TEXT = "text/plain; charset=utf-8";
    static final String NO_USER = "\u7528\u6237\u4e0d\u5b58\u5728";
    static final Map<String, String> CONF = new HashMap<>();
    static final Map<String, Map<String, Object>> MEMBERS = new LinkedHashMap<>(); // by wxOpenId
    static final Map<String, Map<String, Object>> ORDERS = new HashMap<>(); // by orderNumber
    static final Set<String> USED_CODES = new HashSet<>();
    static final Map<String, String> TOKENS = new HashMap<>(); // WeChat access_token -> openid
    static final String[][] PAGES = { // path, title (help, user agreement, privacy, banner detail)
        {"/api/LPsybz", "\u4f7f\u7528\u5e2e\u52a9"}, {"/api/agreement", "\u7528\u6237\u534f\u8bae"},
        {"/api/LPyszc", "\u9690\u79c1\u534f\u8bae"}, {"/page/banner", "\u6d3b\u52a8\u8be6\u60c5"}};
    static List<Object> products;
    static byte[] banner, avatar;
    static int orderSeq;

    public static void main(String[] args) {
        System.setProperty("java.awt.headless", "true");
        String[] defaults = {"httpPort", "80", "httpsPort", "443", "version", "1", "isForce", "0", "qq", "800000001",
            "aliPay", "1", "wxAppId", "YOUR_WX_APP_ID", "wxSecret", "YOUR_WX_APP_SECRET",
            "products", "stubs/server/products.json", "keystore", "stubs/server/stub.p12"};
        for (int i = 0; i < defaults.length; i += 2) {
            CONF.put(defaults[i], System.getProperty("stub." + defaults[i], defaults[i + 1]));
        }
        for (String a : args) {
            if (a.indexOf('=') > 0) CONF.put(a.substring(0, a.indexOf('=')).replaceFirst("^-+", ""), a.substring(a.indexOf('=') + 1));
        }
        try {
            String catalogue = new String(Files.readAllBytes(Paths.get(CONF.get("products"))), UTF_8);
            products = (List<Object>) ((Map<String, Object>) parse(catalogue)).get("products");
            banner = png(640, 200, new Color(0x6A5ACD), new Color(0xFFD700));
            avatar = png(132, 132, new Color(0x07C160), Color.WHITE);
            char[] pass = "stubpass".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(CONF.get("keystore"))) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpServer http = listen(false, "httpPort", StubServer::handleHttp);
            HttpsServer https = (HttpsServer) listen(true, "httpsPort", StubServer::handleWx);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            http.start();
            https.start();
        } catch (Exception e) {
            System.err.println("stub server not started: " + e);
            System.exit(1);
        }
        System.out.println("stub server ready");
        System.out.flush();
    }

    static HttpServer listen(boolean secure, String portKey, HttpHandler handler) throws IOException {
        InetSocketAddress addr = new InetSocketAddress("127.0.0.1", Integer.parseInt(CONF.get(portKey)));
        HttpServer s;
        try {
            s = secure ? HttpsServer.create(addr, 0) : HttpServer.create(addr, 0);
        } catch (IOException e) {
            throw new IOException("cannot listen on 127.0.0.1:" + addr.getPort() + " (" + e.getMessage() + ")", e);
        }
        s.createContext("/", handler);
        s.setExecutor(Executors.newCachedThreadPool());
        return s;
    }

    static void handleHttp(HttpExchange ex) {
        try {
            String p = ex.getRequestURI().getPath();
            for (String[] page : PAGES) {
                if (page[0].equals(p)) {
                    send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + page[1]
                            + "</title></head><body><h1>" + page[1] + "</h1></body></html>");
                    return;
                }
            }
            if (p.equals("/static/banner.png") || p.equals("/static/avatar.png")) {
                send(ex, 200, "image/png", p.contains("banner") ? banner : avatar);
            } else if (p.equals("/static/app.apk")) {
                send(ex, 200, "application/vnd.android.package-archive", "stub update package".getBytes(UTF_8));
            } else if (p.startsWith("/admin/")) {
                String reply;
                synchronized (CONF) {
                    reply = admin(p, form(ex.getRequestURI().getRawQuery()));
                }
                send(ex, reply == null ? 404 : 200, JSON, reply == null ? "{\"ok\":false}" : reply);
            } else if (p.startsWith("/api/") && "POST".equals(ex.getRequestMethod())) {
                api(ex, p.substring(5));
            } else {
                send(ex, 404, TEXT, "not found");
            }
        } catch (Throwable e) {
            fail(ex, e);
        }
    }

    static String admin(String path, Map<String, String> q) {
        if (path.equals("/admin/set")) {
            for (String k : new String[] {"version", "isForce", "qq", "aliPay"}) {
                if (q.containsKey(k)) CONF.put(k, k.equals("qq") ? q.get(k) : String.valueOf(Integer.parseInt(q.get(k))));
            }
            return write(map("version", CONF.get("version"), "isForce", CONF.get("isForce"), "qq", CONF.get("qq"), "aliPay", CONF.get("aliPay")));
        }
        Map<String, Object> m = memberByOpenId(q.get("openId"));
        if (!path.equals("/admin/member") || m == null) return null;
        if (q.containsKey("memberStatus")) m.put("memberStatus", Integer.parseInt(q.get("memberStatus")));
        String t = q.get("expireTime");
        if (t != null && t.isEmpty()) m.remove("expireTime"); // empty: no expiry date
        if (t != null && !t.isEmpty()) m.put("expireTime", String.valueOf(Long.parseLong(t)));
        return write(m);
    }

    static void api(HttpExchange ex, String name) throws Exception {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
        String key = host.equals("api.service.example") || host.equals("update.example") ? "AES_KEY_16_BYTES" : "YOUR_AES_KEY_16B";
        String body = form(new String(ex.getRequestBody().readAllBytes(), UTF_8)).get("body");
        Map<String, Object> req = null;
        try {
            req = (Map<String, Object>) parse(new String(aes(Cipher.DECRYPT_MODE, key).doFinal(Base64.getMimeDecoder().decode(body)), UTF_8));
        } catch (Exception e) {
            // stays null: the body cannot be read
        }
        Map<String, Object> reply;
        if (req == null) {
            reply = result(false, "\u8bf7\u6c42\u65e0\u6cd5\u89e3\u5bc6", null);
        } else if (req.containsKey("apiSign") && !md5(str(req, "apiTimestamp") + name + str(req, "apiToken")).equals(str(req, "apiSign"))) {
            reply = result(false, "\u7b7e\u540d\u9519\u8bef", null);
        } else {
            synchronized (CONF) {
                reply = call(name, req);
            }
        }
        if (name.equals("getAdvertise")) {
            send(ex, 200, JSON, write(reply)); // the app reads this one plain
        } else {
            send(ex, 200, TEXT, Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, key).doFinal(write(reply).getBytes(UTF_8))));
        }
    }

    static Map<String, Object> call(String name, Map<String, Object> req) throws Exception {
        if (name.equals("regLogCancel")) {
            String wx = str(req, "wxOpenId");
            if (wx.isEmpty()) return result(false, "\u5fae\u4fe1openId\u4e3a\u7a7a", null);
            Map<String, Object> m = MEMBERS.get(wx);
            if (m == null) {
                m = map("openId", UUID.randomUUID().toString().replace("-", ""), "memberStatus", 0, "wxOpenId", wx);
                MEMBERS.put(wx, m);
            }
            for (String k : new String[] {"wxHeadPortrait", "wxNickname", "sex"}) {
                if (req.containsKey(k)) m.put(k, k.equals("sex") ? (Object) Integer.valueOf(str(req, k)) : req.get(k));
            }
            return result(true, "ok", m);
        }
        if (name.equals("getMemberInfo")) {
            Map<String, Object> m = memberByOpenId(str(req, "openId"));
            return m == null ? result(false, NO_USER, null) : result(true, "ok", m);
        }
        if (name.equals("getProList")) return result(true, "ok", products);
        if (name.equals("createOrder")) {
            Map<String, Object> m = memberByOpenId(str(req, "openId"));
            Map<String, Object> pro = (Map<String, Object>) products.stream()
                    .filter(o -> str((Map<String, Object>) o, "id").equals(str(req, "smId"))).findFirst().orElse(null);
            if (m == null || pro == null) return result(false, m == null ? NO_USER : "\u5957\u9910\u4e0d\u5b58\u5728", null);
            Date now = new Date();
            String no = new SimpleDateFormat("yyyyMMddHHmmss").format(now) + String.format("%04d", ++orderSeq);
            String amount = String.format("%.2f", ((Number) pro.get("oprice")).doubleValue());
            // the order string handed to Alipay
            String pay = "app_id=2021000000000000&method=alipay.trade.app.pay&charset=utf-8&out_trade_no=T" + no + "&total_amount="
                    + amount + "&subject=" + URLEncoder.encode(str(pro, "pname"), "UTF-8") + "&timestamp="
                    + URLEncoder.encode(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now), "UTF-8") + "&version=1.0&sign_type=RSA2&sign=stub";
            // The Alipay order string in pay ends in sign=stub instead of an RSA2 signature made
            // with the merchant's private key. Alipay checks that signature against the merchant's
            // public key and refuses the order when it does not match.
            Map<String, Object> d = map("orderNumber", no, "outTradeNo", "T" + no, "body", pay, "code", "0");
            Map<String, Object> o = new LinkedHashMap<>(d);
            o.putAll(map("openId", m.get("openId"), "smId", pro.get("id"), "totalAmount", amount, "state", "unpaid"));
            ORDERS.put(no, o);
            return result(true, "ok", d);
        }
        if (name.equals("queryOrder")) {
            Map<String, Object> o = ORDERS.get(str(req, "orderNumber"));
            return o == null ? result(false, "\u8ba2\u5355\u4e0d\u5b58\u5728", null) : result(true, "ok", o);
        }
        if (name.equals("getAdvertise")) {
            return result(true, "ok", Collections.singletonList(map("apic", url("recorder-api.example", "/static/banner.png"),
                    "skipUrl", url("recorder-api.example", "/page/banner"))));
        }
        if (name.equals("getVersion")) {
            String v = CONF.get("version");
            return result(true, "ok", map("version", Integer.parseInt(v), "versionId", v, "downloadUrl", url("update.example", "/static/app.apk"),
                    "isForce", Integer.parseInt(CONF.get("isForce")), "content", "\u65b0\u7248\u672c " + v, "pageName", str(req, "pageName"), "status", "1"));
        }
        if (name.equals("getDetection")) {
            return result(true, "ok", map("versionInfo", map("id", "1", "qqs", CONF.get("qq"), "vcode", CONF.get("version"), "cif", 0,
                    "sId", str(req, "sId"), "spId", str(req, "spId"), "scId", str(req, "scId"))));
        }
        if (name.equals("getConfInfo")) {
            return result(true, "ok", Collections.singletonList(map("aliPay", Integer.parseInt(CONF.get("aliPay")), "iosPay", 0, "cavd", 1)));
        }
        return result(false, "\u672a\u77e5\u63a5\u53e3 " + name, null);
    }

    static Map<String, Object> memberByOpenId(String openId) {
        return MEMBERS.values().stream().filter(m -> m.get("openId").equals(openId)).findFirst().orElse(null);
    }

    static Map<String, Object> result(boolean ok, String message, Object data) {
        return map("code", ok ? "1" : "0", "message", message, "success", ok, "data", data);
    }

    // a URL on the stub's HTTP server (the port is added when it is not 80)
    static String url(String host, String path) {
        String port = CONF.get("httpPort");
        return "http://" + host + (port.equals("80") ? "" : ":" + port) + path;
    }

    static void handleWx(HttpExchange ex) {
        try {
            String p = ex.getRequestURI().getPath();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            Map<String, Object> r = null;
            synchronized (CONF) {
                if (p.equals("/sns/oauth2/access_token")) {
                    String code = q.containsKey("code") ? q.get("code") : "";
                    // Any non-empty code is accepted once and is then kept in USED_CODES with no
                    // end. WeChat accepts only codes it issued through its authorization step, and
                    // each code expires after five minutes.
                    String err = !CONF.get("wxAppId").equals(q.get("appid")) ? "40013 invalid appid"
                            : !CONF.get("wxSecret").equals(q.get("secret")) ? "40125 invalid appsecret"
                            : !"authorization_code".equals(q.get("grant_type")) ? "40002 invalid grant_type"
                            : code.isEmpty() ? "40029 invalid code" : !USED_CODES.add(code) ? "40163 code been used" : null;
                    if (err != null) {
                        r = map("errcode", Integer.valueOf(err.substring(0, 5)), "errmsg", err.substring(6));
                    } else {
                        // WeChat gives a user the same openid for one app at every sign-in. Here
                        // the openid follows the code, so a fresh code always produces a different
                        // openid, as if it came from a new user.
                        String openid = "o" + md5(code).substring(0, 20); // fixed per code
                        String token = UUID.randomUUID().toString().replace("-", "");
                        // Tokens are never removed, so they stay valid after the advertised 7200
                        // seconds, while WeChat rejects them once expires_in has passed. The
                        // refresh_token is just an MD5 of the token, and no refresh path is
                        // served.
                        TOKENS.put(token, openid);
                        r = map("access_token", token, "expires_in", 7200, "refresh_token", md5(token), "openid", openid, "scope", "snsapi_userinfo");
                    }
                } else if (p.equals("/sns/userinfo")) {
                    String openid = TOKENS.get(q.get("access_token"));
                    // Unlike WeChat's userinfo reply, this one has no privilege list. Its nickname
                    // ends in the openid's last four characters, and its region, sex and avatar
                    // are the same for every user instead of coming from a real profile.
                    r = openid == null || !openid.equals(q.get("openid")) ? map("errcode", 40001, "errmsg", "invalid credential")
                            : map("openid", openid, "nickname", "\u5fae\u4fe1\u7528\u6237" + openid.substring(openid.length() - 4),
                            "sex", 1, "province", "Guangdong", "city", "Shenzhen", "country", "CN",
                            "headimgurl", url("app-backend.example", "/static/avatar.png"), "unionid", "u" + md5(openid).substring(0, 20));
                }
            }
            // Every path other than these two, including WeChat's token refresh and token check
            // paths, gets a 404 with errcode -1.
            send(ex, r == null ? 404 : 200, JSON, r == null ? "{\"errcode\":-1,\"errmsg\":\"not found\"}" : write(r));
        } catch (Throwable e) {
            fail(ex, e);
        }
    }

    static void send(HttpExchange ex, int status, String type, Object body) throws IOException {
        byte[] b = body instanceof byte[] ? (byte[]) body : ((String) body).getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    static void fail(HttpExchange ex, Throwable e) {
        try {
            send(ex, 500, TEXT, String.valueOf(e));
        } catch (IOException ignored) {
            ex.close();
        }
    }

    static Map<String, String> form(String s) throws IOException {
        Map<String, String> m = new HashMap<>();
        for (String pair : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
            int i = pair.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static String str(Map<String, Object> m, String k) {
        return m.get(k) == null ? "" : String.valueOf(m.get(k));
    }

    static byte[] png(int w, int h, Color bg, Color fg) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(bg);
        g.fillRect(0, 0, w, h);
        g.setColor(fg);
        g.fillOval(w / 2 - h / 3, h / 6, h * 2 / 3, h * 2 / 3);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static String md5(String s) throws NoSuchAlgorithmException {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))));
    }

    static Cipher aes(int mode, String key) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key.getBytes(UTF_8), "AES"));
        return c;
    }

    // tiny JSON: Map, List, String, Long/Double, Boolean, null

    static Object parse(String s) {
        int[] p = {0};
        Object v = value(s, p);
        check(skip(s, p) == s.length());
        return v;
    }

    static void check(boolean ok) {
        if (!ok) throw new IllegalArgumentException("bad JSON");
    }

    static int skip(String s, int[] p) {
        while (p[0] < s.length() && Character.isWhitespace(s.charAt(p[0]))) p[0]++;
        return p[0];
    }

    static Object value(String s, int[] p) {
        char c = s.charAt(skip(s, p));
        if (c == '{' || c == '[') {
            boolean obj = c == '{';
            Map<String, Object> m = new LinkedHashMap<>();
            List<Object> l = new ArrayList<>();
            p[0]++;
            boolean more = s.charAt(skip(s, p)) != (obj ? '}' : ']');
            if (!more) p[0]++;
            while (more) {
                if (obj) {
                    String k = (String) value(s, p);
                    check(s.charAt(skip(s, p)) == ':');
                    p[0]++;
                    m.put(k, value(s, p));
                } else {
                    l.add(value(s, p));
                }
                char d = s.charAt(skip(s, p));
                p[0]++;
                more = d == ',';
                check(more || d == (obj ? '}' : ']'));
            }
            return obj ? m : l;
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            for (char d = s.charAt(++p[0]); d != '"'; d = s.charAt(++p[0])) {
                if (d == '\\') {
                    d = s.charAt(++p[0]);
                    if (d == 'u') {
                        d = (char) Integer.parseInt(s.substring(p[0] + 1, p[0] + 5), 16);
                        p[0] += 4;
                    } else if ("nrtbf".indexOf(d) >= 0) {
                        d = "\n\r\t\b\f".charAt("nrtbf".indexOf(d));
                    }
                }
                b.append(d);
            }
            p[0]++;
            return b.toString();
        }
        int start = p[0];
        while (p[0] < s.length() && ",:]} \t\r\n".indexOf(s.charAt(p[0])) < 0) p[0]++;
        String t = s.substring(start, p[0]);
        if (t.equals("true") || t.equals("false") || t.equals("null")) return t.equals("null") ? null : Boolean.valueOf(t);
        return t.matches("-?\\d+") ? (Object) Long.valueOf(t) : (Object) Double.valueOf(t);
    }

    static String write(Object v) {
        StringBuilder b = new StringBuilder();
        write(b, v);
        return b.toString();
    }

    static void write(StringBuilder b, Object v) {
        if (v == null || v instanceof Number || v instanceof Boolean) {
            b.append(v);
        } else if (v instanceof Map || v instanceof List) {
            boolean obj = v instanceof Map;
            b.append(obj ? '{' : '[');
            int n = 0;
            for (Object o : obj ? ((Map<?, ?>) v).entrySet() : (List<?>) v) {
                b.append(n++ > 0 ? "," : "");
                if (obj) {
                    write(b, String.valueOf(((Map.Entry<?, ?>) o).getKey()));
                    b.append(':');
                    o = ((Map.Entry<?, ?>) o).getValue();
                }
                write(b, o);
            }
            b.append(obj ? '}' : ']');
        } else {
            b.append('"');
            for (char c : v.toString().toCharArray()) {
                b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            b.append('"');
        }
    }
}
