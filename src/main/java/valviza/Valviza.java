package valviza;

import go.Seq;

/**
 * Facade for MileVel VPN/admin static methods.
 */
public abstract class Valviza {
    public static final String LogFileName = "valviza.log";

    static {
        // Seq has to be initialized before _init, because the native bindings depend on the base
        // classes already being loaded.
        Seq.touch(); // touch the base classes loading order
        _init();
    }

    private Valviza() {}

    /**
     * Empty on purpose. Calling it only forces the static block above to run once.
     */
    public static void touch() {}

    private static native void _init();

    // ---- logging / diagnostics ----

    /** setupLog directs the Go logs to a file */
    public static native void setupLog(String path) throws Exception;

    /** writes a record to the log */
    public static native void logLine(String level, String tag, String message);

    /** returns the log file path */
    public static native String logPath();

    // ---- updates ----

    /** sets the update manifest URL */
    public static native void useUpdateManifest(String url);

    /**
     * newerVersion compares versions.
     */
    public static native boolean newerVersion(String current, String feedVer);

    /** checkUpdate fetches the update manifest and returns it as JSON */
    public static native String checkUpdate(String currentVersion);

    /** sets the key that update files are checked against */
    public static native void useUpdateKey(String key);

    /** verifyUpdate checks a downloaded update file; empty when it passes, else the problem */
    public static native String verifyUpdate(String path, String sha256);

    // ---- support ----

    /**
     * sendSupport sends a support ticket
     */
    public static native String sendSupport(
            String server, String deviceToken, String subject, String message,
            String email, String app, String version, String device) throws Exception;

    /** reportStats posts the aggregated statistics */
    public static native void reportStats(
            String server, String deviceToken, String hwid, String statsJSON) throws Exception;

    /** sendAutoLog posts the logs of the exited service/process */
    public static native void sendAutoLog(
            String server, String deviceToken, String hwid,
            String version, String device, String logPath, String reason) throws Exception;

    // ---- notices ----

    public static native String fetchNotices(String server, String deviceToken, String hwid, String lang, long since) throws Exception;

    /**
     * Unlike the fetch and cabinet calls, this takes no device token, only the server and the
     * notice ID.
     */
    public static native void noticeRead(String server, String noticeID) throws Exception;

    // ---- preflight ----

    /** providerIP returns the provider's public IP */
    public static native String providerIP() throws Exception;

    /**
     * newClient creates a native client
     */
    public static native Client newClient(String profileJSON);

    // ---- server cabinet ----

    public static native String signIn(String server, String phone, String code, String deviceID, String deviceType) throws Exception;

    /**
     * Server-cabinet calls pass the server address on every call, and results come back as
     * strings.
     */
    public static native String countries(String server) throws Exception;

    public static native String fetchProfile(String server, String deviceToken) throws Exception;

    /** tunAddress returns the TUN interface address */
    public static native String tunAddress(String server) throws Exception;

    /** tunMTU returns the TUN MTU */
    public static native long tunMTU(String server) throws Exception;

    /**
     * The device token passed in is the one a sign-in or profile fetch returned.
     */
    public static native void signOut(String server, String deviceToken) throws Exception;

    // ---- admin plane ----

    public static native String people(String server, String adminToken) throws Exception;

    /**
     * Admin calls take an admin token, and the target user is named by an ID string.
     */
    public static native void addPerson(String server, String adminToken, String name, String phone) throws Exception;

    public static native void removePerson(String server, String adminToken, String targetUserID) throws Exception;

    public static native void rename(String server, String adminToken, String targetUserID, String deviceID, String newName) throws Exception;

    public static native void dropDevice(String server, String adminToken, String targetUserID, String deviceID) throws Exception;

    public static native void clearDevices(String server, String adminToken, String targetUserID) throws Exception;

    /**
     * allowed is passed straight through as a boolean flag for the target user.
     */
    public static native void setAccess(String server, String adminToken, String targetUserID, boolean allowed) throws Exception;

    public static native void setAdmin(String server, String adminToken, String targetUserID, boolean admin) throws Exception;

    public static native void setRole(String server, String adminToken, String targetUserID, String roleKey) throws Exception;

    public static native void requestCode(String server, String phone) throws Exception;

    /**
     * This is the only admin call here that declares no checked exception, so callers cannot catch
     * a failure as Exception.
     */
    public static native void setPhone(String server, String adminToken, String targetUserID, String phone, String code, String deviceID);

    /**
     * The key is read from a file path rather than passed as content.
     */
    public static native String importKey(String path) throws Exception;


    /**
     * Go-side implementation of Protector
     */
    private static final class proxyProtector implements Seq.Proxy, Protector {
        /**
         * Native-side handle. Seq maps it to the Protector implemented in native code.
         */
        private final int refnum;

        @Override
        public final int incRefnum() {
            // Counts each reference passed back across, the same way Client does.
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyProtector(int refnum) {
            this.refnum = refnum;
            // Registered so the native reference can be released when this wrapper is collected.
            Seq.trackGoRef(refnum, this);
        }

        @Override
        public native boolean protect(long fd);
    }
}
