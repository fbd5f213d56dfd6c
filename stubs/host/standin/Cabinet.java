// Stand-in for the cabinet server behind the valviza core: people, roles, countries, notices, codes
// and sessions in memory, seeded from cabinet.json on the class path. What the server would send
// (codes, tickets, logs, stats, VPN reports) is written as files into outbox().
package standin;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.*;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

public final class Cabinet {
    static final String SEED = "cabinet.json";
    static final long CODE_LIFETIME_MS = 10 * 60 * 1000L;
    private static final String[] OUTBOX_KINDS = {"code-", "support-", "autolog-", "stats-", "vpn-"};
    private static final SecureRandom random = new SecureRandom();

    static final class Person {
        String email, name, role;
        boolean admin, access;
        int host; // last byte of the tunnel address
        final Map<String, String> devices = new LinkedHashMap<>(); // id -> name
    }

    /** A signed-in device; its token leads here. */
    static final class Session {
        String email;
        final String deviceId, deviceName;
        Session(String email, String deviceId, String deviceName) {
            this.email = email; this.deviceId = deviceId; this.deviceName = deviceName;
        }
    }

    private static WeakReference<Object> testApp = new WeakReference<>(null);
    private static JSONObject seed;
    private static List<Person> people;
    private static final Map<String, Session> sessions = new HashMap<>();
    private static final Map<String, String[]> codes = new HashMap<>(); // email -> {code, expiry ms}
    private static final Set<String> read = new HashSet<>();

    private Cabinet() {}

    /** The folder the stand-in "sends" into: -Dvalviza.outbox, else target/outbox. */
    public static File outbox() {
        fresh();
        File dir = new File(System.getProperty("valviza.outbox", "target/outbox"));
        dir.mkdirs();
        return dir;
    }

    /** Ids noticeRead has recorded in this test. */
    public static synchronized Set<String> noticesRead() {
        fresh();
        return new HashSet<>(read);
    }

    /**
     * Robolectric makes a new Application for every test but calls no @Resetter of shadows named
     * only in robolectric.properties: so each stand-in entry point calls this, and all stand-in
     * state starts over once a new Application shows up.
     */
    static synchronized void fresh() {
        Object app = RuntimeEnvironment.application; // the field: reading it never creates one
        if (app == null || app == testApp.get()) return;
        testApp = new WeakReference<>(app);
        resetAll();
    }

    /** The whole stand-in back to the seed; the outbox loses what earlier tests sent. */
    public static synchronized void resetAll() {
        seed = null;
        people = null;
        sessions.clear();
        codes.clear();
        read.clear();
        File[] files = new File(System.getProperty("valviza.outbox", "target/outbox")).listFiles();
        for (File f : files == null ? new File[0] : files) {
            for (String kind : OUTBOX_KINDS) if (f.getName().startsWith(kind)) f.delete();
        }
        ShadowValviza.resetState();
        ShadowVpnBuilder.resetState();
        ShadowVpnProtect.resetState();
        ShadowTunDescriptor.resetState();
    }

