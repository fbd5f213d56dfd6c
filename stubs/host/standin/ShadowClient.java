// Stand-in for the native tunnel client of the valviza core (valviza.Client): it takes the profile
// and the tun descriptor, protects its transport socket through the Protector, measures a loopback
// round trip per country, picks the fastest and reports the start to the outbox.
package standin;

import android.os.ParcelFileDescriptor;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import valviza.Client;
import valviza.Protector;
import valviza.VPNTokenSource;

@Implements(value = Client.class, isInAndroidSdk = false)
public class ShadowClient {
    private static int lastRefnum;

    private String country = ""; // "" while stopped
    private JSONArray countries = new JSONArray(); // {"id","name","ping_ms"}; [] while stopped
    private DatagramSocket transport; // non-null while connected
    private long tunFd = -1; // the core owns it from a successful start until stop
    private String reportServer;
    private VPNTokenSource reporter;

    @Implementation
    protected static synchronized int __NewClient(String filesDir) { return ++lastRefnum; }

    @Implementation
    protected synchronized void start(String profile, long tunFd, Protector protector, String splitJSON) throws Exception {
        if (transport != null) throw new Exception("Туннель уже запущен");
        JSONArray list = ShadowValviza.key(profile).getJSONArray("countries");
        if (list.length() == 0) throw new Exception("В ключе нет стран");
        if (tunFd < 0) throw new Exception("Нет дескриптора туннеля");
        if (splitJSON != null && !splitJSON.isBlank()) new JSONObject(splitJSON); // throws when malformed
        Set<String> before = descriptors();
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Set<String> opened = descriptors();
        opened.removeAll(before);
        try {
            long fd = opened.stream().mapToLong(Long::parseLong).max().orElse(tunFd + 1);
            if (protector == null || !protector.protect(fd)) throw new Exception("protect failed");
            JSONArray measured = new JSONArray();
            for (int i = 0; i < list.length(); i++) {
                JSONObject c = list.getJSONObject(i);
                measured.put(new JSONObject().put("id", c.getString("id")).put("name", c.optString("name")));
            }
            measure(socket, measured);
            String fastest = "";
            long best = Long.MAX_VALUE;
            for (int i = 0; i < measured.length(); i++) {
                JSONObject c = measured.getJSONObject(i);
                if (c.getLong("ping_ms") < best) { best = c.getLong("ping_ms"); fastest = c.getString("id"); }
            }
            if (reporter != null) {
                Cabinet.send("vpn", new JSONObject().put("server", reportServer == null ? "" : reportServer)
                        .put("token", reporter.vpnToken()).put("country", fastest));
            }
            transport = socket;
            countries = measured;
            country = fastest;
            this.tunFd = tunFd;
        } catch (Exception e) {
            socket.close();
            throw e;
        }
    }

    /** Stops, closing the transport and (owned since start) the tun descriptor. */
    @Implementation
    protected synchronized void stop() throws Exception {
        if (transport != null) transport.close();
        transport = null;
        country = "";
        countries = new JSONArray();
        if (tunFd >= 0) ParcelFileDescriptor.adoptFd((int) tunFd).close();
        tunFd = -1;
    }

    @Implementation
    protected synchronized String status() {
        try {
            return new JSONObject().put("state", transport != null ? "connected" : "stopped").put("country", country)
                    .put("countries", new JSONArray(countries.toString())).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Measures the countries again (the chosen one stays) and answers as status() does. */
    @Implementation
    protected synchronized String probe() {
        try {
            if (transport != null) measure(transport, countries);
        } catch (Exception e) {
            throw new IllegalStateException("Проверка не удалась: " + e.getMessage(), e);
        }
        return status();
    }

    @Implementation
    protected synchronized void select(String id) throws Exception {
        if (transport == null) throw new Exception("Туннель не запущен");
        for (int i = 0; i < countries.length(); i++) {
            if (countries.getJSONObject(i).getString("id").equals(id)) { country = id; return; }
        }
        throw new Exception("Нет такой страны: " + id);
    }

    @Implementation
    protected synchronized void setVPNReporter(String server, VPNTokenSource source) {
        reportServer = server;
        reporter = source;
    }

    /** Times a datagram round trip through the socket for each country: ping_ms, whole ms, at least 1. */
    private static void measure(DatagramSocket socket, JSONArray countries) throws Exception {
        socket.setSoTimeout(2000);
        roundTrip(socket, new byte[1]); // the first trip after a pause is slow, whichever country it is for
        for (int i = 0; i < countries.length(); i++) {
            JSONObject c = countries.getJSONObject(i);
            long ns = roundTrip(socket, c.getString("id").getBytes(StandardCharsets.UTF_8));
            c.put("ping_ms", Math.max(1, (ns + 999_999) / 1_000_000));
        }
    }

    private static long roundTrip(DatagramSocket socket, byte[] ping) throws Exception {
        long t0 = System.nanoTime();
        socket.send(new DatagramPacket(ping, ping.length, socket.getLocalSocketAddress()));
        socket.receive(new DatagramPacket(new byte[256], 256));
        return System.nanoTime() - t0;
    }

    /** Descriptor numbers this process holds (Linux /proc); empty elsewhere. */
    private static Set<String> descriptors() {
        String[] names = new File("/proc/self/fd").list();
        return names == null ? new HashSet<>() : new HashSet<>(Arrays.asList(names));
    }
}
