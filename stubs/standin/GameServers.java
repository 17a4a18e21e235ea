/*
 * Stand-in for the game's servers, which cannot be had here: in-process HTTP servers (the JDK's
 * com.sun.net.httpserver) on 127.0.0.1:18765 and, over TLS, on 127.0.0.1:18766 that play
 *  - the GameCaff passport server (https, port 18766; its key and certificate are the key store that the build
 *    makes and the JVM is given as javax.net.ssl.keyStore): /api/init, guest, guest2, reg, signin, auth, fb, gms,
 *    guestbinding, guestbindgoogle2 and /api/pull (the pull-notification list);
 *  - the GameCaff pay server: /gate.php?mod=api&opt=getorder|submit;
 *  - the SDK server: /client (act Init, EnterGame, LevelUp, InsertOrder), /checkVersion with the patch
 *    files under /patch/<name>, /reportException and the token check /checkToken.
 * Answers are computed from the requests; users, sessions and orders live in memory for one start().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameServers {
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 18765;
    public static final String BASE = "http://" + HOST + ":" + PORT;
    public static final int TLS_PORT = 18766;
    /** SourceInterface.LYN_SEPARATE: the token the game checks is uid + this + sid. */
    static final String SEPARATE = "[@*L_Y_N*@]";

    // passport error codes (the client toasts msg for them; 8898 makes it sign in again)
    static final int ERR_PASSWORD = 1001, ERR_TAKEN = 1002, ERR_NO_ACCOUNT = 1003, ERR_PARAM = 1004,
            ERR_BOUND = 1005, ERR_PRODUCT = 1006, ERR_ORDER = 1007, ERR_RECEIPT = 1008, ERR_RELOGIN = 8898;

    private static GameServers running;
    // set by tests; back to these defaults on stop()
    private static int latestVersion = 1, latestStatus = 0, updateCode = 0, webStep = 0;
    private static boolean payClosed, corruptNext;
    private static final Map<String, Map<String, String>> lastForms = new HashMap<>();

    private final HttpServer server;
    private final HttpsServer tls;
    private final ExecutorService pool;

    private static class User {
        int uid;
        String username, password = "", pid = "", token = "";
    }

    private final Map<Integer, User> users = new HashMap<>();
    private final Map<String, Integer> logins = new HashMap<>();   // "dev:", "acc:", "fb:", "gg:" + id -> uid
    private final Map<String, Integer> sessions = new HashMap<>(); // sid -> uid
    private final Map<String, String[]> orders = new HashMap<>();  // order id -> {product, price, currency}
    private final Map<String, Integer> devices = new HashMap<>();  // DeviceNo -> DeviceID
    private final Map<Integer, Integer> sdkUsers = new HashMap<>(); // PUserID -> UserID
    private final Map<String, byte[]> files = new HashMap<>();     // patch files by name
    private int nextUid = 10001, nextDevice = 1, nextSdkUser = 500001, nextOrder = 1, nextRole = 1;

    public static synchronized GameServers start() {
        if (running == null) {
            try {
                running = new GameServers();
            } catch (Exception e) {
                throw new IllegalStateException("cannot listen on " + BASE + " and port " + TLS_PORT, e);
            }
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running.tls.stop(0);
            running.pool.shutdownNow();
            running = null;
        }
        latestVersion = 1;
        latestStatus = 0;
        updateCode = 0;
        webStep = 0;
        payClosed = false;
        corruptNext = false;
        lastForms.clear();
    }

    /** The SDK server's latest version and the HotfixCallBack.Status code it answers for older clients. */
    public static synchronized void setLatest(int versionCode, int status) {
        latestVersion = versionCode;
        latestStatus = status;
    }

    /** update_code of the passport's init answer: 0 none, 1 optional, 2 forced update prompt. */
    public static synchronized void setUpdateCode(int code) {
        updateCode = code;
    }

    /** The next sign-in answers this ret (32204..32300): the passport asks for a step on its web page first. */
    public static synchronized void setSigninWebStep(int ret) {
        webStep = ret;
    }

    /** While closed, InsertOrder answers code -228 (payment closed). */
    public static synchronized void setPayClosed(boolean closed) {
        payClosed = closed;
    }

    /** The next patch download is served with one byte changed, so its CRC check fails. */
    public static synchronized void corruptNextPatch() {
        corruptNext = true;
    }

    /** The form of the last request of this kind: a /client act ("Init", ...), a pay opt ("getorder",
     * "submit") or a path ("/api/guest", "/checkVersion", "/reportException", ...); null when none came. */
    public static synchronized Map<String, String> last(String what) {
        Map<String, String> f = lastForms.get(what);
        return f == null ? null : new HashMap<>(f);
    }

    private GameServers() throws Exception {
        server = HttpServer.create(new InetSocketAddress(HOST, PORT), 50);
        tls = HttpsServer.create(new InetSocketAddress(HOST, TLS_PORT), 50);
        tls.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "GameServers");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        tls.setExecutor(pool);
        tls.createContext("/api/", new Handler() {
            String answer(String path, Map<String, String> f) throws Exception {
                return passport(path.substring(5), f);
            }
        });
        server.createContext("/gate.php", new Handler() {
            String answer(String path, Map<String, String> f) throws Exception {
                lastForms.put(f.get("opt"), f);
                return "getorder".equals(f.get("opt")) ? getOrder(f) : "submit".equals(f.get("opt")) ? submit(f) : null;
            }
        });
        server.createContext("/client", new Handler() {
            String answer(String path, Map<String, String> f) throws Exception {
                lastForms.put(f.get("act"), f);
                return client(f);
            }
        });
        server.createContext("/checkVersion", new Handler() {
            String answer(String path, Map<String, String> f) throws Exception {
                return checkVersion(f);
            }
        });
        server.createContext("/checkToken", new Handler() {
            String answer(String path, Map<String, String> f) throws Exception {
                return checkToken(f.get("token"));
            }
        });
        server.createContext("/reportException", new Handler() {
            String answer(String path, Map<String, String> f) {
                return "1";
            }
        });
        server.createContext("/patch/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                patchFile(ex);
            }
        });
        patches(latestVersion);
        server.start();
        tls.start();
    }

    /** Reads the query and the form body, answers under one lock, writes the answer (null: 404). */
    private abstract class Handler implements HttpHandler {
        abstract String answer(String path, Map<String, String> f) throws Exception;

        public void handle(HttpExchange ex) throws IOException {
            String path = ex.getRequestURI().getPath();
            Map<String, String> f = new HashMap<>();
            parse(ex.getRequestURI().getRawQuery(), f);
            parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), f);
            String body;
            int code = 200;
            try {
                synchronized (GameServers.class) {
                    lastForms.put(path, f);
                    body = answer(path, f);
                }
                if (body == null) {
                    code = 404;
                    body = "not found";
                }
            } catch (Exception e) {
                code = 500;
                body = String.valueOf(e);
            }
            send(ex, code, body.getBytes(StandardCharsets.UTF_8),
                    body.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        }
    }

    private static void parse(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            try {
                into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                into.put(k, v);
            }
        }
    }

    private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
        ex.close();
    }

    // ---------------------------------------------------------------- GameCaff passport

    private String passport(String op, Map<String, String> f) throws Exception {
        switch (op) {
            case "init":
            case "pull":
                return op.equals("init") ? init(f) : pull();
            case "guest":
            case "guest2": {
                String dev = f.getOrDefault(op.equals("guest2") ? "guid" : "device_id", "");
                if (dev.isEmpty()) return error(ERR_PARAM, "Device id missing", f);
                User u = user("dev:" + dev, "");
                return signin(u, f, "Welcome, " + u.username);
            }
            case "fb":
            case "gms": {
                String id = f.getOrDefault(op.equals("fb") ? "fbid" : "id", "");
                if (id.isEmpty()) return error(ERR_PARAM, "Account id missing", f);
                User u = user((op.equals("fb") ? "fb:" : "gg:") + id, id);
                return signin(u, f, "Welcome, " + u.username);
            }
            case "reg": {
                String name = f.getOrDefault("username", ""), pw = f.getOrDefault("password", "");
                if (name.isEmpty() || pw.isEmpty()) return error(ERR_PARAM, "Please enter account and password", f);
                if (logins.containsKey("acc:" + name)) return error(ERR_TAKEN, "This account name is taken", f);
                User u = user("acc:" + name, name);
                u.username = name;
                u.password = pw;
                return signin(u, f, "Welcome, " + name);
            }
            case "signin": {
                String name = f.getOrDefault("username", ""), pw = f.getOrDefault("password", "");
                Integer uid = logins.get("acc:" + name);
                if (uid == null) return error(ERR_NO_ACCOUNT, "Account not found", f);
                User u = users.get(uid);
                // the form sends the password as typed; the automatic re-login sends md5(appid + password)
                if (!pw.equals(u.password) && !pw.equals(md5(f.getOrDefault("appid", "") + u.password)))
                    return error(ERR_PASSWORD, "Wrong password", f);
                return signin(u, f, "Welcome, " + name);
            }
            case "auth": {
                User u = users.get(toInt(f.get("uid"), 0));
                String token = f.getOrDefault("token", "");
                if (u == null || token.isEmpty() || !token.equals(u.token))
                    return error(ERR_RELOGIN, "Please sign in again", f);
                return signin(u, f, "Welcome back, " + u.username);
            }
            case "guestbinding":
            case "guestbindgoogle2": {
                boolean fb = op.equals("guestbinding");
                String id = f.getOrDefault(fb ? "fid" : "openid", ""), login = (fb ? "fb:" : "gg:") + id;
                User u = users.get(toInt(f.get("uid"), 0));
                if (u == null || id.isEmpty()) return error(ERR_PARAM, "Please sign in first", f);
                if (Integer.valueOf(u.uid).equals(logins.get(login))) return error(0, "Already bound", f);
                if (!u.pid.isEmpty()) return error(ERR_BOUND, "Only a guest account can be bound", f);
                if (logins.containsKey(login)) return error(ERR_BOUND, "This account is bound to another user", f);
                logins.put(login, u.uid);
                u.pid = id;
                return error(0, fb ? "Bound to Facebook" : "Bound to Google", f);
            }
            default:
                return null;
        }
    }

    private User user(String login, String pid) {
        Integer uid = logins.get(login);
        if (uid != null) return users.get(uid);
        User u = new User();
        u.uid = nextUid++;
        u.username = (pid.isEmpty() ? "guest" : "gc") + u.uid;
        u.pid = pid;
        users.put(u.uid, u);
        logins.put(login, u.uid);
        return u;
    }

    private String signin(User u, Map<String, String> f, String msg) throws Exception {
        String sid = random();
        sessions.put(sid, u.uid);
        u.token = random();
        JSONObject o = new JSONObject();
        synchronized (GameServers.class) {
            o.put("ret", webStep);
            webStep = 0;
        }
        o.put("msg", msg);
        o.put("uid", u.uid);
        o.put("username", u.username);
        o.put("pid", u.pid);
        o.put("passport", u.username);
        o.put("sid", sid);
        o.put("token", u.token);
        return signed(o, f);
    }

    private static String error(int ret, String msg, Map<String, String> f) throws Exception {
        JSONObject o = new JSONObject();
        o.put("ret", ret);
        o.put("msg", msg);
        return signed(o, f);
    }

    /** The sign CometPassport.processSignin checks: md5(md5(request time . time . ret . uid . username . pid . passport) . salt). */
    private static String signed(JSONObject o, Map<String, String> f) throws Exception {
        long time = System.currentTimeMillis() / 1000;
        o.put("time", time);
        String s = f.getOrDefault("time", "") + time + o.get("ret") + o.optString("uid") + o.optString("username")
                + o.optString("pid") + o.optString("passport");
        o.put("sign", md5(md5(s) + "ghjEfdgs"));
        return o.toString();
    }

    /** A known session answers ret 0 and its sid; an unknown one ret "" and sid "" (the client then clears it). */
    private String init(Map<String, String> f) throws Exception {
        String sid = f.getOrDefault("sid", "");
        boolean known = sessions.containsKey(sid);
        JSONObject o = new JSONObject();
        o.put("ret", known ? 0 : "");
        o.put("msg", "");
        o.put("sid", known ? sid : "");
        o.put("update_code", updateCode);
        o.put("update_url", "market://details?id=com.bradanix");
        o.put("update_msg", updateCode == 0 ? "" : "A new version is available.");
        return o.toString();
    }

    /** The pull-notification list (PushBean's format): one notice running from an hour ago to a day ahead. */
    private static String pull() throws Exception {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        JSONObject n = new JSONObject();
        n.put("id", 1);
        n.put("title", "GameCaff");
        n.put("body", "Your daily reward is waiting.");
        n.put("start_time", fmt.format(new Date(now - 3600000L)));
        n.put("stop_time", fmt.format(new Date(now + 86400000L)));
        n.put("time_zone", "UTC");
        n.put("url", "");
        n.put("md5", md5(n.getString("title") + n.getString("body")));
        JSONObject o = new JSONObject();
        o.put("ret", 0);
        o.put("msg", "");
        o.put("data", new JSONObject().put("notifications", new JSONArray().put(n)));
        return o.toString();
    }

    // ---------------------------------------------------------------- GameCaff pay server

    private String getOrder(Map<String, String> f) throws Exception {
        String pid = f.getOrDefault("pid", "");
        String[] price = price(pid);
        if (price == null) return payAnswer(ERR_PRODUCT, "Unknown product: " + pid, null);
        String id = String.format(Locale.US, "GC%08d", nextOrder++);
        orders.put(id, new String[]{pid, price[0], price[1]});
        return payAnswer(0, "", new JSONObject().put("order_id", id));
    }

    private String submit(Map<String, String> f) throws Exception {
        String[] order = orders.get(f.getOrDefault("orderid", ""));
        if (order == null) return payAnswer(ERR_ORDER, "Order not found", null);
        JSONObject purchase;
        try {
            purchase = new JSONObject(new JSONObject(f.get("receipt")).getString("INAPP_PURCHASE_DATA"));
        } catch (Exception e) {
            return payAnswer(ERR_RECEIPT, "Bad receipt", null);
        }
        if (!order[0].equals(purchase.optString("productId", order[0])) || f.getOrDefault("tid", "").isEmpty())
            return payAnswer(ERR_RECEIPT, "The receipt does not match the order", null);
        return payAnswer(0, "", new JSONObject().put("price", order[1]).put("currency", order[2]));
    }

    private static String payAnswer(int ret, String msg, JSONObject data) throws Exception {
        JSONObject o = new JSONObject().put("ret", ret).put("msg", msg);
        if (data != null) o.put("data", data);
        return o.toString();
    }

    /** {price, currency} of a product from the billing stand-in's catalog (/standin/catalog.json), or null. */
    private static String[] price(String sku) throws Exception {
        InputStream in = GameServers.class.getResourceAsStream("/standin/catalog.json");
        if (in == null || sku.isEmpty()) return null;
        String text;
        try {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        } finally {
            in.close();
        }
        JSONArray items = new JSONObject(text).getJSONArray("products");
        JSONObject item = null;
        for (int i = 0; i < items.length(); i++) {
            if (sku.equals(items.getJSONObject(i).getString("productId"))) item = items.getJSONObject(i);
        }
        if (item == null) return null;
        BigDecimal amount = BigDecimal.valueOf(item.getLong("price_amount_micros"), 6);
        return new String[]{amount.stripTrailingZeros().toPlainString(), item.getString("price_currency_code")};
    }

    // ---------------------------------------------------------------- SDK server

    private String client(Map<String, String> f) throws Exception {
        String act = f.getOrDefault("act", "");
        switch (act) {
            case "Init": {
                String no = f.getOrDefault("DeviceNo", "");
                if (no.isEmpty() || no.equals("null")) return "0|DeviceNo missing";
                Integer id = devices.get(no);
                if (id == null) devices.put(no, id = nextDevice++);
                return id + "|" + f.getOrDefault("GameID", "") + "|" + f.getOrDefault("SourceID", "");
            }
            case "EnterGame": {
                String role = f.getOrDefault("RoleID", "");
                return role.isEmpty() ? "R" + nextRole++ : role;
            }
            case "LevelUp":
                return "1";
            case "InsertOrder": {
                JSONObject o = new JSONObject();
                if (payClosed) {
                    o.put("code", -228).put("msg", "Payment is closed");
                } else if (f.getOrDefault("UserID", "").isEmpty()) {
                    o.put("code", -1).put("msg", "Please sign in first");
                } else {
                    o.put("code", 0).put("order", String.format(Locale.US, "SO%s%06d", f.get("GameID"), nextOrder++));
                }
                return o.toString();
            }
            case "reportException":
                return "1";
            default:
                return "0|unknown act " + act;
        }
    }

    /** code|PUserID|username|time|UserID for a uid + SEPARATE + sid the passport issued, else 0|reason. */
    private String checkToken(String token) {
        int i = token == null ? -1 : token.indexOf(SEPARATE);
        if (i < 0) return "0|token missing";
        Integer uid = sessions.get(token.substring(i + SEPARATE.length()));
        if (uid == null || !token.substring(0, i).equals(String.valueOf(uid))) return "0|invalid token";
        Integer userId = sdkUsers.get(uid);
        if (userId == null) sdkUsers.put(uid, userId = nextSdkUser++);
        return "1|" + uid + "|" + users.get(uid).username + "|" + System.currentTimeMillis() / 1000 + "|" + userId;
    }

    private String checkVersion(Map<String, String> f) throws Exception {
        int have = toInt(f.get("VersionCode"), -1);
        if (have < 0) return new JSONObject().put("code", 1).put("msg", "VersionCode missing").toString();
        JSONObject data = new JSONObject();
        if (have >= latestVersion) {
            data.put("status", -1);
        } else {
            CRC32 all = new CRC32();
            JSONArray list = new JSONArray();
            for (String name : patches(latestVersion)) {
                byte[] b = files.get(name);
                all.update(b);
                CRC32 crc = new CRC32();
                crc.update(b);
                list.put(new JSONObject().put("url", BASE + "/patch/" + name).put("name", name).put("size", b.length)
                        .put("type", name.startsWith("res") ? 1 : name.startsWith("code") ? 2 : 3).put("crc", crc.getValue()));
            }
            boolean market = latestStatus % 4 >= 2; // 2, 3, 6, 7: go to the market, no patches
            data.put("status", latestStatus).put("VersionCode", latestVersion).put("VersionName", "1.0." + latestVersion)
                    .put("Crc32", all.getValue()).put("url", "market://details?id=com.bradanix")
                    .put("patches", market ? new JSONArray() : list);
        }
        return new JSONObject().put("code", 0).put("data", data).toString();
    }

    /** The patch files of a version, made once from small data: delete list, resource zip, code zip. */
    private List<String> patches(int v) throws IOException {
        String del = "del_" + v + ".txt", res = "res_" + v + ".zip", code = "code_" + v + ".zip";
        if (!files.containsKey(res)) {
            // PatchUtil.readDeleteList: first line the count, then one path a line
            // (assets/bin/Data/... leave the code, the others the assetbundles dir)
            files.put(del, ("2\npatch_" + (v - 1) + ".txt\nassets/bin/Data/version_" + (v - 1) + ".txt\n")
                    .getBytes(StandardCharsets.UTF_8));
            files.put(res, zip("patch_" + v + ".txt", "resources of version " + v + "\n"));
            files.put(code, zip("version_" + v + ".txt", "code of version " + v + "\n"));
        }
        return Arrays.asList(del, res, code);
    }

    private static byte[] zip(String name, String content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        zip.close();
        return bytes.toByteArray();
    }

    /** GET/HEAD /patch/<name>, honouring "Range: bytes=N-" so a download can resume. */
    private void patchFile(HttpExchange ex) throws IOException {
        ex.getRequestBody().readAllBytes();
        byte[] b;
        synchronized (GameServers.class) {
            b = files.get(ex.getRequestURI().getPath().substring("/patch/".length()));
            if (b != null && corruptNext) {
                b = b.clone();
                b[b.length / 2] ^= 0x5a;
                corruptNext = false;
            }
        }
        if (b == null) {
            send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8), "text/plain");
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = range != null && range.matches("bytes=\\d+-") ? toInt(range.substring(6, range.length() - 1), 0) : 0;
        if (from > 0 && from < b.length) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (b.length - 1) + "/" + b.length);
            send(ex, 206, Arrays.copyOfRange(b, from, b.length), "application/octet-stream");
        } else {
            send(ex, 200, b, "application/octet-stream");
        }
    }

    // ---------------------------------------------------------------- helpers

    private static int toInt(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return dflt;
        }
    }

    private static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
