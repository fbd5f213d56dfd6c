// Stand-in for the native static calls of the valviza core (valviza.Valviza): cabinet calls go to
// Cabinet; the log file, update check, key import and "sending" to the outbox are done here.
// Parameters are named by what the app passes (the binding's names come from another version).
package standin;

import java.io.File;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import valviza.Client;
import valviza.Valviza;

@Implements(value = Valviza.class, isInAndroidSdk = false)
public class ShadowValviza {
    private static File logFile;
    private static String manifest = "";
    private static String updateKey = "";

    /** Resets the whole stand-in (Cabinet.fresh() also does so by itself when a test starts). */
    @Resetter
    public static void reset() { Cabinet.resetAll(); }

    static void resetState() {
        synchronized (Cabinet.class) { logFile = null; manifest = ""; updateKey = ""; }
    }

    @Implementation
    protected static void _init() { Cabinet.seed(); }

    // ---- log ----

    @Implementation
    protected static void setupLog(String dir) throws Exception {
        File file = new File(dir, Valviza.LogFileName);
        file.getParentFile().mkdirs();
        file.createNewFile();
        Cabinet.fresh();
        synchronized (Cabinet.class) { logFile = file; }
    }

    @Implementation
    protected static void logLine(String level, String tag, String message) {
        Cabinet.fresh();
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        synchronized (Cabinet.class) {
            if (logFile == null) return;
            try {
                Files.writeString(logFile.toPath(), stamp + " " + level + " " + tag + ": " + message + "\n",
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (Exception e) {
                throw new IllegalStateException("Журнал не записался: " + e.getMessage(), e);
            }
        }
    }

    @Implementation
    protected static String logPath() {
        Cabinet.fresh();
        synchronized (Cabinet.class) { return logFile == null ? "" : logFile.getPath(); }
    }

    // ---- updates ----

    @Implementation
    protected static void useUpdateManifest(String url) {
        Cabinet.fresh();
        synchronized (Cabinet.class) { manifest = url == null ? "" : url.trim(); }
    }

    @Implementation
    protected static void useUpdateKey(String key) {
        Cabinet.fresh();
        synchronized (Cabinet.class) { updateKey = key == null ? "" : key.trim(); }
    }

    /** The key last given to useUpdateKey ("" when none). */
    public static String updateKey() {
        Cabinet.fresh();
        synchronized (Cabinet.class) { return updateKey; }
    }

    /** True when dotted version a is newer than b; "1.9.0-beta" is older than "1.9.0". */
    @Implementation
    protected static boolean newerVersion(String a, String b) {
        String[] va = (a == null ? "" : a.trim()).split("-", 2), vb = (b == null ? "" : b.trim()).split("-", 2);
        String[] na = va[0].split("\\."), nb = vb[0].split("\\.");
        for (int i = 0; i < Math.max(na.length, nb.length); i++) {
            long x = number(na, i), y = number(nb, i);
            if (x != y) return x > y;
        }
        if (va.length == 1 || vb.length == 1) return va.length < vb.length; // a release beats its pre-release
        return va[1].compareTo(vb[1]) > 0;
    }

    private static long number(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    /** {"version","url","sha256"} of the offered update when newer than current, else "". */
    @Implementation
    protected static String checkUpdate(String current) {
        Cabinet.fresh();
        String from;
        synchronized (Cabinet.class) { from = manifest; }
        try {
            URL base = Cabinet.class.getClassLoader().getResource(Cabinet.SEED);
            JSONObject offer = Cabinet.seed().getJSONObject("update");
            if (!from.isEmpty()) {
                base = from.matches("[a-zA-Z][a-zA-Z0-9+.-]+:.*") ? new URL(from) : new File(from).toURI().toURL();
                try (InputStream in = base.openStream()) { offer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)); }
            }
            if (!newerVersion(offer.getString("version"), current)) return "";
            URL file = new URL(base, offer.getString("file"));
            try (InputStream in = file.openStream()) {
                return new JSONObject().put("version", offer.getString("version")).put("url", file.toString())
                        .put("sha256", sha256(in)).toString();
            }
        } catch (Exception e) {
            throw new IllegalStateException("Не удалось проверить обновление: " + e.getMessage(), e);
        }
    }

    @Implementation
    protected static String verifyUpdate(String path, String sha256) {
        if (sha256 == null || sha256.isBlank()) return "Нет контрольной суммы обновления";
        if (path == null || !new File(path).isFile()) return "Файл обновления не найден: " + path;
        try (InputStream in = Files.newInputStream(new File(path).toPath())) {
            String actual = sha256(in);
            return actual.equalsIgnoreCase(sha256.trim()) ? "" : "Контрольная сумма не совпадает: " + actual;
        } catch (Exception e) {
            return "Файл обновления не читается: " + e.getMessage();
        }
    }

    private static String sha256(InputStream in) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(in.readAllBytes()));
    }

    static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02x", b));
        return s.toString();
    }

    // ---- support and stats, into the outbox ----

    /** Returns the ticket number. */
    @Implementation
    protected static String sendSupport(String server, String token, String message, String version,
            String os, String attachmentPaths, String logDir, String profile) throws Exception {
        Cabinet.Session s = Cabinet.session(token);
        if (message == null || message.isBlank()) throw new Exception("Напишите, что случилось");
        JSONArray files = new JSONArray();
        for (String path : (attachmentPaths == null ? "" : attachmentPaths).split("\n")) {
            if (path.isBlank()) continue;
            File f = new File(path.trim());
            if (!f.isFile()) throw new Exception("Вложение не найдено: " + f.getName());
            files.put(new JSONObject().put("name", f.getName()).put("size", f.length()));
        }
        File sent = Cabinet.send("support", sender(s).put("message", message).put("version", version).put("os", os)
                .put("attachments", files).put("logs", listing(logDir)).put("profile", profile == null ? "" : profile));
        return sent.getName().replaceAll("\\D", "");
    }

    @Implementation
    protected static void sendAutoLog(String server, String token, String reason, String version,
            String os, String logDir, String profile) throws Exception {
        Cabinet.send("autolog", sender(Cabinet.session(token)).put("reason", reason).put("version", version)
                .put("os", os).put("logs", listing(logDir)).put("profile", profile == null ? "" : profile));
    }

    @Implementation
    protected static void reportStats(String server, String token, String hwid, String statsJSON) throws Exception {
        Cabinet.Session s = Cabinet.session(token);
        JSONObject stats;
        try {
            stats = new JSONObject(statsJSON);
        } catch (Exception e) {
            throw new Exception("Статистика не в формате JSON");
        }
        Cabinet.send("stats", sender(s).put("hwid", hwid).put("stats", stats));
    }

    private static JSONObject sender(Cabinet.Session s) throws Exception {
        return new JSONObject().put("email", s.email).put("device", s.deviceName);
    }

    /** Name and size of each file in dir. */
    private static JSONArray listing(String dir) throws Exception {
        JSONArray list = new JSONArray();
        File[] files = dir == null || dir.isEmpty() ? null : new File(dir).listFiles(File::isFile);
        if (files != null) Arrays.sort(files);
        for (File f : files == null ? new File[0] : files) list.put(new JSONObject().put("name", f.getName()).put("size", f.length()));
        return list;
    }

    // ---- device and tunnel ----

    /** This machine's own address: the first IPv4 of an interface that is up and not loopback. */
    @Implementation
    protected static String providerIP() throws Exception {
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!nic.isUp() || nic.isLoopback()) continue;
            for (InetAddress a : Collections.list(nic.getInetAddresses())) {
                if (a instanceof Inet4Address && !a.isLinkLocalAddress()) return a.getHostAddress();
            }
        }
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    @Implementation
    protected static Client newClient(String filesDir) { return new Client(filesDir); }

    @Implementation
    protected static String tunAddress(String profile) throws Exception { return key(profile).getString("address"); }

    @Implementation
    protected static long tunMTU(String profile) throws Exception { return key(profile).optLong("mtu", 0); }

    /** A profile ({"address", "countries", ...}); anything else is not a key. */
    static JSONObject key(String text) throws Exception {
        try {
            JSONObject o = new JSONObject(text.trim());
            if (!o.optString("address").isEmpty() && o.optJSONArray("countries") != null) return o;
        } catch (Exception ignored) {
            // not JSON at all
        }
        throw new Exception("Это не ключ доступа");
    }

    @Implementation
    protected static String importKey(String path) throws Exception {
        if (path == null || !new File(path).isFile()) throw new Exception("Файл не найден: " + path);
        String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8).trim();
        key(text);
        return text;
    }

    // ---- cabinet ----

    @Implementation
    protected static void requestCode(String server, String email) throws Exception { Cabinet.requestCode(email); }

    @Implementation
    protected static String signIn(String server, String email, String code, String deviceName, String deviceId) throws Exception {
        return Cabinet.signIn(email, code, deviceName, deviceId);
    }

    @Implementation
    protected static String fetchProfile(String server, String token) throws Exception { return Cabinet.fetchProfile(token); }

    @Implementation
    protected static void signOut(String server, String token) throws Exception { Cabinet.signOut(token); }

    @Implementation
    protected static String countries(String server) throws Exception { return Cabinet.countries(); }

    @Implementation
    protected static String people(String server, String token) throws Exception { return Cabinet.people(token); }

    @Implementation
    protected static void addPerson(String server, String token, String email, String name) throws Exception {
        Cabinet.addPerson(token, email, name);
    }

    @Implementation
    protected static void removePerson(String server, String token, String email) throws Exception {
        Cabinet.removePerson(token, email);
    }

    @Implementation
    protected static void rename(String server, String token, String email, String name, String newEmail) throws Exception {
        Cabinet.rename(token, email, name, newEmail);
    }

    @Implementation
    protected static void dropDevice(String server, String token, String email, String deviceId) throws Exception {
        Cabinet.dropDevice(token, email, deviceId);
    }

    @Implementation
    protected static void clearDevices(String server, String token, String email) throws Exception {
        Cabinet.clearDevices(token, email);
    }

    @Implementation
    protected static void setAccess(String server, String token, String email, boolean on) throws Exception {
        Cabinet.setAccess(token, email, on);
    }

    @Implementation
    protected static void setAdmin(String server, String token, String email, boolean on) throws Exception {
        Cabinet.setAdmin(token, email, on);
    }

    @Implementation
    protected static void setRole(String server, String token, String email, String key) throws Exception {
        Cabinet.setRole(token, email, key);
    }

    /** No caller in the app: an address changes through rename. */
    @Implementation
    protected static void setPhone(String server, String token, String email, String newEmail, String code, String deviceId) {
        throw new IllegalStateException("Смена почты так не поддерживается: измените её в списке людей");
    }

    @Implementation
    protected static String fetchNotices(String server, String token, String imagesDir, String after, long limit) throws Exception {
        return Cabinet.fetchNotices(token, imagesDir, after, limit);
    }

    @Implementation
    protected static void noticeRead(String server, String id) throws Exception { Cabinet.noticeRead(id); }
}
