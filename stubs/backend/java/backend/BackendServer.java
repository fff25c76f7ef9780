package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import javax.imageio.ImageIO;

/**
 * A plain stand-in for the app's backend, for the tests and the local start; NOT the real server.
 * It keeps accounts, phones, vehicles, users, events and settings in memory and answers the app's
 * POST /phone.php commands (the protocol as the app's ServerApi reads it) from that state.
 * Verification codes go only into a push outbox; the caller hands each data map to
 * FirebaseMessageService.onMessageReceived as Firebase would.
 *
 * API: start() -> server; url() = http://127.0.0.1:PORT/phone.php; stop().
 * Seeding: addAccount(email, password) -> Account; addVehicle(email or null, id, name, plate)
 * -> Vehicle (public mutable fields; null = a device linked to no account, to add by cmd 55 with
 * its dspin); addSignInToken(googleOrFacebookToken, email); bindPhone(fcmToken, email) ->
 * session_id (skips the login screens); addEvent(vehicleId, fields) (a device event for cmd 15,
 * plus a getEvents push). Reading: takePushes() / takePushes(fcmToken) (removes them);
 * captcha(fcmToken) (code drawn in the last register captcha); loggedIn(fcmToken) (its session's e-mail); account(email); vehicle(id)
 * (e.g. .armed, .lastCommand, .commands); events(vehicleId).
 *
 * Choices left open by the client: login and add-vehicle captchas (89, 87) answer "&&400|cmd"
 * (none needed) and any captcha is then accepted; register (88) answers a PNG of 4 digits,
 * checked at 99. Device commands other than status/GPS answer 2F3 and leave a status report
 * event (eventCode "##frame", commandID) for cmd 15. Vehicle "state" bits (as ServerApi reads them): 0x1 service
 * (valet), 0x2 car stop, 0x4 armed, 0x20 ignition, 0x10 AUX1 on, 0x40000 AUX2 and 0x200000 AUX3 fitted,
 * 0x80000 AUX2 on, 0x100000 AUX3 on, plus Vehicle.extraState. Report item 1, byte 0:
 * 1 disarmed, 2 armed, 3 service, 4 car stop; its two-state bytes: 1 off/closed, 2 on.
 */
public final class BackendServer {

    /** An account (e-mail login). speedUnit: 0 km/h, 1 mph; updates: firmware updates waiting. */
    public static final class Account {
        public String email, id, password;
        public boolean activated = true, autoupdate;
        public int speedUnit, updates;
        public final List<String> order = new ArrayList<>();
    }

    /** A user (not the admin) of a vehicle; perms: arm, alarm, valet, hijack, gps. */
    public static final class User {
        public String accountId, userName;
        public boolean[] perms;
    }

    /** An invitation made by cmd 17 (ACTIVE, USED or EXPIRED); its code is a dspin for cmd 55. */
    public static final class UserToken {
        public String code, userName, status = "ACTIVE";
        public boolean[] perms;
        public long validUntil; // epoch s
    }

    /** A vehicle (GPS unit) and its state. AUX arrays are indexed 0..2 for AUX1..AUX3. */
    public static final class Vehicle {
        public final String id;
        public String name, plate, dspin, phoneNumber = "", voltMon = "0000";
        public String admin; // e-mail of the admin account, null = not linked
        public final Map<String, User> users = new LinkedHashMap<>(); // by e-mail
        public final List<UserToken> tokens = new ArrayList<>();
        public int type = 512, daysLeft = 365, speedLimit, speed;
        public boolean connected = true, hasFix = true, armed, valet, carStop, ignition, aux23, blocked;
        public boolean tracking, geoActive, connectionLostNotification, bleEnabled = true;
        public final String[] auxName = {"", "", ""};
        public final int[] auxIcon = new int[3], auxTime = {1, 1, 1};
        public final boolean[] auxActive = new boolean[3], auxOn = new boolean[3];
        public double voltage = 12.6, lat = 52.2297, lng = 21.0122;
        public long extraState, lastConnection = now();
        public String lastCommand; // last device frame received by cmd 1, upper case
        public final List<String> commands = new ArrayList<>();
        public final List<double[]> route = new ArrayList<>(); // {t epoch s, lat, lng, speed}

