// Stand-in for the device's VPN layer behind android.net.VpnService.Builder: under Robolectric the
// real builder cannot parse addresses or establish a tun, so this one records what it is given
// (readable through last()) and establishes a real descriptor on a scratch file.
package standin;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** What one builder was given. */
    public static final class Config {
        public String session;
        public int mtu;
        public final List<String> addresses = new ArrayList<>(); // "ip/prefix"
        public final List<String> routes = new ArrayList<>(); // "ip/prefix"
        public final List<String> dnsServers = new ArrayList<>();
        public final List<String> allowedApps = new ArrayList<>();
        public final List<String> disallowedApps = new ArrayList<>();
        public Boolean metered;
        public File tun; // the scratch file establish() opened
    }

    private static Config last;
    private static int established;

    @RealObject private VpnService.Builder real;
    private final Config config = new Config();

    /** The builder used last in this test (null before any), whether or not it reached establish(). */
    public static Config last() {
        Cabinet.fresh();
        synchronized (Cabinet.class) { return last; }
    }

    /** How many descriptors establish() has handed out in this test. */
    public static int establishCount() {
        Cabinet.fresh();
        synchronized (Cabinet.class) { return established; }
    }

    @Resetter
    public static void reset() { Cabinet.resetAll(); }

    static void resetState() {
        synchronized (Cabinet.class) { last = null; established = 0; }
    }

    private VpnService.Builder used() {
        Cabinet.fresh();
        synchronized (Cabinet.class) { last = config; }
        return real;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        config.session = session;
        return used();
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        if (mtu <= 0) throw new IllegalArgumentException("Bad mtu");
        config.mtu = mtu;
        return used();
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        InetAddress a = numeric(address, prefixLength);
        if (a.isAnyLocalAddress()) throw new IllegalArgumentException("Bad address");
        config.addresses.add(a.getHostAddress() + "/" + prefixLength);
        return used();
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        config.routes.add(numeric(address, prefixLength).getHostAddress() + "/" + prefixLength);
        return used();
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        config.dnsServers.add(numeric(address, 0).getHostAddress());
        return used();
    }

    /** Throws NameNotFoundException, as a device does, for a package that is not installed. */
    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        if (!config.disallowedApps.isEmpty()) throw new UnsupportedOperationException("addDisallowedApplication already called");
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        config.allowedApps.add(packageName);
        return used();
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        if (!config.allowedApps.isEmpty()) throw new UnsupportedOperationException("addAllowedApplication already called");
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        config.disallowedApps.add(packageName);
        return used();
    }

    @Implementation
    protected VpnService.Builder setMetered(boolean metered) {
        config.metered = metered;
        return used();
    }

    /** A real descriptor, on a scratch file standing for the tun device. */
    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        used();
        if (config.addresses.isEmpty()) throw new IllegalArgumentException("At least one address must be specified");
        config.tun = File.createTempFile("tun", ".dev");
        config.tun.deleteOnExit();
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(config.tun, ParcelFileDescriptor.MODE_READ_WRITE);
        synchronized (Cabinet.class) { established++; }
        return pfd;
    }

    /** A numeric IPv4/IPv6 address (no name lookup) with a prefix that fits it. */
    private static InetAddress numeric(String address, int prefixLength) {
        String a = address == null ? "" : address.trim();
        try {
            if (a.matches("\\d{1,3}(\\.\\d{1,3}){3}|[0-9a-fA-F.]*:[0-9a-fA-F:.]*")) {
                InetAddress parsed = InetAddress.getByName(a);
                if (prefixLength >= 0 && prefixLength <= (parsed instanceof Inet4Address ? 32 : 128)) return parsed;
            }
        } catch (Exception ignored) {
            // falls through to the same error as the device's
        }
        throw new IllegalArgumentException("Bad address");
    }
}
