/*
 * Wraps a Go-side client object that is identified by an integer reference number, and forwards
 * start, stop, status, probe, select and reporter calls to native code. An instance is built
 * either from a JSON config through the native constructor or from an existing reference number.
 * Both paths register that number with Seq tracking.
 */
package valviza;

import go.Seq;

import java.util.Arrays;

public final class Client implements Seq.Proxy {
    static {
        // Touching Valviza first runs its static block, which loads Seq and the native library
        // before any native method here is called.
        Valviza.touch();
    }

    private final int refnum;

    @Override
    public final int incRefnum() {
        // Adds a Go-side reference for this number before returning it, so the caller can pass the
        // handle on.
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public Client(String configJSON) {
        this.refnum = __NewClient(configJSON);
        Seq.trackGoRef(refnum, this);
    }

    // Seq.GoRef
    Client(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    private static native int __NewClient(String configJSON);

    public native void start(String profileJSON, long tunFD, Protector p, String resolversJSON) throws Exception;

    public native void stop() throws Exception;

    public native String status();

    public native String probe();

    public native void select(String name) throws Exception;

    public native void setVPNReporter(String server, VPNTokenSource source);

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Client)) {
            return false;
        }
        Client that = (Client) o;
        return true;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Client").append("{");
        return b.append("}").toString();
    }
}