        Vehicle(String id) { this.id = id; }

        public void addPoint(long t, double lat, double lng, int speed) { route.add(new double[] {t, lat, lng, speed}); }

        long state() {
            return extraState | (valet ? 0x1 : 0) | (carStop ? 0x2 : 0) | (armed ? 0x4 : 0) | (ignition ? 0x20 : 0)
                    | (auxOn[0] ? 0x10 : 0) | (aux23 ? 0x240000 : 0) | (auxOn[1] ? 0x80000 : 0) | (auxOn[2] ? 0x100000 : 0);
        }
    }

    /** A phone, keyed by its FCM token; cursor = events already delivered to it. */
    private static final class Phone {
        String email, sessionId, captcha, pendingKind, pendingCode, pendingEmail, pendingPassword, pendingOld;
        int cursor;
    }

    private final HttpServer http;
    private final SecureRandom rnd = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Vehicle> vehicles = new LinkedHashMap<>();
    private final Map<String, Phone> phones = new LinkedHashMap<>();
    private final Map<String, String> signIn = new LinkedHashMap<>();
    private final List<Map<String, String>> events = new ArrayList<>();
    private final List<Map<String, String>> outbox = new ArrayList<>();
    private final List<String> outboxTokens = new ArrayList<>();

    private BackendServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::exchange);
    }

    public static BackendServer start() {
        try {
            BackendServer s = new BackendServer();
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/phone.php"; }

    public void stop() { http.stop(0); }

    // ===== seeding and reading =====

    public synchronized Account addAccount(String email, String password) {
        Account a = new Account();
        a.email = email;
        a.password = password;
        a.id = String.valueOf(1000 + accounts.size());
        accounts.put(email, a);
        return a;
    }

    public synchronized Vehicle addVehicle(String email, String id, String name, String plate) {
        Vehicle v = new Vehicle(id);
        v.name = name;
        v.plate = plate;
        v.dspin = code(4);
        v.admin = email;
        vehicles.put(id, v);
        return v;
    }

    public synchronized void addSignInToken(String token, String email) { signIn.put(token, email); }

    public synchronized String bindPhone(String fcmToken, String email) {
        Phone ph = phone(fcmToken);
        ph.email = email;
        ph.sessionId = code(16);
        ph.cursor = events.size();
        return ph.sessionId;
    }

    public synchronized String loggedIn(String fcmToken) { return phones.containsKey(fcmToken) ? phones.get(fcmToken).email : null; }

    public synchronized void addEvent(String vehicleId, Map<String, String> fields) {
        Vehicle v = vehicles.get(vehicleId);
        Map<String, String> e = new LinkedHashMap<>(fields);
        e.put("deviceID", vehicleId);
        e.putIfAbsent("deviceName", v == null ? "" : v.name);
        e.putIfAbsent("SendDate", "" + now());
        events.add(e);
        for (String token : phonesOf(v, true)) push(token, "getEvents", "1", "SendDate", e.get("SendDate"));
    }

    public synchronized List<Map<String, String>> takePushes() { return takePushes(null); }

    public synchronized List<Map<String, String>> takePushes(String fcmToken) {
        List<Map<String, String>> out = new ArrayList<>();
        for (int k = outbox.size() - 1; k >= 0; k--) {
            if (fcmToken == null || fcmToken.equals(outboxTokens.get(k))) {
                out.add(0, outbox.remove(k));
                outboxTokens.remove(k);
            }
        }
        return out;
    }

    public synchronized String captcha(String fcmToken) {
        return phones.containsKey(fcmToken) ? phones.get(fcmToken).captcha : null;
    }

    public synchronized Account account(String email) { return accounts.get(email); }

    public synchronized Vehicle vehicle(String id) { return vehicles.get(id); }

    public synchronized List<Map<String, String>> events(String vehicleId) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> e : events) if (vehicleId.equals(e.get("deviceID"))) out.add(e);
        return out;
    }

    // ===== HTTP: always 200 =====

    private void exchange(HttpExchange x) throws IOException {
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = parseForm(body);
        byte[] out;
        try {
            out = handle(form);
        } catch (RuntimeException e) {
            out = txt("&&1F5|" + form.getOrDefault("command", ""));
        }
        x.getResponseHeaders().set("Content-Type", out[0] == (byte) 0x89 ? "image/png" : "text/plain; charset=UTF-8");
        x.sendResponseHeaders(200, out.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(out);
        }
    }

    /** Splits the form body. Values are raw; json= may hold '&', so it runs up to the login suffix. */
    static Map<String, String> parseForm(String body) {
        Map<String, String> p = new LinkedHashMap<>();
        int j = body.indexOf("&json=");
        if (j >= 0) {
            String rest = body.substring(j + 6);
            int end = Math.max(rest.lastIndexOf("&email="), Math.max(rest.lastIndexOf("&google_token="),
                    rest.lastIndexOf("&facebook_token=")));
            if (end < 0) end = rest.length();
            p.put("json", rest.substring(0, end));
            body = body.substring(0, j) + rest.substring(end);
        }
        for (String kv : body.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) p.putIfAbsent(kv.substring(0, e), kv.substring(e + 1));
        }
        return p;
    }

    private synchronized byte[] handle(Map<String, String> p) {
        String cmd = p.getOrDefault("command", ""), token = p.getOrDefault("token", "");
        Phone ph = phone(token);
        Account acc = ph.email == null ? null : accounts.get(ph.email);
        boolean logged = acc != null && (!p.containsKey("session_id") || ph.sessionId.equals(p.get("session_id")));
        switch (cmd) {
            case "87": case "89": return txt("&&400|" + cmd);
            case "88": ph.captcha = code(4); return png(ph.captcha);
            case "77": case "78": return txt(login(cmd, p, ph, token));
            case "98":
                pending(ph, "REGISTER", dec(p.get("email")));
                ph.pendingPassword = dec(p.get("password"));
                push(token, "RegisterVerificationCode", ph.pendingCode);
                return txt("&&132|98");
            case "99": return txt(register(p, ph));
            case "67": return txt(logged ? "&&460|67" : "&&461|67");
            case "22": case "23": return txt(tokenChange(cmd, p, ph, token));
            default: return txt(logged ? command(cmd, p, token, ph, acc) : "&&2F1|" + cmd);
        }
    }

    private String command(String cmd, Map<String, String> p, String token, Phone ph, Account acc) {
        Vehicle v = vehicles.get(p.getOrDefault("device_id", ""));
        boolean linked = v != null && linked(acc, v), admin = v != null && acc.email.equals(v.admin);
        switch (cmd) {
            case "1": return linked ? deviceCommand(p, acc, v) : "&&1F3|1";
            case "2": return "&&500|2";
            case "14": return linked ? route(p, v) : "&&1F3|14";
            case "15": return events(ph, acc);
            case "16": return !linked ? "&&601|16" : admin ? users(v) : "&&602|16";
            case "17": return admin ? userAdd(p, v) : "&&615|17";
            case "18": return admin ? userEdit(p, v) : "&&623|18";
            case "19": return admin && v.users.values().removeIf(u -> u.accountId.equals(p.get("account_id")))
                    ? "&&630|19" : "&&631|19";
            case "33": {
                if (!linked) return "&&331|33";
                Map<?, ?> m = json(p);
                if (nameTaken(acc, v, m.get("name"))) return "&&332|33";
                if (num(m, "saveDeviceConfig", 0) == 1 && !v.connected) return "&&1F7|33";
                applyJson(v, m);
                return "&&330|33";
            }
            case "34":
                acc.order.clear();
                Object order = json(p).get("vehiclesOrder");
                if (order instanceof List) {
                    for (Object o : (List<?>) order) acc.order.add(String.valueOf(o));
                }
                return "&&340|34";
            case "44":
                if (!linked) return "&&1F3|44";
                if (admin) v.admin = null; else v.users.remove(acc.email);
                acc.order.remove(v.id);
                return "&&320|44";
            case "55": return addVehicle(p, acc, v);
            case "65": acc.speedUnit = "true".equals(p.get("speedUnit")) ? 1 : 0; return "&&362|65";
            case "66": return vehiclesList(acc);
            case "68": return !linked ? "&&352|68" : (admin ? "&&350|68|" : "&&351|68|") + Json.write(vehicleJson(v, acc));
            case "69": acc.autoupdate = "true".equals(p.get("autoupdate")); return "&&360|69";
            case "70": acc.updates = 0; return "&&361|70";
            case "79":
                pending(ph, "LOGOUT", ph.email);
                push(token, "LogoutVerificationCode", ph.pendingCode);
                return "&&111|79";
            case "80":
                if (!codeOk(ph, "LOGOUT", p)) return "&&110|80";
                ph.email = ph.sessionId = ph.pendingKind = null;
                return "&&101|80";
            default: return "&&1F5|" + cmd;
        }
    }

    // ===== login (77/78), register (99), FCM token change (22/23) =====

    private String login(String cmd, Map<String, String> p, Phone ph, String token) {
        String social = p.containsKey("google_token") ? p.get("google_token") : p.get("facebook_token");
        Account a = accounts.get(social != null ? signIn.get(social) : dec(p.get("email")));
        if (social == null && a != null && !a.password.equals(dec(p.get("password")))) a = null;
        if (cmd.equals("77")) {
            if (a == null) return "&&2F0|77";
            pending(ph, "LOGIN", a.email);
            push(token, "VerificationCode", ph.pendingCode);
            return "&&120|77";
        }
        if (a == null || !codeOk(ph, "LOGIN", p) || !a.email.equals(ph.pendingEmail)) return "&&110|78";
        if (!a.activated) return "&&130|78";
        ph.pendingKind = null;
        return "&&100|78|" + bindPhone(token, a.email);
    }

    private String register(Map<String, String> p, Phone ph) {
        String email = dec(p.get("email"));
        if (ph.captcha != null && !ph.captcha.equals(dec(p.get("captcha")))) return "&&1F9|99";
        if (!codeOk(ph, "REGISTER", p) || email == null || !email.equals(ph.pendingEmail)) return "&&2F0|99";
        if (!email.contains("@") || accounts.containsKey(email)) return "&&122|99";
        addAccount(email, ph.pendingPassword);
        ph.pendingKind = ph.captcha = null;
        return "&&102|99";
    }

    /** 22 sends a code to the new token; 23 moves the session (under old_token, or token) to it. */
    private String tokenChange(String cmd, Map<String, String> p, Phone ph, String token) {
        if (cmd.equals("22")) {
            String from = p.getOrDefault("old_token", ""), sid = p.getOrDefault("session_id", "");
            if (!phones.containsKey(from) || !sid.equals(phones.get(from).sessionId)) from = token;
            if (phones.get(from).email == null || !sid.equals(phones.get(from).sessionId)) return "&&2F1|22";
            pending(ph, "TOKEN", phones.get(from).email);
            ph.pendingOld = from;
            push(token, "UpdateVerificationCode", ph.pendingCode);
            return "&&210|22";
        }
        Phone old = !codeOk(ph, "TOKEN", p) ? null : ph.pendingOld.equals(token) ? ph : phones.remove(ph.pendingOld);
        if (old == null) return "&&201|23";
        ph.email = old.email;
        ph.sessionId = old.sessionId;
        ph.cursor = old.cursor;
        ph.pendingKind = null;
        return "&&200|23";
    }

    private void pending(Phone ph, String kind, String email) {
        ph.pendingKind = kind;
        ph.pendingEmail = email;
        ph.pendingCode = code(4);
    }

    private static boolean codeOk(Phone ph, String kind, Map<String, String> p) {
        return kind.equals(ph.pendingKind) && ph.pendingCode.equals(dec(p.get("verification_code")));
    }

    // ===== vehicles =====

    private static boolean linked(Account a, Vehicle v) {
        return a.email.equals(v.admin) || v.users.containsKey(a.email);
    }

    private List<Vehicle> vehiclesOf(Account a) {
        List<Vehicle> out = new ArrayList<>();
        for (String id : a.order) {
            Vehicle v = vehicles.get(id);
            if (v != null && linked(a, v) && !out.contains(v)) out.add(v);
        }
        for (Vehicle v : vehicles.values()) if (linked(a, v) && !out.contains(v)) out.add(v);
        return out;
    }

    private String vehiclesList(Account a) {
        List<Object> list = new ArrayList<>();
        for (Vehicle v : vehiclesOf(a)) list.add(vehicleJson(v, a));
        if (list.isEmpty()) return "&&301|66";
        CRC32 crc = new CRC32();
        crc.update(Json.write(list).getBytes(StandardCharsets.UTF_8));
        return "&&300|66|" + Json.write(Json.obj("vehicles", list, "crc", Long.toHexString(crc.getValue()),
                "autoupdate", flag(a.autoupdate), "updates", "" + a.updates, "speedUnit", "" + a.speedUnit));
    }

    private static Map<String, Object> vehicleJson(Vehicle v, Account a) {
        boolean admin = a.email.equals(v.admin);
        Map<String, Object> o = Json.obj("id", v.id, "name", v.name, "vehicleDescription", v.plate,
                "dspin", admin ? v.dspin : "", "phoneNumber", v.phoneNumber, "type", "" + v.type,
                "admin", flag(admin), "usersCount", "" + v.users.size(), "conn", flag(v.connected),
                "tracking", flag(v.tracking), "geoActive", flag(v.geoActive), "daysLeft", "" + v.daysLeft,
                "voltage", String.format(Locale.ROOT, "%.2f", v.voltage), "last_conn", "" + v.lastConnection,
                "state", "" + v.state(), "voltMon", v.voltMon, "speedLimit", "" + v.speedLimit,
                "connectionLostNotification", flag(v.connectionLostNotification),
                "bleEnabled", flag(v.bleEnabled), "blocked", flag(v.blocked), "ble_info", Json.obj());
        for (int k = 0; k < 3; k++) {
            String px = k == 0 ? "aux" : "aux" + (k + 1);
            o.put(px + "Name", v.auxName[k]);
            o.put(px + "Icon", "" + v.auxIcon[k]);
            o.put(px + "Time", "" + v.auxTime[k]);
            o.put(px + "Active", flag(v.auxActive[k]));
        }
        return o;
    }

    /** Takes the fields of the app's vehicle JSON (cmd 55 and 33). */
    private static void applyJson(Vehicle v, Map<?, ?> m) {
        v.name = str(m, "name", v.name);
        v.plate = str(m, "vehicleDescription", v.plate);
        for (int k = 0; k < 3; k++) {
            String px = k == 0 ? "aux" : "aux" + (k + 1);
            v.auxName[k] = str(m, px + "Name", v.auxName[k]);
            v.auxIcon[k] = num(m, px + "Icon", v.auxIcon[k]);
            v.auxTime[k] = num(m, px + "Time", v.auxTime[k]);
            v.auxActive[k] = num(m, px + "Active", v.auxActive[k] ? 1 : 0) == 1;
        }
        v.tracking = num(m, "tracking", v.tracking ? 1 : 0) == 1;
        v.geoActive = num(m, "geoActive", v.geoActive ? 1 : 0) == 1;
        v.connectionLostNotification = num(m, "connectionLostNotification", v.connectionLostNotification ? 1 : 0) == 1;
        v.speedLimit = num(m, "speedLimit", v.speedLimit);
        v.voltMon = str(m, "voltMon", v.voltMon);
    }

    private boolean nameTaken(Account a, Vehicle self, Object name) {
        for (Vehicle o : vehiclesOf(a)) if (o != self && o.name != null && o.name.equalsIgnoreCase((String) name)) return true;
        return false;
    }

    /** cmd 55: the dspin is the device PIN (link as admin) or an ACTIVE user token (link as user). */
    private String addVehicle(Map<String, String> p, Account acc, Vehicle v) {
        if (v == null) return "&&315|55";
        Map<?, ?> m = json(p);
        if (linked(acc, v)) return "&&311|55";
        if (nameTaken(acc, v, m.get("name"))) return "&&312|55";
        String dspin = String.valueOf(m.get("dspin"));
        if (dspin.equals(v.dspin)) {
            if (v.admin != null) return "&&316|55";
            v.admin = acc.email;
            applyJson(v, m);
        } else {
            UserToken t = null;
            for (UserToken u : v.tokens) if (u.code.equals(dspin) && "ACTIVE".equals(status(u))) t = u;
            if (t == null) return "&&313|55";
            t.status = "USED";
            User u = new User();
            u.accountId = acc.id;
            u.userName = t.userName;
            u.perms = t.perms.clone();
            v.users.put(acc.email, u);
            for (String tok : phonesOf(v, false)) {
                push(tok, "GlobalInformation", "13", "vehicleName", v.name, "userName", u.userName,
                        "deviceID", v.id, "SendDate", "" + now());
            }
        }
        acc.order.add(v.id);
        return "&&310|55";
    }

    // ===== device commands (cmd 1) =====

    private String deviceCommand(Map<String, String> p, Account acc, Vehicle v) {
        String cid = p.getOrDefault("command_id", ""), code = p.getOrDefault("code", "").toUpperCase(Locale.ROOT);
        v.commands.add(code);
        v.lastCommand = code;
        int[] f = bytes(code);
        int sum = 0;
        for (int k = 0; f != null && k < f.length - 1; k++) sum += f[k];
        if (f == null || f.length < 4 || (~sum & 0xFF) != f[f.length - 1]) return "&&3F0|1";
        if (!v.connected) return "&&1F7|1|" + v.id + "|" + cid;
        User u = v.users.get(acc.email);
        StringBuilder reply = new StringBuilder();
        String event = null;
        for (int k = 1; k < f.length - 1; ) { // items [id][n][n bytes]; the length byte is not trusted
            int id = f[k], n = f[k + 1], d = k + 2;
            k = d + n;
            int perm = id == 1 || id == 2 ? 0 : id == 9 || id == 10 ? 2 : id == 12 || id == 13 ? 3 : id == 8 || id == 11 ? 4 : -1;
            if (k > f.length - 1 || u != null && perm >= 0 && !u.perms[perm]) return "&&3F0|1";
            switch (id) {
                case 0x01: case 0x02: v.armed = id == 1; break;
                case 0x09: case 0x0A: v.valet = id == 9; break;
                case 0x0C: case 0x0D: v.carStop = id == 12; break;
                case 0x10: case 0x11: v.auxOn[0] = id == 0x10; break;
                case 0x1F:
                    if (n < 3 || f[d] < 1 || f[d] > 3) return "&&3F0|1";
                    v.auxOn[f[d] - 1] = f[d + 2] == 1;
                    break;
                case 0x08: reply.append(statusItems(v)); continue;
                case 0x0B:
                    if (!v.hasFix) return "&&2F4|1|" + cid;
                    reply.append(gpsItems(v));
                    v.addPoint(now(), v.lat, v.lng, v.speed);
                    continue;
                case 0x1B: break; // localize lights: the state report, as for the commands above (item 27 is the BLE pair end)
                case 0x1C: event = "180101"; continue; // item 24: BLE pair status
                case 0x1D: event = "1A0101"; continue; // item 26: BLE result
                default: return "&&3F0|1";
            }
            event = statusItems(v);
        }
        v.lastConnection = now();
        if (reply.length() > 0) return frame(reply.toString()) + "|" + cid;
        if (event != null) {
            Map<String, String> e = new LinkedHashMap<>();
            e.put("eventCode", "##" + frame(event));
            e.put("commandID", cid);
            addEvent(v.id, e);
        }
        return "&&2F3|1";
    }

    /** Item 1 (state) and item 2 (voltage in 1/100 V, power 1). */
    private static String statusItems(Vehicle v) {
        int sys = v.carStop ? 4 : v.valet ? 3 : v.armed ? 2 : 1, volt = (int) Math.round(v.voltage * 100);
        return hex(1, 7, sys, 0, 1, v.ignition ? 2 : 1, v.auxOn[0] ? 2 : 1, v.aux23 ? (v.auxOn[1] ? 2 : 1) : 0,
                v.aux23 ? (v.auxOn[2] ? 2 : 1) : 0, 2, 3, volt >> 8, volt, 1);
    }

    /** Item 3 (lat, lon as 24-bit fractions, speed km/h) and item 11 index 1 (position for the locator). */
    private static String gpsItems(Vehicle v) {
        int la = (int) Math.max(0, Math.min(0xFFFFFF, Math.round((90 - v.lat) * 16777216 / 180)));
        int lo = (int) Math.max(0, Math.min(0xFFFFFF, Math.round((v.lng + 180) * 16777216 / 360)));
        return hex(3, 7, la >> 16, la >> 8, la, lo >> 16, lo >> 8, lo, Math.min(255, v.speed), 11, 1, 1);
    }

    /** [L][items][cs]: L counts itself, the items and cs; cs = ~(L + sum of item bytes) & 0xFF. */
    static String frame(String items) {
        int len = items.length() / 2 + 2, sum = len;
        for (int x : bytes(items)) sum += x;
        return hex(len) + items + hex(~sum);
    }

    /** cmd 14: the points in the period, split into routes at stops of 5 minutes or more (parkings). */
    private static String route(Map<String, String> p, Vehicle v) {
        long start = Long.parseLong(p.getOrDefault("timestamp_start", "0")), end = Long.parseLong(p.getOrDefault("timestamp_end", "0"));
        if (end - start > 31L * 86400) return "&&241|14";
        List<Object> routes = new ArrayList<>(), parkings = new ArrayList<>(), points = null;
        List<double[]> pts = new ArrayList<>(v.route);
        pts.sort((a, b) -> Double.compare(a[0], b[0]));
        double[] prev = null;
        for (double[] pt : pts) {
            if (pt[0] < start || pt[0] > end) continue;
            if (prev == null || pt[0] - prev[0] >= 300) {
                if (prev != null) parkings.add(Json.obj("lat", prev[1], "lng", prev[2], "s", (long) prev[0], "e", (long) pt[0]));
                routes.add(Json.obj("points", points = new ArrayList<>()));
            }
            points.add(Json.obj("lat", pt[1], "lng", pt[2], "t", (long) pt[0], "s", (int) pt[3]));
            prev = pt;
        }
        return "&&240|14|" + Json.write(Json.obj("start_date", "" + start, "end_date", "" + end,
                "route_history", routes, "parkings", parkings));
    }

    // ===== events (cmd 15) and pushes =====

    private String events(Phone ph, Account acc) {
        List<Object> out = new ArrayList<>();
        for (int k = ph.cursor; k < events.size(); k++) {
            Vehicle v = vehicles.get(events.get(k).get("deviceID"));
            if (v != null && linked(acc, v)) out.add(events.get(k));
        }
        ph.cursor = events.size();
        return out.isEmpty() ? "&&551|15" : "&&550|15|" + Json.write(Json.obj("events", out));
    }

    /** The tokens of the phones logged in to the vehicle's admin (or, with users, also its users). */
    private List<String> phonesOf(Vehicle v, boolean users) {
        List<String> out = new ArrayList<>();
        phones.forEach((token, ph) -> {
            if (v != null && ph.email != null && (ph.email.equals(v.admin) || users && v.users.containsKey(ph.email))) out.add(token);
        });
        return out;
    }

    private void push(String token, String... kv) {
        Map<String, String> data = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) data.put(kv[k], kv[k + 1]);
        outbox.add(data);
        outboxTokens.add(token);
    }

    // ===== users (cmd 16-18) =====

    private static Map<String, Object> permsJson(boolean[] b) { return Json.obj("arm", b[0], "alarm", b[1], "valet", b[2], "hijack", b[3], "gps", b[4]); }

    private static String status(UserToken t) {
        if ("ACTIVE".equals(t.status) && t.validUntil < now()) t.status = "EXPIRED";
        return t.status;
    }

    private static Map<String, Object> tokenJson(UserToken t) {
        return Json.obj("code", t.code, "date", "" + t.validUntil, "status", status(t),
                "user_name", t.userName, "permissions", permsJson(t.perms));
    }

    private static String users(Vehicle v) {
        List<Object> users = new ArrayList<>(), history = new ArrayList<>();
        for (User u : v.users.values()) {
            users.add(Json.obj("account_id", u.accountId, "user_name", u.userName, "permissions", permsJson(u.perms)));
        }
        for (UserToken t : v.tokens) history.add(tokenJson(t));
        return "&&600|16|" + Json.write(Json.obj("users", users, "history", history));
    }

    /** The "user" object of cmd 17/18; permissions arrive as "1"/"0". */
    private static Map<?, ?> userJson(Map<String, String> p, boolean[] perms) {
        Map<?, ?> user = (Map<?, ?>) json(p).get("user"), pm = (Map<?, ?>) user.get("permissions");
        String[] keys = {"arm", "alarm", "valet", "hijack", "gps"};
        for (int k = 0; k < 5; k++) perms[k] = pm != null && num(pm, keys[k], 0) == 1;
        return user;
    }

    private static String userEdit(Map<String, String> p, Vehicle v) {
        boolean[] perms = new boolean[5];
        Map<?, ?> user = userJson(p, perms);
        for (User u : v.users.values()) {
            if (u.accountId.equals(String.valueOf(user.get("account_id")))) {
                u.perms = perms;
                u.userName = str(user, "user_name", u.userName).trim();
                return "&&620|18";
            }
        }
        return "&&623|18";
    }

    private String userAdd(Map<String, String> p, Vehicle v) {
        UserToken t = new UserToken();
        t.perms = new boolean[5];
        t.userName = str(userJson(p, t.perms), "user_name", "").trim();
        if (t.userName.isEmpty()) return "&&611|17";
        for (User u : v.users.values()) if (u.userName.equalsIgnoreCase(t.userName)) return "&&612|17";
        for (UserToken o : v.tokens) if (o.userName.equalsIgnoreCase(t.userName) && "ACTIVE".equals(status(o))) return "&&613|17";
        t.code = code(8);
        t.validUntil = now() + 7 * 86400;
        v.tokens.add(t);
        return "&&610|17|" + Json.write(Json.obj("token", tokenJson(t)));
    }

    // ===== helpers =====

    private Phone phone(String token) { return phones.computeIfAbsent(token, t -> new Phone()); }

    private String code(int digits) {
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < digits; k++) b.append(rnd.nextInt(10));
        return b.toString();
    }

    private static long now() { return System.currentTimeMillis() / 1000; }

    private static String flag(boolean b) { return b ? "1" : "0"; }

    private static Map<?, ?> json(Map<String, String> p) { return (Map<?, ?>) Json.parse(p.getOrDefault("json", "{}")); }

    private static String str(Map<?, ?> m, String key, String def) { return m.get(key) == null ? def : String.valueOf(m.get(key)); }

    private static int num(Map<?, ?> m, String key, int def) {
        Object o = m.get(key);
        if (o instanceof Boolean) return (Boolean) o ? 1 : 0;
        try {
            return o == null ? def : (int) Double.parseDouble(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** URL-decodes the fields the app encodes (email in 77/78/98/99, password, captcha, codes). */
    private static String dec(String s) {
        try {
            return s == null ? null : URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static byte[] txt(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    private static String hex(int... b) {
        StringBuilder s = new StringBuilder();
        for (int x : b) s.append(String.format("%02X", x & 0xFF));
        return s.toString();
    }

    private static int[] bytes(String hex) {
        int[] b = new int[hex.length() / 2];
        try {
            for (int k = 0; k < b.length; k++) b[k] = Integer.parseInt(hex.substring(2 * k, 2 * k + 2), 16);
        } catch (NumberFormatException e) {
            return null;
        }
        return hex.length() % 2 == 0 ? b : null;
    }

    // ===== captcha PNG: the digits in a 3x5 pixel font, scaled by 6, grey scale =====

    private static final int[] FONT = {0x7B6F, 0x2C97, 0x73E7, 0x73CF, 0x5BC9, 0x79CF, 0x79EF, 0x7249, 0x7BEF, 0x7BCF};

    static byte[] png(String digits) {
        int s = 6, w = (digits.length() * 4 + 1) * s, h = 7 * s;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int cx = x / s - 1, cy = y / s - 1;
                boolean ink = cx >= 0 && cy >= 0 && cy < 5 && cx % 4 < 3 && cx / 4 < digits.length()
                        && (FONT[digits.charAt(cx / 4) - '0'] >> (14 - cy * 3 - cx % 4) & 1) == 1;
                img.getRaster().setSample(x, y, 0, ink ? 0 : 255);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
