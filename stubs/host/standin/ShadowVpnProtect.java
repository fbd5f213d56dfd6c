// Stand-in for the device's VpnService.protect(int): under Robolectric the real one reaches a native
// call that fails, so this answers true and records the descriptors. It extends Robolectric's own
// VpnService shadow, keeping its prepare() and protect(Socket).
package standin;

import android.net.VpnService;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowVpnProtect extends ShadowVpnService {
    private static final List<Integer> protectedFds = new ArrayList<>();

    /** Descriptors passed to protect(int) in this test. */
    public static List<Integer> protectedFds() {
        Cabinet.fresh();
        synchronized (Cabinet.class) { return new ArrayList<>(protectedFds); }
    }

    @Resetter
    public static void resetProtect() { Cabinet.resetAll(); }

    static void resetState() {
        synchronized (Cabinet.class) { protectedFds.clear(); }
    }

    @Implementation
    protected boolean protect(int fd) {
        Cabinet.fresh();
        synchronized (Cabinet.class) { protectedFds.add(fd); }
        return fd >= 0;
    }
}
