// Stand-in for the SDK's backend servers (the https hosts GlobalConfig builds under <SLD>.<TLD>:
// gpassport, gsupport, gabres, gfbapps, gstore, geventsapi, gcollectdata, vgm). It serves HTTPS on
// 127.0.0.1:443 with the build's keytool certificate and answers every path the SDK calls, computed
// from the request: signatures are checked the way the SDK signs, ids are derived from the input.
package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Start with {@link #start()} (idempotent; a later start, e.g. from another Robolectric sandbox,
 * takes the port over), stop with {@link #stop()}. {@link #requests(String)} gives the fields each
 * path received, {@link #setFailing(String, boolean)} makes a path answer HTTP 503,
 * {@link #addLogTask(String, String, String)} asks a user's device for its logs and
 * {@link #uploadedLogs()} holds the log files uploaded in full. The server's settings:
 * {@link #setLatestVersion(String)}, {@link #setCustomDialogRule(int)}, {@link #setNeedComplete(String, boolean)}.
 */
public class BackendServer {
    private static final String SERVER_KEY = "backend.BackendServer.instance";
    private static final String SECRET = "$SECRET";
    private static final Gson GSON = new Gson();
    /** The error code of a normal-account login with a wrong password or an unknown account. */
    private static final int NORMAL_LOGIN_FAILED = -900209;

    /** Fields of the signed paths, in the order the SDK concatenates them. */
    private static final Map<String, List<String>> SIGNS = new HashMap<>();

    static {
        sign("direct_login", "gpid", "gameCode", "timeStamp", SECRET);
        sign("login/sdk_login", "loginName", "loginPwd", "gameCode", "timeStamp", SECRET);
        sign("register/sdk_register", "loginName", "loginPwd", "gameCode", "timeStamp", SECRET);
        sign("facebook/sdk_login", "appId", "businessToken", "accessToken", "gameCode", "timeStamp", SECRET);
        sign("google/sdk_login", "code", "idToken", "gameCode", "timeStamp", SECRET);
        sign("twitter/sdk_login", "authToken", "authSecret", "gameCode", "timeStamp", SECRET);
        sign("line/sdk_login", "accessToken", "gameCode", "timeStamp", SECRET);
        sign("naver/sdk_login", "accessToken", "gameCode", "timeStamp", SECRET);
        sign("migrate_code", "code", "loginId", "gameCode", "timeStamp", SECRET);
        sign("facebook/sdk_bind", "appId", "businessToken", "accessToken", "uid", "loginToken", "gameCode", "timeStamp", SECRET);
        sign("google/sdk_bind", "code", "idToken", "uid", "loginToken", "gameCode", "timeStamp", SECRET);
        sign("twitter/sdk_bind", "authToken", "authSecret", "uid", "loginToken", "gameCode", "timeStamp", SECRET);
        sign("line/sdk_bind", "accessToken", "uid", "loginToken", "gameCode", "timeStamp", SECRET);
        sign("naver/sdk_bind", "accessToken", "uid", "loginToken", "gameCode", "timeStamp", SECRET);
        for (String platform : new String[]{"facebook", "google", "twitter", "line", "naver"}) {
            sign(platform + "/sdk_unbind", "uid", "loginToken", "gameCode", "timeStamp", SECRET);
        }
        sign("add_server", "loginName", "uid", "gameCode", "timeStamp", SECRET);
        sign("game_verify", "gameId", "timeStamp", SECRET);
        sign("install_info", "gameId", "gameCode", "timeStamp", SECRET);
        sign("startup_login_cv", "gameId", "gameCode", "timeStamp", SECRET);
        sign("login/dirLogin", "uid", "loginToken", "gameCode", "timeStamp", SECRET);
        sign("google_play/submit", SECRET, "gameId", "serverId", "loginAccount", "productId", "cpOrderId", "localMoney", "localCurrency", "timeStamp");
        sign("google_play/submitAsync", SECRET, "gameId", "serverId", "loginAccount", "productId", "cpOrderId", "localMoney", "localCurrency", "timeStamp");
        sign("sdkLog/getConfig", "gameId", "uid", "timeStamp", SECRET);
        sign("sdkLog/upload", "gameId", "uid", "timeStamp", SECRET);
    }

    private static final Map<String, List<Map<String, String>>> RECEIVED = new ConcurrentHashMap<>();
    private static final Set<String> FAILING = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /** uid of a login key -> bound platforms. */
    private static final Map<String, Set<String>> BINDS = new ConcurrentHashMap<>();
    private static final Set<String> KNOWN_USERS = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /** uid of a registered normal account -> its password. */
    private static final Map<String, String> PASSWORDS = new ConcurrentHashMap<>();
    /** uids whose account must be completed after login. */
    private static final Set<String> NEED_COMPLETE = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /** The game's latest version in the store; null: the version each request gives. */
    private static volatile String latestVersion;
    /** When the custom dialog shows: 1 after login, 2 on entering a server. */
    private static volatile int customDialogRule = 1;
    private static final Set<String> CLEARED_RED_POINTS = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /** uid -> {mode, gameLogPath} of a log task. */
    private static final Map<String, String[]> LOG_TASKS = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> UPLOADING = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> UPLOADED = new ConcurrentHashMap<>();

    private static void sign(String path, String... fields) {
        SIGNS.put(path, Arrays.asList(fields));
    }

    public static synchronized void start() {
        Object previous = System.getProperties().get(SERVER_KEY);
        if (previous instanceof HttpServer) {
            ((HttpServer) previous).stop(0);
        }
        try {
            String trustStore = System.getProperty("javax.net.ssl.trustStore", "target/trust.jks");
            File keyStoreFile = new File(System.getProperty("backend.keystore",
                    new File(new File(trustStore).getAbsoluteFile().getParentFile(), "server.jks").getPath()));
            KeyStore keyStore = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(keyStoreFile)) {
                keyStore.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, "changeit".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", BackendServer::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            System.getProperties().put(SERVER_KEY, server);
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in could not start", e);
        }
    }

    public static synchronized void stop() {
        Object server = System.getProperties().remove(SERVER_KEY);
        if (server instanceof HttpServer) {
            ((HttpServer) server).stop(0);
        }
    }

    /** The fields (query, form and multipart text fields) each request to path carried, oldest first. */
    public static List<Map<String, String>> requests(String path) {
        List<Map<String, String>> list = RECEIVED.get(path);
        return list == null ? new ArrayList<Map<String, String>>() : new ArrayList<>(list);
    }

    public static void setFailing(String path, boolean failing) {
        if (failing) {
            FAILING.add(path);
        } else {
            FAILING.remove(path);
        }
    }

    public static void setLatestVersion(String version) {
        latestVersion = version;
    }

    public static void setCustomDialogRule(int rule) {
        customDialogRule = rule;
    }

    public static void setNeedComplete(String uid, boolean needComplete) {
        if (needComplete) {
            NEED_COMPLETE.add(uid);
        } else {
            NEED_COMPLETE.remove(uid);
        }
    }

    /** The next log-config request of this uid asks for its logs (mode "1" = wifi only). */
    public static void addLogTask(String uid, String mode, String gameLogPath) {
        LOG_TASKS.put(uid, new String[]{mode, gameLogPath});
    }

    /** uploadId -> the file assembled from its chunks, once every byte arrived. */
    public static Map<String, byte[]> uploadedLogs() {
        return new HashMap<>(UPLOADED);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/", "");
        byte[] body = readAll(exchange.getRequestBody());
        Map<String, String> fields = new LinkedHashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        parseQuery(exchange.getRequestURI().getRawQuery(), fields);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            parseMultipart(body, contentType, fields, files);
        } else if (body.length > 0) {
            parseQuery(new String(body, StandardCharsets.UTF_8), fields);
        }
        RECEIVED.computeIfAbsent(path, k -> Collections.synchronizedList(new ArrayList<Map<String, String>>())).add(new LinkedHashMap<>(fields));
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        fields.put("_host", host.substring(host.indexOf('.') + 1));
        fields.put("_range", exchange.getRequestHeaders().getFirst("Content-Range"));
        try {
            if (FAILING.contains(path)) {
                send(exchange, 503, "text/plain", "unavailable");
            } else if (path.endsWith(".html") || path.startsWith("center/servicePrivicy/")) {
                send(exchange, 200, "text/html; charset=utf-8", page(path));
            } else if (path.equals("login/dirLogin")) {
                dirLogin(exchange, fields);
            } else if (path.startsWith("static/")) {
                send(exchange, 200, path.endsWith(".css") ? "text/css" : "application/javascript", staticFile(path));
            } else if (path.equals("ps.gif")) {
                send(exchange, 200, "application/json", GSON.toJson(ok(null)));
            } else {
                String secret = secretOf(fields.get("gameId"));
                Map<String, Object> answer = signOk(path, fields, secret) ? answer(path, fields, files, secret) : fail(2, "sign error");
                send(exchange, answer == null ? 404 : 200, "application/json", answer == null ? "{}" : GSON.toJson(answer));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", e.toString());
        }
    }

    private static Map<String, Object> answer(String path, Map<String, String> f, Map<String, byte[]> files, String secret) {
        switch (path) {
            case "direct_login":
                return login(f, "guest", f.get("gpid"), "ANYNOMOUS_TYPE", secret);
            case "login/sdk_login":
                return f.get("loginPwd") == null || !f.get("loginPwd").equals(PASSWORDS.get(uidOf("normal", f.get("loginName"))))
                        ? map("result", 0, "code", 0, "error_code", NORMAL_LOGIN_FAILED, "msg", "wrong account or password", "data", map())
                        : login(f, "normal", f.get("loginName"), "NORMAL_TYPE", secret);
            case "register/sdk_register":
                return KNOWN_USERS.contains(uidOf("normal", f.get("loginName"))) ? fail(0, "account exists") : register(f, secret);
            case "facebook/sdk_login":
            case "line/sdk_login":
            case "naver/sdk_login":
                return login(f, platformOf(path), f.get("accessToken"), platformOf(path).toUpperCase() + "_TYPE", secret);
            case "google/sdk_login":
                return login(f, "google", f.get("idToken"), "GOOGLE_TYPE", secret);
            case "twitter/sdk_login":
                return login(f, "twitter", f.get("authToken"), "TWITTER_TYPE", secret);
            case "migrate_code":
                return login(f, "migrate", f.get("code") + f.get("pw"), "ANYNOMOUS_TYPE", secret);
            case "add_server":
                return ok(map("serverId", f.get("gameServerId"), "roleId", f.get("roleId"), "uid", f.get("uid")));
            case "game_verify":
                return ok(map("version", "1", "gameId", f.get("gameId")));
            case "install_info":
                return ok(map("afid", f.get("afid"), "installId", md5(f.get("gameId") + f.get("device") + f.get("afid"))));
            case "startup_login_cv":
                return update(f);
            case "sdkInit":
                return ok(map("RULE_STYLE", 1, "CUSTOM_DIALOG", customDialogRule));
            case "sdkInit/enterServer":
                return ok(map("sdkPopup", popupConfig(f)));
            case "sdkDialog/getInfo":
                return ok(dialogConfig(f));
            case "sdkDialog/showCallback":
            case "game_message/collect_token":
            case "game_message/open_times":
            case "events/track":
            case "events/web_operation":
                return ok(null);
            case "sdkReview/getConfig":
                return ok(map("title", "Enjoying the game?", "content", "Rate us", "confirm_text", "Rate", "cancel_text", "Later",
                        "url", "https://gsupport." + domainOf(f) + "/review.html",
                        "events", Collections.singletonList(map("key", "level_up", "value", "10"))));
            case "river_sdk/execute":
                return execute(f);
            case "webview_op/pull":
                return ok(map("preload", 1, "htmls", Arrays.asList("/platform/passport.html", "/platform/support.html"),
                        "lists", Arrays.asList(map("url", "https://gabres." + domainOf(f) + "/static/sdk.css", "type", "text/css"),
                                map("url", "https://gabres." + domainOf(f) + "/static/sdk.js", "type", "application/javascript"))));
            case "common/time":
                return ok(map("time", System.currentTimeMillis() / 1000));
            case "ingame/get_twitter_content":
                return ok(map("TITLE", "Share", "LINK", "https://gfbapps." + domainOf(f) + "/share/" + f.get("roleId"),
                        "THUMB", "https://gfbapps." + domainOf(f) + "/static/thumb.png", "DESCRIPTION", "Come and play",
                        "TOKEN", md5(f.get("roleId") + f.get("timestamp") + (files.containsKey("pic") ? files.get("pic").length : 0))));
            case "ingame/get_twitter_reward":
            case "ingame/get_facebook_reward":
            case "ingame/get_kakao_reward":
                return ok(map("award", md5(path + f.get("roleId") + f.get("serverCode"))));
            case "isMobileOpen2":
                return f.get("cpProductId") != null && f.get("cpProductId").startsWith("web_") ? ok(map("open", 1)) : fail(0, "closed");
            case "google_play/submit":
            case "google_play/submitAsync":
            case "one_store/submit":
                return f.get("productId") == null || f.get("productId").isEmpty() ? fail(0, "no product")
                        : ok(map("orderId", "SDK" + md5(f.get("userId") + f.get("productId") + f.get("cpOrderId") + f.get("timeStamp")).substring(0, 16)));
            case "google_play/callback":
            case "google_play/callbackAsync":
            case "one_store/callback_v5":
                return deliver(f);
            case "sdkLog/getConfig":
                return logConfig(f, secret);
            case "sdkLog/upload":
                return logChunk(f, files.get("body"), secret);
            default:
                if (path.endsWith("/sdk_bind") || path.endsWith("/sdk_unbind")) {
                    return bind(f, platformOf(path), path.endsWith("/sdk_bind"), secret);
                }
                return null;
        }
    }

    private static Map<String, Object> login(Map<String, String> f, String platform, String loginKey, String userType, String secret) {
        if (loginKey == null || loginKey.isEmpty()) {
            return fail(0, "missing login id");
        }
        String uid = uidOf(platform, loginKey);
        boolean first = KNOWN_USERS.add(uid);
        String account = "normal".equals(platform) ? loginKey : platform + "_" + uid;
        Map<String, Object> data = map("UID", uid, "LOGIN_ACCOUNT", account, "DISPLAY_NAME", account,
                "LOGIN_TOKEN", md5(uid + secret), "GAME_TOKEN", md5(uid + f.get("gameId") + secret),
                "TIMESTAMP", f.get("timeStamp"), "SID", "1", "PID", f.get("gameId"), "USER_TYPE", userType,
                "LOGIN_UNIQUEID", md5(uid), "FIRST_PLAY", first ? "1" : "0", "NEED_COMPLETE", NEED_COMPLETE.contains(uid) ? "1" : "0", "REMARK", "");
        if (!"normal".equals(platform) && !"guest".equals(platform) && !"migrate".equals(platform)) {
            BINDS.computeIfAbsent(uid, k -> new HashSet<String>()).add(platform);
        }
        data.putAll(bindState(uid));
        return ok(data);
    }

    private static Map<String, Object> register(Map<String, String> f, String secret) {
        Map<String, Object> answer = login(f, "normal", f.get("loginName"), "NORMAL_TYPE", secret);
        if (Integer.valueOf(1).equals(answer.get("result"))) {
            PASSWORDS.put(uidOf("normal", f.get("loginName")), String.valueOf(f.get("loginPwd")));
        }
        return answer;
    }

    /** Against the version the request gives: a newer latest version is to be downloaded from the store. */
    private static Map<String, Object> update(Map<String, String> f) {
        String latest = latestVersion == null ? f.get("version") : latestVersion;
        boolean newer = Long.parseLong(latest) > Long.parseLong(f.get("version"));
        return ok(map("UPDATE", newer ? "1" : "0", "VERSION", latest,
                "DOWNLOAD_URL", newer ? "https://gstore." + domainOf(f) + "/download/" + f.get("gameId") + "/" + latest : ""));
    }

    private static Map<String, Object> bind(Map<String, String> f, String platform, boolean bind, String secret) {
        String uid = f.get("uid");
        if (uid == null || !md5(uid + secret).equals(f.get("loginToken"))) {
            return fail(0, "not logged in");
        }
        Set<String> bound = BINDS.computeIfAbsent(uid, k -> new HashSet<String>());
        if (bind ? !bound.add(platform) : !bound.remove(platform)) {
            return fail(0, bind ? "already bound" : "not bound");
        }
        return ok(bindState(uid));
    }

    private static Map<String, Object> bindState(String uid) {
        Set<String> bound = BINDS.getOrDefault(uid, Collections.<String>emptySet());
        Map<String, Object> data = new LinkedHashMap<>();
        String[][] keys = {{"google", "GP"}, {"facebook", "FB"}, {"twitter", "TW"}, {"line", "LINE"}, {"naver", "NAVER"}};
        for (String[] key : keys) {
            boolean isBound = bound.contains(key[0]);
            data.put("IS_BIND_" + key[1], isBound ? "1" : "0");
            data.put(key[1] + "_NAME", isBound ? key[0] + "_" + uid : "");
            data.put(key[1] + "_ACCOUNT", isBound ? key[0] + "_" + uid : "");
        }
        return data;
    }

    /** Two ads for "add_server" (one current, one long over) and one for another event. */
    private static Map<String, Object> popupConfig(Map<String, String> f) {
        long now = System.currentTimeMillis();
        String id = md5(f.get("gameId") + f.get("uid")).substring(0, 6);
        return map("popupLink", "https://gsupport." + domainOf(f) + "/platform/popup.html?uid=" + f.get("uid"),
                "maxTimesInDay", 3, "showInterval", 0, "autoDismiss", 10,
                "adList", Arrays.asList(
                        map("popupId", id + "1", "eventName", "add_server", "adStartTime", now - 86400000L, "adEndTime", now + 86400000L),
                        map("popupId", id + "2", "eventName", "add_server", "adStartTime", now - 172800000L, "adEndTime", now - 86400000L),
                        map("popupId", id + "3", "eventName", "level_up", "adStartTime", now - 86400000L, "adEndTime", now + 86400000L)));
    }

    private static Map<String, Object> dialogConfig(Map<String, String> f) {
        String role = f.get("roleName") == null ? "" : f.get("roleName");
        return map("isShow", 1, "showDelay", 0, "dialogConfig", map(
                "title", map("text", "Notice", "textColor", "#FFFFFF", "bgColor", "#3366CC"),
                "content", map("text", "Welcome back " + role + " to server " + f.get("serverId"), "textColor", "#222222", "bgColor", "#FFFFFF"),
                "btnConfirm", map("text", "Open", "action", "openWebview", "link", "https://gsupport." + domainOf(f) + "/platform/support.html"),
                "btnCancel", map("text", "Close", "action", "close")));
    }

    private static Map<String, Object> execute(Map<String, String> f) {
        String action = f.get("action");
        Map<String, Object> params = f.get("params") == null ? null : GSON.fromJson(f.get("params"), Map.class);
        if (f.get("game_id") == null || params == null) {
            return fail(1, "missing game_id or params");
        }
        String user = params.get("user") + "/" + params.get("device");
        if ("get_sdk_param".equals(action)) {
            String support = "https://gsupport." + domainOf(f) + "/platform/support.html";
            List<Object> functions = new ArrayList<>();
            String[][] items = {{"user_center", "webview", "User center", support}, {"support", "browser", "Support", support},
                    {"bind_award", "webview", "Bind award", support}, {"custom", "webview", "News", support}};
            for (int i = 0; i < items.length; i++) {
                String configId = f.get("game_id") + "_" + (i + 1);
                functions.add(map("FUNCTION_NAME", items[i][2], "FUNCTION_LANG_NAME", map("en", items[i][2], "ja", items[i][2]),
                        "HAS_RED_POINT", i % 2 == 0 && !CLEARED_RED_POINTS.contains(user + configId) ? "1" : "0",
                        "FUNCTION_ICON", "", "FUNCTION_TYPE", items[i][0], "FUNCTION_OPEN", items[i][1],
                        "FORWARD_LINK", items[i][3], "FUNCTION_CONFIG_ID", configId));
            }
            return ok(map("sdk_state", "1", "sdk_url", support, "sdk_bg_url", "", "sdk_icon", "", "function_lists", functions));
        }
        if ("clear_red_point".equals(action)) {
            if (params.get("config_id") == null) {
                return fail(0, "missing config_id");
            }
            CLEARED_RED_POINTS.add(user + params.get("config_id"));
            return ok(null);
        }
        return fail(0, "unknown action " + action);
    }

    private static Map<String, Object> deliver(Map<String, String> f) {
        String purchase = f.containsKey("purchaseData") ? f.get("purchaseData") : f.get("txid");
        if (purchase == null || !purchase.trim().startsWith("{")) {
            return fail(0, "bad purchase data");
        }
        Map<?, ?> data = GSON.fromJson(purchase, Map.class);
        String money = String.valueOf(f.get("localMoney"));
        long micros = money.matches("\\d+") ? Long.parseLong(money) : 0;
        return ok(map("money", String.valueOf(micros / 1000000.0), "orderId", data.get("orderId"), "productId", data.get("productId")));
    }

    private static Map<String, Object> logConfig(Map<String, String> f, String secret) {
        String[] task = LOG_TASKS.remove(String.valueOf(f.get("uid")));
        if (task == null) {
            return ok(map("upload", 0));
        }
        String taskId = md5(f.get("uid") + f.get("timeStamp")).substring(0, 8);
        String uploadId = "UP" + md5(taskId + f.get("device")).substring(0, 12);
        return ok(map("upload", 1, "uploadId", uploadId, "token", md5(uploadId + secret),
                "config", map("mode", task[0], "taskId", taskId, "gameLogPath", task[1],
                        "sign", md5(f.get("gameId") + f.get("uid") + task[0] + taskId + task[1]))));
    }

    /** One chunk (multipart field "body") written at its Content-Range "bytes start-end/length". */
    private static Map<String, Object> logChunk(Map<String, String> f, byte[] chunk, String secret) {
        String uploadId = f.get("uploadId");
        Matcher range = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(String.valueOf(f.get("_range")));
        if (chunk == null || uploadId == null || !md5(uploadId + secret).equals(f.get("token"))) {
            return fail(0, "bad upload token");
        }
        if (!range.matches() || Long.parseLong(range.group(2)) - Long.parseLong(range.group(1)) + 1 != chunk.length) {
            return fail(0, "bad range");
        }
        int start = Integer.parseInt(range.group(1));
        int length = Integer.parseInt(range.group(3));
        byte[] file = UPLOADING.computeIfAbsent(uploadId, k -> new byte[length]);
        System.arraycopy(chunk, 0, file, start, chunk.length);
        if (start + chunk.length == length) {
            UPLOADED.put(uploadId, UPLOADING.remove(uploadId));
        }
        return ok(map("part", f.get("partNumber"), "token", f.get("token")));
    }

    private static void dirLogin(HttpExchange exchange, Map<String, String> f) throws IOException {
        String forward = f.get("forward");
        if (signOk("login/dirLogin", f, secretOf(f.get("gameId"))) && forward != null) {
            exchange.getResponseHeaders().set("Location", forward);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        } else {
            send(exchange, 200, "text/html; charset=utf-8", "<html><head><title>login failed</title></head><body>login failed</body></html>");
        }
    }

    private static String page(String path) {
        return "<html><head><title>" + path + "</title><script>function onInit(d){document.title=JSON.stringify(d)}</script></head><body>"
                + "<h1>" + path + "</h1>"
                + "<button onclick=\"sdkCtrl.initPageInfo('{&quot;callback&quot;:&quot;onInit&quot;}')\">info</button>"
                + "<button onclick=\"sdkCtrl.copyText('{&quot;content&quot;:&quot;abc&quot;}')\">copy</button>"
                + "<button onclick=\"window.sdkCtrl.closeWebview()\">close</button></body></html>";
    }

    public static String staticFile(String path) {
        // Any path ending in .css gets the same one-rule stylesheet, and every other static path
        // gets the same one-line script, whatever file the path names, unlike a static file host,
        // which serves the file stored at that path.
        return path.endsWith(".css") ? "body{color:#333}" : "var sdk=1;";
    }

    private static boolean signOk(String path, Map<String, String> f, String secret) {
        List<String> parts = SIGNS.get(path);
        if (parts == null) {
            return true;
        }
        StringBuilder raw = new StringBuilder();
        for (String part : parts) {
            raw.append(SECRET.equals(part) ? secret : f.containsKey(part) ? f.get(part) : "null");
        }
        return md5(raw.toString()).equals(f.get("sign"));
    }

    /** The registered game's secret: the one in the game's SDK settings. */
    private static String secretOf(String gameId) {
        try {
            Object config = Class.forName("com.lanrato.riversdk.core.config.SDKConfig").newInstance();
            Field product = config.getClass().getField("PRODUCTID");
            return gameId == null || gameId.equals(product.get(config)) ? (String) config.getClass().getField("SECRETKEY").get(config) : "";
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }

    private static String uidOf(String platform, String loginKey) {
        return String.valueOf(Long.parseLong(md5(platform + ":" + loginKey).substring(0, 12), 16) % 100000000L + 100000000L);
    }

    private static String platformOf(String path) {
        return path.substring(0, path.indexOf('/'));
    }

    private static String domainOf(Map<String, String> f) {
        return f.get("_host");
    }

    private static Map<String, Object> ok(Object data) {
        return map("result", 1, "code", 1, "msg", "ok", "data", data);
    }

    private static Map<String, Object> fail(int code, String msg) {
        return map("result", 0, "code", code, "msg", msg);
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private static String md5(String raw) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(raw.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void parseQuery(String query, Map<String, String> into) throws IOException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static void parseMultipart(byte[] body, String contentType, Map<String, String> fields, Map<String, byte[]> files) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (split < 0 || nameAt < 0 || nameAt > split) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(split + 4, part.length() - 2);
            if (part.substring(0, split).contains("filename=")) {
                files.put(name, value.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                fields.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
