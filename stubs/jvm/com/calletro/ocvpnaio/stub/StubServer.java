package com.calletro.ocvpnaio.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the vendor's service side, for tests and the README's start command: the
 * root/portal server (AioData.ROOT_SERVER and AioAuthService's APIs), the planB list (/planb), the
 * built-in gate list (/gate), the seed server's /ocvpnaio/conn, /alive and /disconnect, and the
 * later version's root API used by EmptyActivity. One plain HTTP server on 127.0.0.1 (JDK
 * com.sun.net.httpserver) that keeps users, points, expiry, bonus codes and pay payloads in
 * memory and answers from them. It commands no machines: there are no real VPN nodes
 * (the connection configs it hands out point at 127.0.0.1 ports where nothing listens) and no
 * payments (a PayPal payment counts as paid only when a test puts its id in {@link #paypalPaid}).
 * <p>
 * Parameters arrive as a GET query (AioHttp) or as form fields in a POST body (RequestFactory);
 * both are read. Paths under "/alt" are a second portal on the same server (the one the planB
 * list names), served like the root; its /status always answers "ok".
 */
public class StubServer {
    public static final int PORT = 18777;
    static final long DAY_MS = 24 * 3600 * 1000L;
    static final String ALT = "/alt";
    static final int ALIVE_RATE_SECONDS = 1200;
    /** Bonus days for a first registration from a device (androidId sent) and for a referral. */
    static final int NEW_USER_BONUS_DAYS = 1, REFERRAL_BONUS_DAYS = 3;
    /** Bytes of /test.bin, the speed test's download. */
    static final int TEST_FILE_BYTES = 256 * 1024;

    // error codes as the app maps them (AccountActivity.toastError, EmptyActivity); 214: the password
    // sent is one the user had before a change. 217 and 218 are this server's own.
    public static final int E_USER_EXISTS = 211, E_NO_USER = 212, E_WRONG_PWD = 213, E_OLD_PWD = 214,
            E_PARAMS = 215, E_MAIL_EXISTS = 216;
    public static final int E_NO_BONUS = 217, E_NO_POINTS = 218;

    /** pwd is kept as the app sends it (already encoded) and compared as sent. */
    public static class User {
        public String name, pwd, email, bonusCode;
        public long expire;
        /** Bonus VIP days not yet taken with /bonususe. */
        public int bonusDays;
        public final Set<String> formerPwds = new HashSet<>();
    }

    /** One server of the list; the transient fields are its connection config. */
    public static class Server {
        public String groupId, country, city, hostName, address = "127.0.0.1";
        public boolean on = true;
        public transient int port;
        public transient String pwd = UUID.randomUUID().toString().substring(0, 8), encrep = "aes-256-cfb";

        Server(String groupId, String country, String city, String hostName, int port, boolean on) {
            this.groupId = groupId;
            this.country = country;
            this.city = city;
            this.hostName = hostName;
            this.port = port;
            this.on = on;
        }
    }

    public static class ExchangeConfig {
        public int points, vipDays, exchangeType;

        ExchangeConfig(int exchangeType, int points, int vipDays) {
            this.exchangeType = exchangeType;
            this.points = points;
            this.vipDays = vipDays;
        }
    }

    public static class PayItem {
        public String sku;
        public Map<String, Float> prices = new LinkedHashMap<>();
        public transient int days;

        PayItem(String sku, int days, float usd, float cny, float eur) {
            this.sku = sku;
            this.days = days;
            prices.put("USD", usd);
            prices.put("CNY", cny);
            prices.put("EUR", eur);
        }
    }

    /** A payload handed out by /payload: what it buys and for whom. */
    public static class Payload {
        public String user, sku, referrer, paymentId;
        public float pricePercentage = 1f;
    }

    public final int port;
    public final String base;
    final HttpServer http;
    final ExecutorService executor = Executors.newCachedThreadPool();
    final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    final AtomicInteger seq = new AtomicInteger(1000);

    // ---- knobs and state (tests read and change them) ----
    /** Every request as "METHOD path?query" plus " " and the body when there is one. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** /status at the root portal answers "ok" only while this is set. */
    public volatile boolean portalUp = true;
    /** /planb answers 503 while this is off (the gate's planB, /alt/planb, stays up). */
    public volatile boolean planbUp = true;
    /** Paths (as asked, "/alt" included) answered 200 with this text instead of their own answer. */
    public final Map<String, String> rawBodies = new ConcurrentHashMap<>();
    public volatile int freeLimitSeconds = 300;
    public final Map<String, User> users = new ConcurrentHashMap<>();
    /** Points per device (androidId), as /points and /exchange read them. */
    public final Map<String, Integer> points = new ConcurrentHashMap<>();
    /** Devices that already got the first-registration bonus. */
    public final Set<String> bonusDevices = ConcurrentHashMap.newKeySet();
    public final Map<String, Payload> payloads = new ConcurrentHashMap<>();
    /** PayPal payment ids that count as paid (no payments happen here). */
    public final Set<String> paypalPaid = ConcurrentHashMap.newKeySet();
    /** Addresses that /sendpwdreset "mailed". */
    public final List<String> mails = Collections.synchronizedList(new ArrayList<String>());
    /** Newest versionCode per package for /apkupdate. */
    public final Map<String, Integer> latestVersions = new ConcurrentHashMap<>();
    /** Filled by the constructor; tests change a server's fields, never the list. */
    public final List<Server> servers = new ArrayList<>();
    public final List<ExchangeConfig> exchangeConfigs = new ArrayList<>();
    public final List<PayItem> payItems = new ArrayList<>();
    /** The active coupon. */
    public final JsonObject coupon = new JsonObject();
    public final JsonObject announcement = new JsonObject();
    /** The remote config that /planb carries next to its "portal" list (readRemoteConfig). */
    public final JsonObject remoteConfig = new JsonObject();

    StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.port = http.getAddress().getPort();
        base = "http://127.0.0.1:" + this.port;
        int p = 20000 + (this.port % 1000) * 10;
        servers.add(new Server("us-lax", "US", "lax", "us-lax.node.stub", p + 1, true));
        servers.add(new Server("jp-tokyo", "JP", "tokyo", "jp-tokyo.node.stub", p + 2, true));
        servers.add(new Server("sg-singapore", "SG", "singapore", "sg-singapore.node.stub", p + 3, true));
        servers.add(new Server("us-dallas", "US", "dallas", "us-dallas.node.stub", p + 4, false));
        // the CN server's seed service is this stand-in (its hostName is where the app sends /ocvpnaio/conn)
        servers.add(new Server("cn-shanghai", "CN", "shanghai", "127.0.0.1", p + 5, true));
        exchangeConfigs.add(new ExchangeConfig(1, 100, 7));
        exchangeConfigs.add(new ExchangeConfig(2, 300, 30));
        exchangeConfigs.add(new ExchangeConfig(3, 900, 90));
        payItems.add(new PayItem("vip_all_1_month", 30, 4.99f, 30f, 4.5f));
        payItems.add(new PayItem("vip_all_3_month", 90, 12.99f, 78f, 11.9f));
        payItems.add(new PayItem("vip_all_6_month", 180, 22.99f, 138f, 20.9f));
        payItems.add(new PayItem("vip_all_12_month", 365, 39.99f, 240f, 36.9f));
        latestVersions.put("com.calletro.ocvpnaio", 232);
        latestVersions.put("com.calletro.ocvpnaio.allpay.archie", 12);
        coupon.addProperty("couponCode", "SAVE20");
        coupon.addProperty("pricePercentage", 0.8f);
        coupon.addProperty("durationHours", 24);
        coupon.addProperty("delayShowSeconds", 5);
        coupon.addProperty("desc", "20% off every VIP plan");
        announcement.addProperty("id", "anno-1");
        announcement.addProperty("firstRunShow", true);
        announcement.addProperty("minInstallDays", 0);
        announcement.addProperty("maxInstallDays", 36500);
        announcement.addProperty("minExpireDays", 0);
        announcement.addProperty("maxExpireDays", 1000000);
        announcement.addProperty("durationHours", 24);
        announcement.addProperty("content", "Stand-in server announcement");
        remoteConfig.add("paymentCfg", paymentCfg(false));
        remoteConfig.add("paymentCfgCn", paymentCfg(true));
        remoteConfig.addProperty("noPaymentPortal", false);
        remoteConfig.addProperty("noFreePoints", false);
        // dialogs off unless a test turns them on
        remoteConfig.addProperty("noCouponDialog", true);
        remoteConfig.addProperty("noAnnoucementDialog", true);
        remoteConfig.addProperty("ratePkgNameRemote", false);
        remoteConfig.addProperty("testFilePath", "/test.bin");
        remoteConfig.addProperty("onlyShowCn", false);
        remoteConfig.addProperty("shareTextEn", "I use this VPN, bonus code ${bonusCode}");
        remoteConfig.addProperty("shareTextCn", "\u6211\u5728\u7528\u8fd9\u4e2aVPN\uff0c\u5956\u52b1\u7801 ${bonusCode}");
        remoteConfig.addProperty("shareTextTw", "\u6211\u5728\u7528\u9019\u500bVPN\uff0c\u734e\u52f5\u78bc ${bonusCode}");
        http.createContext("/", this::handle);
        http.setExecutor(executor);
    }

    static JsonObject paymentCfg(boolean cn) {
        JsonObject o = new JsonObject();
        o.addProperty("validSecondsSinceInstall", 0);
        o.addProperty("googleWalletOn", !cn);
        o.addProperty("paypalOn", !cn);
        o.addProperty("fortumoOn", !cn);
        o.addProperty("alipayOn", cn);
        o.addProperty("cardOn", cn);
        o.addProperty("tenpayOn", cn);
        o.addProperty("bankOn", cn);
        o.addProperty("wapsWalletOn", cn);
        o.addProperty("payDownloadSource", "local");
        o.addProperty("paySourceLocal", true);
        return o;
    }

    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer(port);
        s.http.start();
        return s;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("stand-in server on " + s.base);
        Thread.currentThread().join();
    }

    /** A registered user, for tests that start logged in (pwd as the app sends it). */
    public User addUser(String name, String pwd, long expire) {
        User u = new User();
        u.name = name;
        u.pwd = pwd;
        u.expire = expire;
        u.bonusCode = "B" + seq.incrementAndGet();
        users.put(name, u);
        return u;
    }

    // ---- dispatch ----

    void handle(HttpExchange ex) throws IOException {
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String uri = ex.getRequestURI().toString();
            requests.add(ex.getRequestMethod() + " " + uri + (body.isEmpty() ? "" : " " + body));
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(body, p);
            }
            String path = ex.getRequestURI().getPath();
            if (rawBodies.containsKey(path)) {
                send(ex, 200, "text/plain; charset=utf-8", rawBodies.get(path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            boolean alt = path.equals(ALT) || path.startsWith(ALT + "/");
            if (alt) {
                path = path.substring(ALT.length());
            }
            route(ex, path, alt, p);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    void route(HttpExchange ex, String path, boolean alt, Map<String, String> p) throws IOException {
        switch (path) {
            case "/status":
                String status = alt || portalUp ? "ok" : "down";
                send(ex, 200, "text/plain; charset=utf-8", status.getBytes(StandardCharsets.UTF_8));
                return;
            case "/planb":
                JsonObject pb = remoteConfig.deepCopy();
                pb.add("portal", gson.toJsonTree(Collections.singletonList(base + ALT)));
                jsonOr503(ex, planbUp || alt ? pb : null);
                return;
            case "/gate":
                // the app puts each entry in place of the PlanB meta-data's host: /alt/planb
                json(ex, 200, obj("planbs", Collections.singletonList(base + ALT + "/")));
                return;
            case "/config":
                json(ex, 200, obj("res", b64(gson.toJson(configRes()))));
                return;
            case "/configAiong":
                json(ex, 200, obj("res", b64(gson.toJson(obj("servers", servers)))));
                return;
            case "/user/register":
                if ("true".equals(p.get("register"))) {
                    register(ex, p);
                } else {
                    login(ex, p);
                }
                return;
            case "/user/changepwd":
                changePwd(ex, p);
                return;
            case "/setMailAndPassword":
                setMailAndPassword(ex, p);
                return;
            case "/sendpwdreset":
                sendPwdReset(ex, p);
                return;
            case "/user/expire":
                userExpire(ex, p);
                return;
            case "/points":
                if (empty(p.get("androidId"))) {
                    json(ex, 200, err(E_PARAMS));
                } else {
                    json(ex, 200, obj("errCode", 0, "points", points.getOrDefault(p.get("androidId"), 0)));
                }
                return;
            case "/exchange":
                exchange(ex, p);
                return;
            case "/userbonus":
                userBonus(ex, p, false);
                return;
            case "/bonususe":
                userBonus(ex, p, true);
                return;
            case "/payitems":
                json(ex, 200, obj("payItems", gson.toJson(payItems)));
                return;
            case "/payload":
                payload(ex, p);
                return;
            case "/paypal":
                paypal(ex, p);
                return;
            case "/coupon":
                json(ex, 200, coupon);
                return;
            case "/announcement":
                json(ex, 200, announcement);
                return;
            case "/apkupdate":
                apkUpdate(ex, p);
                return;
            case "/connroot":
                conn(ex, p, find(p.get("seedServer")));
                return;
            case "/ocvpnaio/conn":
                conn(ex, p, find(hostOf(ex)));
                return;
            case "/connaiongcfg":
                connAiong(ex, p);
                return;
            case "/smartconnaiongcfg":
                smartConn(ex, p);
                return;
            case "/getAiongInitCfg":
                initCfg(ex, p);
                return;
            case "/alivelog":
            case "/ocvpnaio/alive":
            case "/disconnectroot":
            case "/ocvpnaio/disconnect":
            case "/connlog":
            case "/logcli":
            case "/logshare":
            case "/logapkupdate":
            case "/benchResult":
                // records only; the app reads nothing back
                json(ex, 200, err(0));
                return;
            case "/test.bin":
                send(ex, 200, "application/octet-stream", new byte[TEST_FILE_BYTES]);
                return;
            case "/web/perproxy/index.html":
                send(ex, 200, "text/html; charset=utf-8", ("<html><head><title>stand-in</title></head><body>"
                        + "Stand-in page of the later version (the app talks to it through window.androidWeb)."
                        + "</body></html>").getBytes(StandardCharsets.UTF_8));
                return;
            default:
                json(ex, 404, err(404));
        }
    }

    // ---- server list and connections ----

    JsonObject configRes() {
        AioRes res = new AioRes();
        res.put("US", "United States", "\u7f8e\u56fd");
        res.put("JP", "Japan", "\u65e5\u672c");
        res.put("SG", "Singapore", "\u65b0\u52a0\u5761");
        res.put("CN", "China", "\u4e2d\u56fd");
        JsonObject o = new JsonObject();
        o.addProperty("servers", gson.toJson(servers));
        o.addProperty("serverRes", gson.toJson(res));
        o.addProperty("freeLimitSeconds", freeLimitSeconds);
        o.addProperty("aliveRateSeconds", ALIVE_RATE_SECONDS);
        o.addProperty("isRateToPromoApp", false);
        o.addProperty("speedTestServerPort", port);
        o.addProperty("cnSeedSvcPort", "" + port);
        o.addProperty("exchangeConfigs", gson.toJson(exchangeConfigs));
        return o;
    }

    /** AioResServer as the app reads it: countryValues -> localeValues. */
    static class AioRes {
        Map<String, Map<String, Map<String, String>>> countryValues = new LinkedHashMap<>();

        void put(String country, String en, String zh) {
            Map<String, String> l = new LinkedHashMap<>();
            l.put("en_US", en);
            l.put("zh_CN", zh);
            countryValues.put(country, Collections.singletonMap("localeValues", l));
        }
    }

    Server find(String hostName) {
        for (Server s : servers) {
            if (s.hostName.equalsIgnoreCase(String.valueOf(hostName)) && s.on) {
                return s;
            }
        }
        return null;
    }

    static String hostOf(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        return h == null ? "" : h.replaceAll(":\\d+$", "");
    }

    /** /connroot and the seed server's /ocvpnaio/conn: SsConnConfig fields. */
    void conn(HttpExchange ex, Map<String, String> p, Server s) throws IOException {
        if (s == null) {
            json(ex, 404, err(404));
            return;
        }
        long now = System.currentTimeMillis();
        String user;
        long delay = freeLimitSeconds * 1000L;
        if (p.get("userName") != null) {
            int e = check(p.get("userName"), p.get("password"));
            if (e != 0) {
                json(ex, 200, obj("errCode", e, "pwd", ""));
                return;
            }
            User u = users.get(p.get("userName"));
            user = u.name;
            if (u.expire > now) {
                delay = u.expire - now;
            }
        } else {
            user = "guest-" + seq.incrementAndGet();
        }
        json(ex, 200, obj("errCode", 0, "port", s.port, "pwd", s.pwd, "encrep", s.encrep, "user", user,
                "expireDelay", delay));
    }

    // ---- users ----

    /** 0 when name and password (as sent) match a user, else the app's error code. */
    int check(String name, String pwd) {
        if (empty(name) || empty(pwd)) {
            return E_PARAMS;
        }
        User u = users.get(name);
        if (u == null) {
            return E_NO_USER;
        }
        if (u.pwd.equals(pwd)) {
            return 0;
        }
        return u.formerPwds.contains(pwd) ? E_OLD_PWD : E_WRONG_PWD;
    }

    JsonObject userAnswer(User u) {
        return obj("errCode", 0, "userName", u.name, "email", u.email, "userExpire", u.expire,
                "bonusCode", u.bonusCode);
    }

    void register(HttpExchange ex, Map<String, String> p) throws IOException {
        String name = p.get("userName");
        String pwd = p.get("password");
        boolean autoGen = "true".equals(p.get("autoGen"));
        if (autoGen) {
            name = "user" + seq.incrementAndGet();
            pwd = b64(UUID.randomUUID().toString().substring(0, 10));
        }
        if (empty(name) || empty(pwd)) {
            json(ex, 200, err(E_PARAMS));
            return;
        }
        String email = p.get("email");
        synchronized (users) {
            if (users.containsKey(name)) {
                json(ex, 200, err(E_USER_EXISTS));
                return;
            }
            if (!empty(email) && byMail(email) != null) {
                json(ex, 200, err(E_MAIL_EXISTS));
                return;
            }
            User u = addUser(name, pwd, System.currentTimeMillis());
            u.email = email;
            String androidId = p.get("androidId");
            if (!empty(androidId) && bonusDevices.add(androidId)) {
                u.bonusDays += NEW_USER_BONUS_DAYS;
            }
            refer(p.get("invCode"), u);
            JsonObject r = userAnswer(u);
            if (autoGen) {
                r.addProperty("userPass", pwd);
                r.addProperty("autoGenedFlag", "1");
            }
            json(ex, 200, r);
        }
    }

    void login(HttpExchange ex, Map<String, String> p) throws IOException {
        int e = check(p.get("userName"), p.get("password"));
        json(ex, 200, e != 0 ? err(e) : userAnswer(users.get(p.get("userName"))));
    }

    void changePwd(HttpExchange ex, Map<String, String> p) throws IOException {
        int e = check(p.get("userName"), p.get("password"));
        if (e == 0 && empty(p.get("newPassword"))) {
            e = E_PARAMS;
        }
        if (e != 0) {
            json(ex, 200, err(e));
            return;
        }
        User u = users.get(p.get("userName"));
        setPwd(u, p.get("newPassword"));
        json(ex, 200, userAnswer(u));
    }

    static void setPwd(User u, String pwd) {
        if (!pwd.equals(u.pwd)) {
            u.formerPwds.add(u.pwd);
            u.formerPwds.remove(pwd);
            u.pwd = pwd;
        }
    }

    void setMailAndPassword(HttpExchange ex, Map<String, String> p) throws IOException {
        int e = check(p.get("userName"), p.get("password"));
        String email = p.get("email");
        if (e == 0 && empty(email)) {
            e = E_PARAMS;
        }
        User u = users.get(String.valueOf(p.get("userName")));
        if (e == 0) {
            User other = byMail(email);
            if (other != null && other != u) {
                e = E_MAIL_EXISTS;
            }
        }
        if (e != 0) {
            json(ex, 200, err(e));
            return;
        }
        u.email = email;
        if (!empty(p.get("newPassword"))) {
            setPwd(u, p.get("newPassword"));
        }
        json(ex, 200, userAnswer(u));
    }

    User byMail(String mail) {
        for (User u : users.values()) {
            if (mail.equalsIgnoreCase(u.email) || mail.equalsIgnoreCase(u.name)) {
                return u;
            }
        }
        return null;
    }

    void sendPwdReset(HttpExchange ex, Map<String, String> p) throws IOException {
        String mail = p.get("mailAddr");
        if (empty(mail) || byMail(mail) == null) {
            json(ex, 404, err(E_NO_USER));
            return;
        }
        mails.add(mail);
        json(ex, 200, err(0));
    }

    void userExpire(HttpExchange ex, Map<String, String> p) throws IOException {
        int e = check(p.get("userName"), p.get("password"));
        json(ex, 200, e != 0 ? err(e) : obj("errCode", 0, "userExpire", users.get(p.get("userName")).expire));
    }

    static void addDays(User u, int days) {
        u.expire = Math.max(u.expire, System.currentTimeMillis()) + days * DAY_MS;
    }

    /** A bonus code of another user credits that user with referral bonus days. */
    void refer(String code, User from) {
        if (empty(code)) {
            return;
        }
        for (User u : users.values()) {
            if (code.equals(u.bonusCode) && u != from) {
                synchronized (u) {
                    u.bonusDays += REFERRAL_BONUS_DAYS;
                }
            }
        }
    }

    void exchange(HttpExchange ex, Map<String, String> p) throws IOException {
        User u = users.get(String.valueOf(p.get("userName")));
        String dev = p.get("androidId");
        ExchangeConfig cfg = null;
        for (ExchangeConfig c : exchangeConfigs) {
            if (String.valueOf(c.exchangeType).equals(p.get("exchangeType"))) {
                cfg = c;
            }
        }
        if (u == null || cfg == null || empty(dev)) {
            json(ex, 200, obj("res", "fail", "errCode", u == null ? E_NO_USER : E_PARAMS));
            return;
        }
        synchronized (points) {
            int have = points.getOrDefault(dev, 0);
            if (have < cfg.points) {
                json(ex, 200, obj("res", "fail", "errCode", E_NO_POINTS, "points", have));
                return;
            }
            points.put(dev, have - cfg.points);
        }
        addDays(u, cfg.vipDays);
        refer(p.get("bonusCode"), u);
        json(ex, 200, obj("res", "ok", "errCode", 0, "userExpire", u.expire, "points", points.get(dev),
                "bonusCode", u.bonusCode));
    }

    /** /userbonus shows the unused bonus days; /bonususe adds them to the expiry. */
    void userBonus(HttpExchange ex, Map<String, String> p, boolean use) throws IOException {
        User u = users.get(String.valueOf(p.get("userName")));
        if (u == null) {
            json(ex, 200, err(E_NO_USER));
            return;
        }
        synchronized (u) {
            if (use) {
                if (u.bonusDays <= 0) {
                    json(ex, 200, obj("errCode", E_NO_BONUS, "bonusDays", 0, "userExpire", u.expire));
                    return;
                }
                addDays(u, u.bonusDays);
                u.bonusDays = 0;
            }
            json(ex, 200, obj("errCode", 0, "bonusDays", u.bonusDays, "userExpire", u.expire,
                    "bonusCode", u.bonusCode));
        }
    }

    // ---- paying ----

    PayItem item(String sku) {
        for (PayItem i : payItems) {
            if (i.sku.equals(sku)) {
                return i;
            }
        }
        return null;
    }

    void payload(HttpExchange ex, Map<String, String> p) throws IOException {
        User u = users.get(String.valueOf(p.get("userName")));
        if (u == null || item(p.get("sku")) == null) {
            json(ex, 200, err(u == null ? E_NO_USER : E_PARAMS));
            return;
        }
        Payload pl = new Payload();
        pl.user = u.name;
        pl.sku = p.get("sku");
        pl.referrer = p.get("bonusCode");
        if (coupon.get("couponCode").getAsString().equals(p.get("couponCode"))) {
            pl.pricePercentage = coupon.get("pricePercentage").getAsFloat();
        }
        String token = "PL" + seq.incrementAndGet() + "-" + UUID.randomUUID().toString().substring(0, 8);
        payloads.put(token, pl);
        json(ex, 200, obj("errCode", 0, "payload", token, "sku", pl.sku, "pricePercentage", pl.pricePercentage));
    }

    /** A pending PayPal payment: "success" once its id is paid and its payload is this user's. */
    void paypal(HttpExchange ex, Map<String, String> p) throws IOException {
        Payload pl = payloads.get(String.valueOf(p.get("payload")));
        String id = p.get("paymentId");
        if (pl == null || !pl.user.equals(p.get("userName")) || empty(id) || !paypalPaid.contains(id)) {
            json(ex, 200, obj("res", "pending"));
            return;
        }
        User u = users.get(pl.user);
        synchronized (pl) {
            if (pl.paymentId == null) {
                pl.paymentId = id;
                addDays(u, item(pl.sku).days);
                refer(pl.referrer, u);
            } else if (!pl.paymentId.equals(id)) {
                json(ex, 200, obj("res", "used"));
                return;
            }
        }
        json(ex, 200, obj("res", "success", "userExpire", u.expire));
    }

    /** The newest ApkUpdateInfo of a package (404 for one the server does not know). */
    void apkUpdate(HttpExchange ex, Map<String, String> p) throws IOException {
        String pkg = String.valueOf(p.get("packageName"));
        Integer v = latestVersions.get(pkg);
        jsonOr404(ex, v == null ? null : obj("packageName", pkg, "versionCode", v, "fromPackageName", pkg,
                "url", "market://details?id=" + pkg, "desc", "Version " + v + " is available"));
    }

    // ---- the later version (EmptyActivity) ----

    JsonObject aiongCfg(Server s, User u, int serverIndex) {
        long now = System.currentTimeMillis();
        JsonObject tuple = obj("address", s.address, "serverIndex", serverIndex, "port", s.port,
                "quicPort", s.port + 100);
        JsonArray tuples = new JsonArray();
        tuples.add(tuple);
        JsonObject c = obj("code", 0, "desc", "", "udpValid", true, "connTs", now,
                "expireTs", u.expire > now ? u.expire : now + freeLimitSeconds * 1000L,
                "downloadTestHostname", "127.0.0.1", "downloadTestFileUrl", base + "/test.bin");
        c.add("server", gson.toJsonTree(s));
        c.add("serverTuples", tuples);
        return c;
    }

    void connAiong(HttpExchange ex, Map<String, String> p) throws IOException {
        int e = check(p.get("userName"), p.get("password"));
        if (e != 0) {
            json(ex, 200, obj("code", e, "desc", e == E_NO_USER ? "user not found" : "wrong user name or password"));
            return;
        }
        JsonObject param = gson.fromJson(String.valueOf(p.get("connParam")), JsonObject.class);
        JsonArray asked = param == null || !param.has("serverTuples")
                ? new JsonArray() : param.getAsJsonArray("serverTuples");
        for (int i = 0; i < asked.size(); i++) {
            JsonObject t = asked.get(i).getAsJsonObject();
            for (Server s : servers) {
                if (s.on && t.has("address") && s.address.equals(t.get("address").getAsString())) {
                    json(ex, 200, aiongCfg(s, users.get(p.get("userName")), t.get("serverIndex").getAsInt()));
                    return;
                }
            }
        }
        json(ex, 200, obj("code", 404, "desc", "no such server"));
    }

    /** Servers ordered by the pings the client measured (unmeasured ones last). */
    void smartConn(HttpExchange ex, Map<String, String> p) throws IOException {
        int e = check(p.get("userName"), p.get("password"));
        if (e != 0) {
            json(ex, 200, obj("code", e, "desc", "wrong user name or password"));
            return;
        }
        final Map<String, Long> pings = new HashMap<>();
        JsonObject param = gson.fromJson(String.valueOf(p.get("smartConnParam")), JsonObject.class);
        if (param != null && param.has("serverBenches")) {
            for (int i = 0; i < param.getAsJsonArray("serverBenches").size(); i++) {
                JsonObject b = param.getAsJsonArray("serverBenches").get(i).getAsJsonObject();
                pings.put(b.get("groupId").getAsString(), b.get("speedPing").getAsLong());
            }
        }
        List<Server> on = new ArrayList<>();
        for (Server s : servers) {
            if (s.on) {
                on.add(s);
            }
        }
        on.sort((a, b) -> Long.compare(pings.getOrDefault(a.groupId, Long.MAX_VALUE),
                pings.getOrDefault(b.groupId, Long.MAX_VALUE)));
        JsonArray cfgs = new JsonArray();
        for (Server s : on) {
            cfgs.add(aiongCfg(s, users.get(p.get("userName")), 1));
        }
        JsonObject r = obj("code", 0, "desc", "", "minSpeedTestBps", 1024.0);
        r.add("connCfgs", cfgs);
        json(ex, 200, r);
    }

    void initCfg(HttpExchange ex, Map<String, String> p) throws IOException {
        JsonObject info = gson.fromJson(String.valueOf(p.get("clientInfo")), JsonObject.class);
        String pkg = info != null && info.has("packageName") ? info.get("packageName").getAsString() : "";
        int own = info != null && info.has("versionCode") ? info.get("versionCode").getAsInt() : 0;
        json(ex, 200, obj("latestVersionCode", Math.max(own, latestVersions.getOrDefault(pkg, 0)),
                "updateUrl", "market://details?id=" + pkg, "notice", announcement.get("content").getAsString()));
    }

    // ---- helpers ----

    JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.add((String) kv[i], gson.toJsonTree(kv[i + 1]));
        }
        return o;
    }

    JsonObject err(int code) {
        return obj("errCode", code);
    }

    static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    void jsonOr404(HttpExchange ex, JsonObject o) throws IOException {
        json(ex, o == null ? 404 : 200, o == null ? err(404) : o);
    }

    void jsonOr503(HttpExchange ex, JsonObject o) throws IOException {
        if (o == null) {
            send(ex, 503, "text/plain", new byte[0]);
        } else {
            json(ex, 200, o);
        }
    }

    void json(HttpExchange ex, int code, JsonObject o) throws IOException {
        send(ex, code, "application/json; charset=utf-8", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
