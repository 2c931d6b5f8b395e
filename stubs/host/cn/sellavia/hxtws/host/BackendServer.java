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
import java.net.HttpURLConnection;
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
        User user = find(account);
        return user == null ? null : user.uid;
    }

    /** Publishes a newer app version (with a downloadable file at app/file). */
    public void setLatestVersion(int versionCode, String versionName, String updateInfo, int lastForce, byte[] file) {
        Map<String, Object> version = new LinkedHashMap<>();
        version.put("appName", "hxtws");
        version.put("versionCode", versionCode);
        version.put("versionName", versionName);
        version.put("url", "http://127.0.0.1:" + port + "/app/file");
        version.put("updateInfo", updateInfo);
        version.put("lastForce", lastForce);
        latestVersion = version;
        appFile = file;
    }

    /** Adds a prescription (any object shaped like the app's prescription reply) for a user. */
    public void addPrescription(String uid, Object prescription) {
        prescriptions.computeIfAbsent(uid, k -> new ArrayList<>()).add(prescription);
    }

    /** Adds a test record for a user: details are {leftRight, frequency, auditoryThreshold, uncomfortableLevel}. */
    public String addRecord(String uid, String earType, String testTime, List<Map<String, Object>> details) {
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("id", UUID.randomUUID().toString());
        record.put("testTime", testTime);
        record.put("testTypeEnum", "HEARING");
        record.put("earType", earType);
        record.put("details", details);
        records.computeIfAbsent(uid, k -> new ArrayList<>()).add(0, record);
        return (String) record.get("id");
    }

    // ---- request handling ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        if (path.equals("app/file")) {
            ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, appFile.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(appFile);
            }
            return;
        }
        Map<String, Object> reply;
        try {
            JsonObject request = JsonParser.parseString(read(ex.getRequestBody())).getAsJsonObject();
            String token = ex.getRequestHeaders().getFirst("token");
            if (!Arrays.asList(OPEN).contains(path) && (token == null || !tokens.containsKey(token))) {
                reply = fail(401, "not logged in");
            } else {
                reply = answer(path, request, ex);
            }
        } catch (RuntimeException e) {
            reply = fail(400, "bad request: " + e);
        }
        byte[] body = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private Map<String, Object> answer(String path, JsonObject request, HttpExchange ex) {
        // Feedback and ratings name the user as patientId.
        User user = has(request, "id") ? users.get(str(request, "id")) : has(request, "patientId") ? users.get(str(request, "patientId")) : null;
        switch (path) {
            case "sms/code":
                return sendCode(str(request, "cellPhoneNo"));
            case "mail/code":
                return sendCode(str(request, "mail"));
            case "login":
                return login(request, ex);
            case "app/version":
                if (latestVersion != null) {
                    return ok(latestVersion);
                }
                Map<String, Object> current = new LinkedHashMap<>();
                current.put("versionCode", has(request, "versionCode") ? request.get("versionCode").getAsInt() : 0);
                current.put("lastForce", 0);
                return ok(current);
            case "org/list":
                List<Map<String, Object>> orgs = new ArrayList<>();
                orgs.add(org(102, "City Hearing Center"));
                orgs.add(org(103, "Community Clinic"));
                return ok(orgs);
            case "prescription/latest":
                List<Object> list = prescriptions.get(str(request, "id"));
                return list == null || list.isEmpty() ? fail(404, "no prescription") : ok(list.get(list.size() - 1));
            case "record/page":
                List<Map<String, Object>> all = records.getOrDefault(str(request, "id"), new ArrayList<>());
                int size = request.get("pageSize").getAsInt(), index = request.get("pageIndex").getAsInt();
                Map<String, Object> page = new LinkedHashMap<>();
                page.put("List", new ArrayList<>(all.subList(Math.min(all.size(), (index - 1) * size), Math.min(all.size(), index * size))));
                page.put("totalPager", (all.size() + size - 1) / size);
                return ok(page);
            case "record/delete":
                for (List<Map<String, Object>> userRecords : records.values()) {
                    if (userRecords.removeIf(record -> record.get("id").equals(str(request, "id")))) {
                        return ok(null);
                    }
                }
                return fail(404, "no such record");
            case "record/save":
                if (user == null) return fail(404, "no such user");
                return ok(addRecord(user.uid, str(request, "earType"), LocalDate.now().toString(), gson.fromJson(request.get("details"), List.class)));
            case "record/uncomfortable/save": {
                if (user == null) return fail(404, "no such user");
                String id = addRecord(user.uid, str(request, "earType"), LocalDate.now().toString(), gson.fromJson(request.get("details"), List.class));
                records.get(user.uid).get(0).put("testTypeEnum", "UNCOMFORTABLE");
                return ok(id);
            }
        }
        if (user == null) {
            return fail(404, "no such user");
        }
        switch (path) {
            case "user/info":
                return ok(user);
            case "user/password/state":
                return ok(user.password != null);
            case "user/password/set":
                user.password = str(request, "password");
                return ok(null);
            case "user/password/change":
                if (user.password == null || !user.password.equals(str(request, "oldPassword"))) return fail(1, "wrong password");
                user.password = str(request, "newPassword");
                return ok(null);
            case "user/phone/bind": {
                String phone = str(request, "cellPhoneNo");
                if (!checkCode(phone, str(request, "verificationCode"))) return fail(1, "wrong verification code");
                if (phone.equals(user.phone)) return fail(209, "already bound", loginReply(user));
                User other = find(phone);
                if (other != null) {
                    forceBinds.put(user.uid, phone);
                    return fail(210, "bound to another account");
                }
                user.phone = phone;
                return ok(loginReply(user));
            }
            case "user/phone/force-bind": {
                String phone = str(request, "cellPhoneNo");
                if (!phone.equals(forceBinds.remove(user.uid))) return fail(1, "phone not verified");
                User other = find(phone);
                if (other != null) other.phone = null;
                user.phone = phone;
                return ok(loginReply(user));
            }
            case "user/profile/save":
                user.name = str(request, "nickname");
                user.sex = str(request, "sex");
                user.wornFlag = request.get("wornFlag").getAsBoolean();
                user.associatedOrgId = request.get("associatedOrgId").getAsLong();
                if (has(request, "province")) user.province = str(request, "province");
                if (has(request, "city")) user.city = str(request, "city");
                if (has(request, "birthDate")) {
                    user.birthDate = str(request, "birthDate");
                    user.age = age(user.birthDate);
                }
                return ok(null);
            case "user/wechat/bind": {
                JsonObject weChatUser = request.getAsJsonObject("userBean");
                User other = findWeChat(str(weChatUser, "unionid"));
                if (other != null && other != user) return fail(1, "WeChat bound to another account");
                takeWeChat(user, weChatUser);
                return ok(loginReply(user));
            }
            case "user/wechat/unbind":
                user.wx_unionid = null;
                user.openid = null;
                return ok(loginReply(user));
            case "user/logoff":
                users.remove(user.uid);
                tokens.values().removeIf(user.uid::equals);
                return ok(null);
            case "user/medical-history": {
                List<Map<String, Object>> history = new ArrayList<>();
                for (int i = 0; i < DISEASES.length; i++) {
                    Map<String, Object> entry = new LinkedHashMap<>();
                    entry.put("id", String.valueOf(i + 1));
                    entry.put("nameOfDisease", DISEASES[i]);
                    entry.put("suffered", user.medical.get(String.valueOf(i + 1)));
                    history.add(entry);
                }
                return ok(history);
            }
            case "user/medical-history/save":
                for (JsonElement e : request.getAsJsonArray("list")) {
                    JsonObject entry = e.getAsJsonObject();
                    if (has(entry, "suffered")) user.medical.put(str(entry, "id"), entry.get("suffered").getAsBoolean());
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
                uploads.computeIfAbsent(path, k -> new ArrayList<>()).add(request);
                return ok(null);
        }
        if (path.equals("static/hearing-levels")) {
            uploads.computeIfAbsent(path, k -> new ArrayList<>()).add(request);
            return ok(gainGuide(request.getAsJsonArray("levels")));
        }
        return fail(404, "unknown request " + path);
    }

    /** Per frequency the gain for 35 and 95 dB input: half and a quarter of the hearing level. */
    private static String gainGuide(JsonArray levels) {
        StringBuilder guide = new StringBuilder();
        for (JsonElement e : levels) {
            JsonObject level = e.getAsJsonObject();
            int db = level.get("auditoryThreshold").getAsInt();
            guide.append(guide.length() > 0 ? "\n" : "").append(String.format("%dHz G35:%d G95:%d", level.get("frequency").getAsInt(), db / 2, db / 4));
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

    private Map<String, Object> login(JsonObject request, HttpExchange ex) {
        User user;
        switch (request.get("channel").getAsInt()) {
            case 1: { // verification code: phone or mail, a new account on first login
                String account = str(request, "cellPhoneNo");
                if (!checkCode(account, str(request, "verificationCode"))) return fail(1, "wrong verification code");
                user = find(account);
                if (user == null) {
                    user = newUser();
                    if (account.contains("@")) user.mail = account; else user.phone = account;
                }
                break;
            }
            case 4: // password
                user = find(str(request, "cellphoneNo"));
                if (user == null || user.password == null || !user.password.equals(str(request, "password"))) {
                    return fail(1, "wrong account or password");
                }
                break;
            case 2: // WeChat: a new account on first login
                user = findWeChat(str(request, "unionid"));
                if (user == null) {
                    user = newUser();
                    takeWeChat(user, request);
                }
                break;
            default:
                return fail(1, "unknown channel");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.uid);
        ex.getResponseHeaders().add("token", token);
        return ok(loginReply(user));
    }

    private User newUser() {
        User user = new User();
        user.uid = UUID.randomUUID().toString();
        users.put(user.uid, user);
        return user;
    }

    private void takeWeChat(User user, JsonObject weChatUser) {
        user.openid = str(weChatUser, "openid");
        user.wx_unionid = str(weChatUser, "unionid");
        user.wx_nickname = str(weChatUser, "nickname");
        user.wx_sex = str(weChatUser, "sex");
        user.wx_headimagurl = str(weChatUser, "headimgurl");
    }

    private Map<String, Object> loginReply(User user) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("authority", "PATIENT");
        reply.put("id", user.uid);
        reply.put("unionId", user.wx_unionid);
        reply.put("cellPhoneNo", user.phone);
        reply.put("nickname", user.name);
        reply.put("userState", user.name == null || user.sex == null ? 0 : 1);
        return reply;
    }

    private User find(String account) {
        for (User user : users.values()) {
            if (account != null && (account.equals(user.phone) || account.equals(user.mail))) return user;
        }
        return null;
    }

    private User findWeChat(String unionid) {
        for (User user : users.values()) {
            if (unionid != null && unionid.equals(user.wx_unionid)) return user;
        }
        return null;
    }

    private static String age(String birthDate) {
        Matcher matcher = Pattern.compile("(\\d{4})\\D+(\\d{1,2})\\D+(\\d{1,2})").matcher(birthDate);
        if (!matcher.find()) return null;
        LocalDate born = LocalDate.of(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)));
        return String.valueOf(Period.between(born, LocalDate.now()).getYears());
    }

    private static Map<String, Object> org(long id, String name) {
        Map<String, Object> dept = new LinkedHashMap<>();
        dept.put("deptId", id);
        dept.put("deptName", name);
        dept.put("status", "0");
        dept.put("externalFlag", "0");
        return dept;
    }

    private static boolean has(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull();
    }

    private static String str(JsonObject json, String key) {
        return has(json, key) ? json.get(key).getAsString() : null;
    }

    private static Map<String, Object> ok(Object data) {
        return fail(0, "ok", data);
    }

    private static Map<String, Object> fail(int code, String msg) {
        return fail(code, msg, null);
    }

    private static Map<String, Object> fail(int code, String msg, Object data) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("Code", code);
        reply.put("Msg", msg);
        reply.put("Data", data);
        return reply;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buf.write(chunk, 0, n);
        }
        String text = buf.toString("UTF-8");
        return text.isEmpty() ? "{}" : text;
    }
}
