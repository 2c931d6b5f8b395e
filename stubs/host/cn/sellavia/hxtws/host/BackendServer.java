package cn.sellavia.hxtws.host;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's backend server (accounts, profiles, records, prescriptions, app updates),
 * which cannot be reached from here. JDK HttpServer, data kept in memory. Every request is a JSON
 * POST answered with {"Code","Msg","Data"}; Code 0 = done. A verification code is random and is also
 * returned in the code request's Data, since this server is the SMS / mail gateway as well. The login
 * reply carries the session token in the "token" response header; later calls must send it back in
 * the "token" request header. Run it with {@code main [port]} (default 8080); tests use start/stop.
 */
public class BackendServer {
    private static final String[] OPEN = {"sms/code", "mail/code", "login", "app/version", "app/file", "org/list"};
    private static final String[] DISEASES = {"Otitis media", "Tinnitus", "Vertigo", "Diabetes", "Hypertension"};

    /** A user account; the field names are the JSON keys of the app's user info. */
    static class User {
        String uid, name, sex, age, phone, wx_unionid, wx_nickname, wx_sex, wx_headimagurl, province, city, serviceStaffId;
        boolean wornFlag;
        long associatedOrgId = 101;
        transient String mail, password, openid, birthDate;
        transient Map<String, Boolean> medical = new HashMap<>();
    }

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();       // account -> code
    private final Map<String, String> tokens = new ConcurrentHashMap<>();      // token -> uid
    private final Map<String, String> forceBinds = new ConcurrentHashMap<>();  // uid -> verified phone
    private final Map<String, List<Object>> prescriptions = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, Object>>> records = new ConcurrentHashMap<>();
    /** Everything else the app uploads, by endpoint: devices, params, scenes, feedback, ratings... */
    public final Map<String, List<JsonObject>> uploads = new ConcurrentHashMap<>();
    private Map<String, Object> latestVersion;
    private byte[] appFile = "stand-in app package".getBytes(StandardCharsets.UTF_8);
    private HttpServer server;
    private int port;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new BackendServer().start(port);
        System.out.println("backend stand-in on http://127.0.0.1:" + port + "/");
    }

    public BackendServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        this.port = server.getAddress().getPort();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public int port() {
        return port;
    }

    // ---- seeding and look-ups for tests and launches ----

    /** The last verification code sent to a phone number or mail address. */
    public String lastCode(String account) {
        return codes.get(account);
    }

    public String userIdOf(String account) {
        User u = find(account);
        return u == null ? null : u.uid;
    }

    /** Publishes a newer app version (with a downloadable file at app/file). */
    public void setLatestVersion(int versionCode, String versionName, String updateInfo, int lastForce, byte[] file) {
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("appName", "hxtws");
        v.put("versionCode", versionCode);
        v.put("versionName", versionName);
        v.put("url", "http://127.0.0.1:" + port + "/app/file");
        v.put("updateInfo", updateInfo);
        v.put("lastForce", lastForce);
        latestVersion = v;
        appFile = file;
    }

    /** Adds a prescription (any object shaped like the app's prescription reply) for a user. */
    public void addPrescription(String uid, Object prescription) {
        prescriptions.computeIfAbsent(uid, k -> new ArrayList<>()).add(prescription);
    }

    /** Adds a test record for a user: details are {leftRight, frequency, auditoryThreshold, uncomfortableLevel}. */
    public String addRecord(String uid, String earType, String testTime, List<Map<String, Object>> details) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", UUID.randomUUID().toString());
        r.put("testTime", testTime);
        r.put("testTypeEnum", "HEARING");
        r.put("earType", earType);
        r.put("details", details);
        records.computeIfAbsent(uid, k -> new ArrayList<>()).add(0, r);
        return (String) r.get("id");
    }

    // ---- request handling ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        if (path.equals("app/file")) {
            ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, appFile.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(appFile);
            }
            return;
        }
        Map<String, Object> reply;
        try {
            JsonObject p = JsonParser.parseString(read(ex.getRequestBody())).getAsJsonObject();
            String token = ex.getRequestHeaders().getFirst("token");
            if (!Arrays.asList(OPEN).contains(path) && (token == null || !tokens.containsKey(token))) {
                reply = fail(401, "not logged in");
            } else {
                reply = answer(path, p, ex);
            }
        } catch (RuntimeException e) {
            reply = fail(400, "bad request: " + e);
        }
        byte[] body = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private Map<String, Object> answer(String path, JsonObject p, HttpExchange ex) {
        // Feedback and ratings name the user as patientId.
        User u = has(p, "id") ? users.get(str(p, "id")) : has(p, "patientId") ? users.get(str(p, "patientId")) : null;
        switch (path) {
            case "sms/code":
                return sendCode(str(p, "cellPhoneNo"));
            case "mail/code":
                return sendCode(str(p, "mail"));
            case "login":
                return login(p, ex);
            case "app/version":
                if (latestVersion != null) {
                    return ok(latestVersion);
                }
                Map<String, Object> current = new LinkedHashMap<>();
                current.put("versionCode", has(p, "versionCode") ? p.get("versionCode").getAsInt() : 0);
                current.put("lastForce", 0);
                return ok(current);
            case "org/list":
                List<Map<String, Object>> orgs = new ArrayList<>();
                orgs.add(org(102, "City Hearing Center"));
                orgs.add(org(103, "Community Clinic"));
                return ok(orgs);
            case "prescription/latest":
                List<Object> list = prescriptions.get(str(p, "id"));
                return list == null || list.isEmpty() ? fail(404, "no prescription") : ok(list.get(list.size() - 1));
            case "record/page":
                List<Map<String, Object>> all = records.getOrDefault(str(p, "id"), new ArrayList<>());
                int size = p.get("pageSize").getAsInt(), index = p.get("pageIndex").getAsInt();
                Map<String, Object> page = new LinkedHashMap<>();
                page.put("List", new ArrayList<>(all.subList(Math.min(all.size(), (index - 1) * size), Math.min(all.size(), index * size))));
                page.put("totalPager", (all.size() + size - 1) / size);
                return ok(page);
            case "record/delete":
                for (List<Map<String, Object>> rs : records.values()) {
                    if (rs.removeIf(r -> r.get("id").equals(str(p, "id")))) {
                        return ok(null);
                    }
                }
                return fail(404, "no such record");
            case "record/save":
                if (u == null) return fail(404, "no such user");
                return ok(addRecord(u.uid, str(p, "earType"), LocalDate.now().toString(), gson.fromJson(p.get("details"), List.class)));
            case "record/uncomfortable/save": {
                if (u == null) return fail(404, "no such user");
                String id = addRecord(u.uid, str(p, "earType"), LocalDate.now().toString(), gson.fromJson(p.get("details"), List.class));
                records.get(u.uid).get(0).put("testTypeEnum", "UNCOMFORTABLE");
                return ok(id);
            }
        }
        if (u == null) {
            return fail(404, "no such user");
        }
        switch (path) {
            case "user/info":
                return ok(u);
            case "user/password/state":
                return ok(u.password != null);
            case "user/password/set":
                u.password = str(p, "password");
                return ok(null);
            case "user/password/change":
                if (u.password == null || !u.password.equals(str(p, "oldPassword"))) return fail(1, "wrong password");
                u.password = str(p, "newPassword");
                return ok(null);
            case "user/phone/bind": {
                String phone = str(p, "cellPhoneNo");
                if (!checkCode(phone, str(p, "verificationCode"))) return fail(1, "wrong verification code");
                if (phone.equals(u.phone)) return fail(209, "already bound", loginReply(u));
                User other = find(phone);
                if (other != null) {
                    forceBinds.put(u.uid, phone);
                    return fail(210, "bound to another account");
                }
                u.phone = phone;
                return ok(loginReply(u));
            }
            case "user/phone/force-bind": {
                String phone = str(p, "cellPhoneNo");
                if (!phone.equals(forceBinds.remove(u.uid))) return fail(1, "phone not verified");
                User other = find(phone);
                if (other != null) other.phone = null;
                u.phone = phone;
                return ok(loginReply(u));
            }
            case "user/profile/save":
                u.name = str(p, "nickname");
                u.sex = str(p, "sex");
                u.wornFlag = p.get("wornFlag").getAsBoolean();
                u.associatedOrgId = p.get("associatedOrgId").getAsLong();
                if (has(p, "province")) u.province = str(p, "province");
                if (has(p, "city")) u.city = str(p, "city");
                if (has(p, "birthDate")) {
                    u.birthDate = str(p, "birthDate");
                    u.age = age(u.birthDate);
                }
                return ok(null);
            case "user/wechat/bind": {
                JsonObject b = p.getAsJsonObject("userBean");
                User other = findWeChat(str(b, "unionid"));
                if (other != null && other != u) return fail(1, "WeChat bound to another account");
                takeWeChat(u, b);
                return ok(loginReply(u));
            }
            case "user/wechat/unbind":
                u.wx_unionid = null;
                u.openid = null;
                return ok(loginReply(u));
            case "user/logoff":
                users.remove(u.uid);
                tokens.values().removeIf(u.uid::equals);
                return ok(null);
            case "user/medical-history": {
                List<Map<String, Object>> his = new ArrayList<>();
                for (int i = 0; i < DISEASES.length; i++) {
                    Map<String, Object> h = new LinkedHashMap<>();
                    h.put("id", String.valueOf(i + 1));
                    h.put("nameOfDisease", DISEASES[i]);
                    h.put("suffered", u.medical.get(String.valueOf(i + 1)));
                    his.add(h);
                }
                return ok(his);
            }
            case "user/medical-history/save":
                for (JsonElement e : p.getAsJsonArray("list")) {
                    JsonObject h = e.getAsJsonObject();
                    if (has(h, "suffered")) u.medical.put(str(h, "id"), h.get("suffered").getAsBoolean());
                }
                return ok(null);
            case "user/device-info":
            case "device/bind":
            case "device/params/upload":
            case "scene/save":
            case "feedback/issue":
            case "feedback/rating":
            case "prescription/applied":
            case "record/fitting":
            case "prescription/upload":
            case "calibration/report":
            case "static/start":
            case "static/exit":
            case "static/result":
                uploads.computeIfAbsent(path, k -> new ArrayList<>()).add(p);
                return ok(null);
        }
        if (path.equals("static/hearing-levels")) {
            uploads.computeIfAbsent(path, k -> new ArrayList<>()).add(p);
            return ok(gainGuide(p.getAsJsonArray("levels")));
        }
        return fail(404, "unknown request " + path);
    }

    /** Per frequency the gain for 35 and 95 dB input: half and a quarter of the hearing level. */
    private static String gainGuide(JsonArray levels) {
        StringBuilder guide = new StringBuilder();
        for (JsonElement e : levels) {
            JsonObject l = e.getAsJsonObject();
            int db = l.get("auditoryThreshold").getAsInt();
            guide.append(guide.length() > 0 ? "\n" : "").append(String.format("%dHz G35:%d G95:%d", l.get("frequency").getAsInt(), db / 2, db / 4));
        }
        return guide.toString();
    }

    private Map<String, Object> sendCode(String account) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(account, code);
        Map<String, Object> data = new HashMap<>();
        data.put("code", code);
        return ok(data);
    }

    private boolean checkCode(String account, String code) {
        return code != null && codes.remove(account, code);
    }

    private Map<String, Object> login(JsonObject p, HttpExchange ex) {
        User u;
        switch (p.get("channel").getAsInt()) {
            case 1: { // verification code: phone or mail, a new account on first login
                String account = str(p, "cellPhoneNo");
                if (!checkCode(account, str(p, "verificationCode"))) return fail(1, "wrong verification code");
                u = find(account);
                if (u == null) {
                    u = newUser();
                    if (account.contains("@")) u.mail = account; else u.phone = account;
                }
                break;
            }
            case 4: // password
                u = find(str(p, "cellphoneNo"));
                if (u == null || u.password == null || !u.password.equals(str(p, "password"))) {
                    return fail(1, "wrong account or password");
                }
                break;
            case 2: // WeChat: a new account on first login
                u = findWeChat(str(p, "unionid"));
                if (u == null) {
                    u = newUser();
                    takeWeChat(u, p);
                }
                break;
            default:
                return fail(1, "unknown channel");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, u.uid);
        ex.getResponseHeaders().add("token", token);
        return ok(loginReply(u));
    }

    private User newUser() {
        User u = new User();
        u.uid = UUID.randomUUID().toString();
        users.put(u.uid, u);
        return u;
    }

    private void takeWeChat(User u, JsonObject b) {
        u.openid = str(b, "openid");
        u.wx_unionid = str(b, "unionid");
        u.wx_nickname = str(b, "nickname");
        u.wx_sex = str(b, "sex");
        u.wx_headimagurl = str(b, "headimgurl");
    }

    private Map<String, Object> loginReply(User u) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("authority", "PATIENT");
        r.put("id", u.uid);
        r.put("unionId", u.wx_unionid);
        r.put("cellPhoneNo", u.phone);
        r.put("nickname", u.name);
        r.put("userState", u.name == null || u.sex == null ? 0 : 1);
        return r;
    }

    private User find(String account) {
        for (User u : users.values()) {
            if (account != null && (account.equals(u.phone) || account.equals(u.mail))) return u;
        }
        return null;
    }

    private User findWeChat(String unionid) {
        for (User u : users.values()) {
            if (unionid != null && unionid.equals(u.wx_unionid)) return u;
        }
        return null;
    }

    private static String age(String birthDate) {
        Matcher m = Pattern.compile("(\\d{4})\\D+(\\d{1,2})\\D+(\\d{1,2})").matcher(birthDate);
        if (!m.find()) return null;
        LocalDate born = LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        return String.valueOf(Period.between(born, LocalDate.now()).getYears());
    }

    private static Map<String, Object> org(long id, String name) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("deptId", id);
        o.put("deptName", name);
        o.put("status", "0");
        o.put("externalFlag", "0");
        return o;
    }

    private static boolean has(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull();
    }

    private static String str(JsonObject o, String key) {
        return has(o, key) ? o.get(key).getAsString() : null;
    }

    private static Map<String, Object> ok(Object data) {
        return fail(0, "ok", data);
    }

    private static Map<String, Object> fail(int code, String msg) {
        return fail(code, msg, null);
    }

    private static Map<String, Object> fail(int code, String msg, Object data) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("Code", code);
        r.put("Msg", msg);
        r.put("Data", data);
        return r;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        String s = buf.toString("UTF-8");
        return s.isEmpty() ? "{}" : s;
    }
}