    static synchronized JSONObject seed() {
        fresh();
        if (seed != null) return seed;
        try (InputStream in = Cabinet.class.getClassLoader().getResourceAsStream(SEED)) {
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + SEED + " from the class path", e);
        }
        people = new ArrayList<>();
        JSONArray list = seed.optJSONArray("people");
        int host = seed.optJSONObject("network").optInt("first_host");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            Person p = new Person();
            p.email = o.optString("email"); p.name = o.optString("name"); p.role = o.optString("role");
            p.admin = o.optBoolean("admin"); p.access = o.optBoolean("access"); p.host = host++;
            JSONArray devices = o.optJSONArray("devices");
            for (int d = 0; d < devices.length(); d++) {
                p.devices.put(devices.optJSONObject(d).optString("id"), devices.optJSONObject(d).optString("name"));
            }
            people.add(p);
        }
        return seed;
    }

    // ---- sign-in ----

    public static synchronized void requestCode(String email) throws Exception {
        Person p = person(email);
        if (!p.access) throw new Exception("Доступ для " + p.email + " закрыт");
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(p.email, new String[] {code, "" + (System.currentTimeMillis() + CODE_LIFETIME_MS)});
        Files.writeString(new File(outbox(), "code-" + p.email + ".txt").toPath(), code);
    }

    public static synchronized String signIn(String email, String code, String deviceName, String deviceId) throws Exception {
        Person p = person(email);
        String[] sent = codes.get(p.email);
        if (sent == null || code == null || !sent[0].equals(code.trim())) throw new Exception("Неверный код");
        codes.remove(p.email);
        if (System.currentTimeMillis() > Long.parseLong(sent[1])) throw new Exception("Код устарел, запросите новый");
        if (!p.access) throw new Exception("Доступ для " + p.email + " закрыт");
        if (deviceId == null || deviceId.isBlank()) throw new Exception("Нет идентификатора устройства");
        String name = deviceName == null || deviceName.isBlank() ? deviceId : deviceName;
        p.devices.put(deviceId, name);
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String token = ShadowValviza.hex(bytes);
        sessions.put(token, new Session(p.email, deviceId, name));
        return account(p, name).put("token", token).put("email", p.email).toString();
    }

    public static synchronized String fetchProfile(String token) throws Exception {
        Session s = session(token);
        if (revoked(s)) return "{\"revoked\":true}";
        Person p = find(s.email);
        JSONObject net = seed().optJSONObject("network");
        String profile = new JSONObject().put("email", p.email).put("address", net.optString("subnet") + p.host + "/32")
                .put("mtu", net.optInt("mtu")).put("countries", seed().optJSONArray("countries")).toString();
        return account(p, p.devices.get(s.deviceId)).put("profile", profile).toString();
    }

    public static synchronized void signOut(String token) throws Exception {
        session(token);
        sessions.remove(token);
    }

    private static JSONObject account(Person p, String device) throws Exception {
        return new JSONObject().put("name", p.name).put("device", device).put("admin", p.admin).put("perms", perms(p));
    }

    // An admin holds the permissions of their role (the seed's "roles"); others hold none.
    private static JSONArray perms(Person p) throws Exception {
        JSONArray roles = seed().optJSONArray("roles");
        int i = p.admin ? indexOf(roles, "key", p.role) : -1;
        return i < 0 ? new JSONArray() : new JSONArray(roles.getJSONObject(i).optJSONArray("perms").toString());
    }

    public static synchronized String countries() throws Exception {
        return new JSONObject().put("countries", seed().optJSONArray("countries")).toString();
    }

    // ---- people (admin only) ----

    public static synchronized String people(String token) throws Exception {
        Person caller = admin(token);
        JSONArray list = new JSONArray();
        for (Person p : people) {
            JSONArray devices = new JSONArray();
            for (Map.Entry<String, String> d : p.devices.entrySet()) {
                devices.put(new JSONObject().put("id", d.getKey()).put("name", d.getValue()));
            }
            list.put(new JSONObject().put("email", p.email).put("name", p.name).put("access", p.access)
                    .put("admin", p.admin).put("role", p.role).put("devices", devices));
        }
        return new JSONObject().put("people", list).put("roles", seed.optJSONArray("roles")).put("perms", perms(caller)).toString();
    }

    public static synchronized void addPerson(String token, String email, String name) throws Exception {
        admin(token);
        Person p = new Person();
        p.email = unused(email, null); p.name = name == null ? "" : name.trim(); p.role = "guest"; p.access = true;
        for (Person o : people) p.host = Math.max(p.host, o.host + 1);
        if (p.host > 254) throw new Exception("Свободные адреса закончились");
        people.add(p);
    }

    public static synchronized void removePerson(String token, String email) throws Exception {
        people.remove(target(token, email));
    }

    public static synchronized void rename(String token, String email, String name, String newEmail) throws Exception {
        Person p = target(token, email);
        String e = unused(newEmail, p);
        for (Session s : sessions.values()) if (s.email.equals(p.email)) s.email = e;
        codes.remove(p.email);
        p.email = e;
        p.name = name == null ? "" : name.trim();
    }

    public static synchronized void dropDevice(String token, String email, String deviceId) throws Exception {
        if (target(token, email).devices.remove(deviceId) == null) throw new Exception("Такого устройства нет");
    }

    public static synchronized void clearDevices(String token, String email) throws Exception {
        target(token, email).devices.clear();
    }

    public static synchronized void setAccess(String token, String email, boolean on) throws Exception {
        target(token, email).access = on;
    }

    public static synchronized void setAdmin(String token, String email, boolean on) throws Exception {
        target(token, email).admin = on;
    }

    public static synchronized void setRole(String token, String email, String key) throws Exception {
        Person p = target(token, email);
        if (indexOf(seed.optJSONArray("roles"), "key", key) < 0) throw new Exception("Нет такой роли: " + key);
        p.role = key;
    }

    // ---- notices ----

    public static synchronized String fetchNotices(String token, String imagesDir, String after, long limit) throws Exception {
        if (revoked(session(token))) return "{\"revoked\":true}";
        if (imagesDir != null && !imagesDir.isEmpty()) new File(imagesDir).mkdirs();
        JSONArray feed = seed.optJSONArray("notices"); // newest first
        int start = 0;
        if (after != null && !after.isEmpty()) {
            start = indexOf(feed, "id", after) + 1;
            if (start == 0) throw new Exception("Лента изменилась, обновите её");
        }
        int end = (int) Math.min(feed.length(), start + (limit > 0 ? limit : 20));
        JSONArray page = new JSONArray(), all = new JSONArray();
        for (int i = 0; i < feed.length(); i++) {
            JSONObject o = feed.optJSONObject(i);
            all.put(o.optString("id"));
            if (i < start || i >= end) continue;
            page.put(new JSONObject().put("id", o.optString("id")).put("kind", o.optString("kind"))
                    .put("title", o.optString("title")).put("text", o.optString("text")).put("html", o.optString("html"))
                    .put("version", o.optString("version"))
                    .put("date_ms", LocalDate.parse(o.optString("date")).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()));
        }
        String next = end > start && end < feed.length() ? feed.optJSONObject(end - 1).optString("id") : "";
        return new JSONObject().put("notices", page).put("next", next).put("all", all).toString();
    }

    public static synchronized void noticeRead(String id) throws Exception {
        if (indexOf(seed().optJSONArray("notices"), "id", id) < 0) throw new Exception("Нет такого уведомления: " + id);
        read.add(id);
    }

    // ---- helpers ----

    /** The session a token names; an unknown token means signing in again. */
    static synchronized Session session(String token) throws Exception {
        seed();
        Session s = token == null ? null : sessions.get(token);
        if (s == null) throw new Exception("Войдите заново");
        return s;
    }

    /** Removed, access taken away, or this device dropped: the session no longer counts. */
    private static boolean revoked(Session s) {
        Person p = find(s.email);
        return p == null || !p.access || !p.devices.containsKey(s.deviceId);
    }

    private static Person find(String email) {
        for (Person p : people) if (p.email.equals(email)) return p;
        return null;
    }

    private static int indexOf(JSONArray list, String key, String value) {
        for (int i = 0; i < list.length(); i++) if (list.optJSONObject(i).optString(key).equals(value)) return i;
        return -1;
    }

    private static String wellFormed(String email) throws Exception {
        String e = email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
        if (!e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Exception("Неверная почта");
        return e;
    }

    private static Person person(String email) throws Exception {
        String e = wellFormed(email);
        seed();
        Person p = find(e);
        if (p == null) throw new Exception("Такой почты нет в списке: " + e);
        return p;
    }

    /** A well-formed address that nobody but self has yet. */
    private static String unused(String email, Person self) throws Exception {
        String e = wellFormed(email);
        Person other = find(e);
        if (other != null && other != self) throw new Exception("Почта " + e + " уже есть в списке");
        return e;
    }

    private static Person admin(String token) throws Exception {
        Person p = find(session(token).email);
        if (p == null || !p.access || !p.admin) throw new Exception("Нет прав");
        return p;
    }

    private static Person target(String token, String email) throws Exception {
        admin(token);
        return person(email);
    }

    /** Writes {@code <kind>-<n>.json} into the outbox, n one past the highest already there. */
    static synchronized File send(String kind, JSONObject body) throws Exception {
        File dir = outbox();
        int n = 0;
        for (String name : Objects.requireNonNull(dir.list())) {
            if (name.matches(kind + "-\\d+\\.json")) n = Math.max(n, Integer.parseInt(name.replaceAll("\\D", "")));
        }
        File file = new File(dir, kind + "-" + (n + 1) + ".json");
        Files.writeString(file.toPath(), body.put("time_ms", System.currentTimeMillis()).toString(2));
        return file;
    }
}
