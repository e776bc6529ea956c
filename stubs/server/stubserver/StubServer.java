// Stand-in for the SDK server and the game server, for tests and local runs: in memory (accounts, sessions,
// verification codes "sent" by printing them to stdout as the SMS and mail, captcha images, orders that stay
// unpaid, notice and policy text). One server on 127.0.0.1 answers both host names (h5.sdk-host.example and
// game.csjs.example) and dispatches by path. It is not part of the app: the build adds stubs/server as a test
// source root (class path: the JDK and gson).
// HTTPS with the PKCS12 key store named by -Djavax.net.ssl.trustStore (password -Djavax.net.ssl.trustStorePassword);
// without that property it serves plain HTTP. Address: -Dstub.host (default 127.0.0.1), port: -Dstub.port (default 443).
// Manual run: java -cp <gson jar>:<classes> -Djavax.net.ssl.trustStore=... stubserver.StubServer
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    /** The only app id the server knows. */
    public static final String APP_ID = "1001";
    private static final long CODE_TTL_MS = 10 * 60 * 1000L;
    private static final SecureRandom RND = new SecureRandom();
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static volatile StubServer instance;

    /** The init answer's data object (all values strings); tests may change it. */
    public final Map<String, String> initData = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The notice text (/game/notice data.messages). */
    public volatile String notice;
    /** real_name flag given to accounts created from now on ("1": the account must pass the real-name check). */
    public volatile String newAccountRealName = "0";

    private final Map<String, Map<String, String>> accounts = new LinkedHashMap<>(); // account name -> fields
    private final Map<String, String> sessions = new HashMap<>();                  // session -> account name
    private final Map<String, String[]> codes = new HashMap<>();                   // phone/email -> {code, expiry ms}
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<String, String> captchas = new HashMap<>();                  // captcha id -> code
    private String lastCaptcha;
    private final Map<String, Map<String, String>> orders = new LinkedHashMap<>(); // SDK and game-server orders
    private final Map<String, String> gameUsers = new HashMap<>();                 // SDK uid -> game user id
    private final Map<String, String> gameTokens = new HashMap<>();                // game token -> game user id
    private final Map<String, List<Map<String, String>>> received = new LinkedHashMap<>();
    private int nextUid, nextGameUid, nextOrder;

    public static synchronized StubServer start() {
        if (instance == null) {
            StubServer s = new StubServer();
            s.reset();
            try {
                s.listen(Integer.getInteger("stub.port", 443));
            } catch (Exception e) {
                throw new IllegalStateException("stub server did not start: " + e, e);
            }
            instance = s;
        }
        return instance;
    }

    public static StubServer get() {
        return instance;
    }

    public static void main(String[] a) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    public synchronized void reset() {
        accounts.clear();
        sessions.clear();
        codes.clear();
        lastCodes.clear();
        captchas.clear();
        lastCaptcha = null;
        orders.clear();
        gameUsers.clear();
        gameTokens.clear();
        synchronized (received) {
            received.clear();
        }
        nextUid = 100001;
        nextGameUid = 500001;
        nextOrder = 1;
        newAccountRealName = "0";
        notice = "欢迎来到游戏！本服为测试服，数据可能随时清空。";
        synchronized (initData) {
            initData.clear();
            initData.putAll(map("register_mode", "1", "float_bar", "1", "sdk_logo", "1", "sdk_language", "zh-cn",
                    "sdk_version", "1.0.0", "sdk_url", "https://h5.sdk-host.example/static/h5sdk.zip",
                    "update_version", "1.0.0", "update_tips", "发现新版本，请更新", "url_type", "2",
                    "update_url", "https://h5.sdk-host.example/static/game.apk", "country_code", "CN",
                    "load_mode", "1", "load_url", ""));
        }
        Map<String, String> u = newAccount("tester01", "pass123");
        u.put("real_name", "0");
    }

    /** The last code "sent" to a phone number or email address. */
    public synchronized String lastCode(String target) {
        return lastCodes.get(target);
    }

    /** The code of the last captcha image handed out. */
    public synchronized String captchaCode() {
        return lastCaptcha;
    }

    /** The parameters of each request received at that path, in order. */
    public List<Map<String, String>> received(String path) {
        synchronized (received) {
            return new ArrayList<>(received.getOrDefault(path, Collections.emptyList()));
        }
    }

    /** An account's stored fields (account, password, uid, nickname, mobile, email, real_name, session, ...): the live map, or null. */
    public synchronized Map<String, String> account(String name) {
        return accounts.get(name);
    }

    /** An order's fields (SDK order by order_id, game-server order by orderId), or null. */
    public synchronized Map<String, String> order(String id) {
        return orders.get(id);
    }

    // ---- transport ----

    private void listen(int port) throws Exception {
        InetSocketAddress addr = new InetSocketAddress(System.getProperty("stub.host", "127.0.0.1"), port);
        String store = System.getProperty("javax.net.ssl.trustStore");
        HttpServer server;
        if (store == null) {
            server = HttpServer.create(addr, 0);
        } else {
            char[] pw = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, pw);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            // The JDK's TLS classes set up their EC groups once, at the first engine. Robolectric puts
            // Conscrypt first among the providers, and its EC parameters refuse some JDK groups, so
            // the first engine is made with Conscrypt set aside.
            Provider[] providers = Security.getProviders();
            int at = 0;
            while (at < providers.length && !providers[at].getName().equals("Conscrypt")) at++;
            if (at < providers.length) Security.removeProvider("Conscrypt");
            try {
                ssl.createSSLEngine();
            } finally {
                if (at < providers.length) Security.insertProviderAt(providers[at], at + 1);
            }
            HttpsServer https = HttpsServer.create(addr, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = https;
        }
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        // The dispatcher thread inherits daemon status from the thread that starts the server.
        final HttpServer started = server;
        Thread starter = new Thread(started::start, "stub-server-start");
        starter.setDaemon(true);
        starter.start();
        starter.join();
        System.out.println("[stub] listening on " + (store == null ? "http" : "https") + "://" + addr.getHostString() + ":" + port);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = params(ex);
            synchronized (received) {
                received.computeIfAbsent(path, k -> new ArrayList<>()).add(Collections.unmodifiableMap(p));
            }
            System.out.println("[stub] " + ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + path);
            if (path.startsWith("/static/")) {
                serveStatic(ex, path);
                return;
            }
            Object answer = answer(path, p);
            int status = answer == null ? 404 : 200;
            if (answer == null) answer = fail("接口不存在: " + path);
            send(ex, status, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8", GSON.toJson(fail("服务器错误")).getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        form(ex.getRequestURI().getRawQuery(), p);
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8).trim();
        if (body.startsWith("{")) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                JsonElement v = e.getValue();
                p.put(e.getKey(), v.isJsonNull() ? "" : v.isJsonPrimitive() ? v.getAsString() : v.toString());
            }
        } else {
            form(body, p);
        }
        return p;
    }

    private static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), UTF_8);
            p.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private void serveStatic(HttpExchange ex, String path) throws IOException {
        if (path.endsWith(".png")) {
            send(ex, 200, "image/png", png(logo()));
        } else if (path.endsWith(".zip")) {
            send(ex, 200, "application/zip", h5Zip(initData.getOrDefault("sdk_version", "")));
        } else if (path.endsWith(".apk")) {
            send(ex, 200, "application/vnd.android.package-archive", "stub apk\n".getBytes(UTF_8));
        } else {
            send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(UTF_8));
        }
    }

    // ---- dispatch ----

    private synchronized Object answer(String path, Map<String, String> p) {
        if (path.startsWith("/api/user/verify/")) return gameVerify(p);
        if (path.equals("/api/pay/cporder")) return gameOrder(p);
        if (path.equals("/api/policy")) return ok("", map("title", "隐私政策",
                "content", "<p>本游戏仅为提供服务收集必要的信息：账号、设备标识和支付记录。</p>"
                        + "<p>我们不会向第三方出售你的个人信息。你可以随时在用户中心修改或注销账号。</p>"));
        if (!path.startsWith("/api/v1/")) return null;
        if (!APP_ID.equals(v(p, "app_id"))) return fail("应用不存在或未上线 (app_id)");
        switch (path.substring("/api/v1".length())) {
            case "/game/init":
                synchronized (initData) {
                    return ok("初始化成功", new LinkedHashMap<>(initData));
                }
            case "/game/notice":
                return ok("", map("messages", notice));
            case "/game/device":
            case "/user/device":
            case "/receive/role/info":
            case "/receive/role/register":
            case "/receive/role/login":
                return ok("已接收", map());
            case "/user/generate":
                return ok("", map("account", freeName(), "password", randomPassword()));
            case "/user/register":
                return register(p);
            case "/user/login":
                return login(p);
            case "/user/info": {
                Map<String, String> u = user(p);
                return u == null ? fail("登录已过期，请重新登录") : ok("", userData(u, v(p, "session"), false, false));
            }
            case "/user/register/mobile":
                return quickRegister(p, "mobile");
            case "/user/register/email":
                return quickRegister(p, "email");
            case "/user/mobile/bind":
                return bind(p, "mobile");
            case "/user/email/bind":
                return bind(p, "email");
            case "/user/password/modify":
                return modifyPassword(p);
            case "/user/password/reset":
                return resetPassword(p);
            case "/user/nickname/set":
                return setNickname(p);
            case "/user/realname":
                return realName(p);
            case "/user/find":
                return find(p);
            case "/security/code":
                return sendCode(p);
            case "/security/codecheck":
                return codeCheck(p);
            case "/security/captcha":
                return captcha();
            case "/pay/order/create":
                return createOrder(p);
            case "/pay/order/paystatus":
                return payStatus(p);
            default:
                return null;
        }
    }

    // ---- accounts and sessions ----

    private Map<String, String> newAccount(String name, String password) {
        Map<String, String> u = map("account", name, "password", password, "uid", String.valueOf(nextUid++),
                "nickname", name, "mobile", "", "email", "", "real_name", newAccountRealName, "session", "");
        accounts.put(name, u);
        return u;
    }

    private String newSession(Map<String, String> u) {
        String s = hex(16);
        sessions.put(s, u.get("account"));
        u.put("session", s);
        return s;
    }

    /** The account of the request's session, or null. */
    private Map<String, String> user(Map<String, String> p) {
        String name = sessions.get(v(p, "session"));
        return name == null ? null : accounts.get(name);
    }

    /** An account by its field value (field "account", "mobile", "email" or "uid"), or null. */
    private Map<String, String> findBy(String field, String value) {
        if (value.isEmpty()) return null;
        for (Map<String, String> u : accounts.values()) {
            if (value.equals(u.get(field))) return u;
        }
        return null;
    }

    /** An account by name, bound phone or bound email (what a user may type as "account"). */
    private Map<String, String> findLogin(String key) {
        Map<String, String> u = findBy("account", key);
        if (u == null) u = findBy("mobile", key);
        if (u == null) u = findBy("email", key);
        return u;
    }

    private static Map<String, String> userData(Map<String, String> u, String session, boolean isNew, boolean withPassword) {
        Map<String, String> d = map("session", session, "uid", u.get("uid"), "user_id", u.get("uid"),
                "account", u.get("account"), "nickname", u.get("nickname"), "mobile", u.get("mobile"),
                "email", u.get("email"), "real_name", u.get("real_name"), "new_user", isNew ? "1" : "0");
        if (withPassword) d.put("password", u.get("password"));
        return d;
    }

    private String freeName() {
        String name;
        do {
            name = "gw" + String.format("%06d", RND.nextInt(1_000_000));
        } while (accounts.containsKey(name));
        return name;
    }

    private static String randomPassword() {
        String chars = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 8; i++) b.append(chars.charAt(RND.nextInt(chars.length())));
        return b.toString();
    }

    private static String checkPassword(String pw) {
        return pw.matches("\\S{6,20}") ? null : "密码须为6-20位，不能含空格";
    }

    private Object register(Map<String, String> p) {
        String name = v(p, "account"), pw = v(p, "password");
        if (!name.matches("[A-Za-z0-9_]{6,20}")) return fail("账号须为6-20位字母、数字或下划线");
        if (checkPassword(pw) != null) return fail(checkPassword(pw));
        if (findLogin(name) != null) return fail("账号已存在");
        Map<String, String> u = newAccount(name, pw);
        return ok("注册成功", userData(u, newSession(u), true, false));
    }

    private Object login(Map<String, String> p) {
        String name = v(p, "account"), pw = v(p, "password");
        if (name.isEmpty() || pw.isEmpty()) return fail("请输入账号和密码");
        Map<String, String> u = findLogin(name);
        if (u == null) return fail("账号不存在");
        if (!u.get("password").equals(pw)) return fail("密码错误");
        return ok("登录成功", userData(u, newSession(u), false, false));
    }

    /** Phone or email login: checks the code, logs in the account bound to it or creates one. */
    private Object quickRegister(Map<String, String> p, String field) {
        boolean mail = field.equals("email");
        String addr = v(p, field), code = v(p, "code");
        if (!(mail ? isEmail(addr) : isPhone(addr))) return fail(mail ? "邮箱地址格式不正确" : "手机号码格式不正确");
        if (!codeOk(addr, code)) return fail("验证码错误或已过期");
        codes.remove(addr);
        Map<String, String> u = findBy(field, addr);
        boolean isNew = u == null;
        if (isNew) {
            u = newAccount(freeName(), randomPassword());
            u.put(field, addr);
        }
        return ok(isNew ? "注册成功" : "登录成功", userData(u, newSession(u), isNew, true));
    }

    private Object bind(Map<String, String> p, String field) {
        boolean mail = field.equals("email");
        Map<String, String> u = user(p);
        if (u == null) return fail("登录已过期，请重新登录");
        String addr = v(p, field), old = u.get(field);
        if (!(mail ? isEmail(addr) : isPhone(addr))) return fail(mail ? "邮箱地址格式不正确" : "手机号码格式不正确");
        if (addr.equals(old)) return fail(mail ? "该邮箱已绑定当前账号" : "该手机号已绑定当前账号");
        if (findBy(field, addr) != null) return fail(mail ? "该邮箱已被其他账号绑定" : "该手机号已被其他账号绑定");
        if (!old.isEmpty() && !codeOk(old, v(p, "old_code")))
            return fail(mail ? "原邮箱验证码错误或已过期" : "原手机验证码错误或已过期");
        if (!codeOk(addr, v(p, "code"))) return fail("验证码错误或已过期");
        codes.remove(addr);
        codes.remove(old);
        u.put(field, addr);
        return ok("绑定成功", map(field, addr));
    }

    private Object modifyPassword(Map<String, String> p) {
        Map<String, String> u = user(p);
        if (u == null) return fail("登录已过期，请重新登录");
        String old = v(p, "old_password"), pw = v(p, "new_password");
        if (old.isEmpty()) return fail("请输入原密码");
        if (!old.equals(u.get("password"))) return fail("原密码错误");
        if (checkPassword(pw) != null) return fail(checkPassword(pw));
        u.put("password", pw);
        return ok("密码修改成功", map());
    }

    private Object resetPassword(Map<String, String> p) {
        Map<String, String> u = findLogin(v(p, "account"));
        if (u == null) return fail("账号不存在");
        String code = v(p, "code"), pw = v(p, "password");
        String target = codeOk(u.get("mobile"), code) ? u.get("mobile") : codeOk(u.get("email"), code) ? u.get("email") : null;
        if (target == null) return fail("验证码错误或已过期");
        if (checkPassword(pw) != null) return fail(checkPassword(pw));
        codes.remove(target);
        u.put("password", pw);
        return ok("密码重置成功", map());
    }

    private Object setNickname(Map<String, String> p) {
        Map<String, String> u = user(p);
        if (u == null) return fail("登录已过期，请重新登录");
        String n = v(p, "nickname");
        if (n.isEmpty() || n.length() > 16) return fail("昵称须为1-16个字符");
        u.put("nickname", n);
        return ok("昵称设置成功", map("nickname", n));
    }

    private Object realName(Map<String, String> p) {
        Map<String, String> u = user(p);
        if (u == null) return fail("登录已过期，请重新登录");
        String name = v(p, "real_name"), id = v(p, "idcard");
        if (name.isEmpty()) return fail("请输入真实姓名");
        if (!id.matches("\\d{17}[\\dXx]")) return fail("身份证号码格式不正确");
        u.put("name", name);
        u.put("idcard", id.toUpperCase());
        u.put("real_name", "0");
        return ok("实名认证成功", map());
    }

    // ---- codes and captcha ----

    private static boolean isPhone(String s) {
        return s.matches("\\+?\\d{7,15}");
    }

    private static boolean isEmail(String s) {
        return s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private boolean codeOk(String target, String code) {
        String[] c = target == null || target.isEmpty() ? null : codes.get(target);
        return c != null && !code.isEmpty() && c[0].equals(code) && Long.parseLong(c[1]) > System.currentTimeMillis();
    }

    /**
     * way "sms" or "mail"/"email"; scene quick_login, bind, rebind, bind_email, rebind_email: target is the address;
     * scene unbind, unbind_email, password_reset: target is a user id, the code goes to that user's bound address.
     */
    private Object sendCode(Map<String, String> p) {
        String way = v(p, "way"), scene = v(p, "scene");
        boolean mail = way.equals("mail") || way.equals("email");
        String field = mail ? "email" : "mobile";
        String target = v(p, "target");
        if (target.isEmpty()) target = v(p, field);
        if (scene.startsWith("unbind") || scene.equals("password_reset")) {
            Map<String, String> u = findBy("uid", target);
            if (u == null) return fail("账号不存在");
            target = u.get(field);
            if (target.isEmpty()) return fail(mail ? "该账号未绑定邮箱" : "该账号未绑定手机");
        } else {
            if (target.isEmpty()) return fail(mail ? "请输入邮箱地址" : "请输入手机号码");
            if (!(mail ? isEmail(target) : isPhone(target))) return fail(mail ? "邮箱地址格式不正确" : "手机号码格式不正确");
            if (scene.startsWith("bind") || scene.startsWith("rebind")) {
                if (user(p) == null) return fail("登录已过期，请重新登录");
                if (findBy(field, target) != null) return fail(mail ? "该邮箱已被绑定" : "该手机号已被绑定");
            }
        }
        String code = String.format("%06d", RND.nextInt(1_000_000));
        codes.put(target, new String[]{code, String.valueOf(System.currentTimeMillis() + CODE_TTL_MS)});
        lastCodes.put(target, code);
        System.out.println("[stub " + (mail ? "mail" : "sms") + "] " + target + " code " + code);
        return ok("验证码已发送", map());
    }

    /** user_id (or account) + code: the code sent to that user's bound phone or email; the code stays valid. */
    private Object codeCheck(Map<String, String> p) {
        String code = v(p, "code");
        if (code.isEmpty()) return fail("请输入验证码");
        Map<String, String> u = findBy("uid", v(p, "user_id"));
        if (u == null) u = findLogin(v(p, "account"));
        boolean ok = u != null ? codeOk(u.get("mobile"), code) || codeOk(u.get("email"), code)
                : codeOk(v(p, "target"), code) || codeOk(v(p, "mobile"), code) || codeOk(v(p, "email"), code);
        return ok ? ok("验证成功", map()) : fail("验证码错误或已过期");
    }

    private Object captcha() {
        String chars = "2345679ACEFHLPU";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 4; i++) b.append(chars.charAt(RND.nextInt(chars.length())));
        String id = hex(8);
        captchas.put(id, b.toString());
        lastCaptcha = b.toString();
        String uri = "data:image/png;base64," + Base64.getEncoder().encodeToString(png(captchaImage(lastCaptcha)));
        return ok("", map("id", id, "data", uri));
    }

    private Object find(Map<String, String> p) {
        String id = v(p, "captcha_id"), code = captchas.get(id);
        if (code == null || !code.equalsIgnoreCase(v(p, "captcha_code"))) return fail("图形验证码错误");
        if (v(p, "account").isEmpty()) return fail("请输入账号");
        Map<String, String> u = findLogin(v(p, "account"));
        if (u == null) return fail("账号不存在");
        captchas.remove(id);
        return ok("", map("user_id", u.get("uid"), "account", u.get("account"),
                "mobile", maskPhone(u.get("mobile")), "email", maskEmail(u.get("email"))));
    }

    private static String maskPhone(String s) {
        return s.length() < 7 ? s : s.substring(0, 3) + "****" + s.substring(s.length() - 4);
    }

    private static String maskEmail(String s) {
        int at = s.indexOf('@');
        return at < 0 ? s : s.substring(0, Math.min(2, at)) + "***" + s.substring(at);
    }

    // ---- payment ----

    private Object createOrder(Map<String, String> p) {
        Map<String, String> u = user(p);
        if (u == null) return fail("登录已过期，请重新登录");
        if (v(p, "product_id").isEmpty()) return fail("商品ID不能为空");
        double amount;
        try {
            amount = Double.parseDouble(v(p, "amount"));
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (amount <= 0) return fail("金额错误");
        String id = "SO" + System.currentTimeMillis() + nextOrder++;
        Map<String, String> o = new LinkedHashMap<>(p);
        o.remove("sign");
        o.put("order_id", id);
        o.put("account", u.get("account"));
        o.put("pay_status", "0");
        orders.put(id, o);
        return ok("订单创建成功", map("order_id", id));
    }

    private Object payStatus(Map<String, String> p) {
        Map<String, String> u = user(p);
        if (u == null) return fail("登录已过期，请重新登录");
        Map<String, String> o = orders.get(v(p, "order_id"));
        if (o == null || !u.get("account").equals(o.get("account"))) return fail("订单不存在");
        return ok("", map("order_id", o.get("order_id"), "pay_status", o.get("pay_status")));
    }

    // ---- game server ----

    private Object gameVerify(Map<String, String> p) {
        Map<String, String> u = user(p);
        if (u == null) return gameFail("登录验证失败：session无效或已过期");
        if (!u.get("uid").equals(v(p, "uid"))) return gameFail("登录验证失败：uid与session不符");
        String gameUid = gameUsers.get(u.get("uid"));
        if (gameUid == null) {
            gameUid = String.valueOf(nextGameUid++);
            gameUsers.put(u.get("uid"), gameUid);
        }
        String token = hex(16);
        gameTokens.put(token, gameUid);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("code", 0);
        r.put("uid", gameUid);
        r.put("token", token);
        r.put("loginTime", System.currentTimeMillis() / 1000);
        r.put("needDot", 0);
        return r;
    }

    private Object gameOrder(Map<String, String> p) {
        String token = v(p, "gameToken").isEmpty() ? v(p, "token") : v(p, "gameToken");
        String gameUid = gameTokens.get(token);
        if (gameUid == null) return gameFail("下单失败：token无效");
        String userId = v(p, "userId").isEmpty() ? v(p, "user_id") : v(p, "userId");
        if (!userId.isEmpty() && !userId.equals(gameUid)) return gameFail("下单失败：用户与token不符");
        String id = "CP" + System.currentTimeMillis() + nextOrder++;
        Map<String, String> o = new LinkedHashMap<>(p);
        o.put("orderId", id);
        o.put("gameUid", gameUid);
        orders.put(id, o);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("code", 0);
        r.put("orderId", id);
        return r;
    }

    private static Map<String, Object> gameFail(String msg) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("code", 1);
        r.put("msg", msg);
        return r;
    }

    // ---- helpers ----

    private static Map<String, Object> ok(String msg, Map<String, String> data) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", 1);
        r.put("message", msg);
        r.put("data", data);
        return r;
    }

    private static Map<String, Object> fail(String msg) {
        Map<String, Object> r = ok(msg, map());
        r.put("status", 0);
        return r;
    }

    private static Map<String, String> map(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        return m;
    }

    /** A parameter, trimmed; "" when missing or sent as the text "null". */
    private static String v(Map<String, String> p, String k) {
        String s = p.get(k);
        return s == null || s.equals("null") ? "" : s.trim();
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static BufferedImage logo() {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x2E7D32));
        g.fillOval(4, 4, 88, 88);
        g.setColor(Color.WHITE);
        g.fillOval(32, 32, 32, 32);
        g.dispose();
        return img;
    }

    /** 3x5 pixel glyphs (rows top to bottom), so drawing needs no installed fonts. */
    private static final String GLYPHS = "2345679ACEFHLPU";
    private static final String[] GLYPH_BITS = {
            "111001111100111", "111001111001111", "101101111001001", "111100111001111", "111100111101111",
            "111001001001001", "111101111001111", "010101111101101", "111100100100111", "111100111100111",
            "111100111100100", "101101111101101", "100100100100111", "111101111100100", "101101101101111"};

    private static BufferedImage captchaImage(String code) {
        BufferedImage img = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xF2F2F2));
        g.fillRect(0, 0, 100, 40);
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(RND.nextInt(0xFFFFFF)));
            g.drawLine(RND.nextInt(100), RND.nextInt(40), RND.nextInt(100), RND.nextInt(40));
        }
        for (int c = 0; c < code.length(); c++) {
            String bits = GLYPH_BITS[GLYPHS.indexOf(code.charAt(c))];
            g.setColor(new Color(RND.nextInt(0x80), RND.nextInt(0x80), RND.nextInt(0x80)));
            int x0 = 8 + c * 23 + RND.nextInt(4), y0 = 5 + RND.nextInt(6);
            for (int i = 0; i < 15; i++) {
                if (bits.charAt(i) == '1') g.fillRect(x0 + (i % 3) * 5, y0 + (i / 3) * 5, 5, 5);
            }
        }
        g.dispose();
        return img;
    }

    private static byte[] h5Zip(String version) throws IOException {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>H5 SDK " + version + "</title></head>"
                + "<body><div id=\"app\"></div><script>\n"
                + "function show(){var a=document.getElementById('app');\n"
                + " if(location.hash.indexOf('#/pay')==0){var o=JSON.parse(native.getSdkOrderId());\n"
                + "  a.innerHTML='<p>订单 '+o.order+'</p><button id=\"pay\">支付</button>';\n"
                + "  document.getElementById('pay').onclick=function(){native.payResult();};}\n"
                + " else{a.innerHTML='<p>H5 SDK " + version + "</p>';}}\n"
                + "window.onhashchange=show;show();\n</script></body></html>\n";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("h5sdk/index.html"));
            zip.write(html.getBytes(UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }
}
