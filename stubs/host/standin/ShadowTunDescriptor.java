// Stand-in for the device's raw descriptor hand-over, ParcelFileDescriptor.detachFd/adoptFd: under
// Robolectric the real ones need libcore calls the JVM lacks. It extends Robolectric's own
// ParcelFileDescriptor shadow: detachFd gives the file's real descriptor number (read from
// /proc/self/fd) and keeps the file open until adoptFd(fd) wraps it again for closing.
package standin;

import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

@Implements(ParcelFileDescriptor.class)
public class ShadowTunDescriptor extends ShadowParcelFileDescriptor {
    private static final Map<Integer, RandomAccessFile> detached = new HashMap<>();
    private static int nextSynthetic = 10_000;
    private boolean adopted;
    private RandomAccessFile adoptedFile; // null when the number was not detached here

    /** Descriptors detached and not yet adopted back. */
    public static Map<Integer, RandomAccessFile> detached() {
        Cabinet.fresh();
        synchronized (Cabinet.class) { return new HashMap<>(detached); }
    }

    @Resetter
    public static void resetDetached() {
        Cabinet.resetAll();
        ShadowParcelFileDescriptor.reset();
    }

    static void resetState() {
        synchronized (Cabinet.class) {
            for (RandomAccessFile f : detached.values()) {
                try { f.close(); } catch (Exception ignored) { }
            }
            detached.clear();
        }
    }

    @Implementation
    protected int detachFd() {
        Cabinet.fresh();
        if (ReflectionHelpers.<Boolean>getField(this, "closed")) throw new IllegalStateException("Already closed");
        RandomAccessFile file = ReflectionHelpers.getField(this, "file");
        File origin = ReflectionHelpers.getField(this, "origFile");
        synchronized (Cabinet.class) {
            int fd = descriptorOf(origin);
            if (fd < 0 || detached.containsKey(fd)) fd = nextSynthetic++;
            if (file != null) detached.put(fd, file);
            markClosed();
            return fd;
        }
    }

    @Implementation
    protected static ParcelFileDescriptor adoptFd(int fd) {
        ParcelFileDescriptor pfd = new ParcelFileDescriptor(new FileDescriptor());
        RandomAccessFile file;
        Cabinet.fresh();
        synchronized (Cabinet.class) { file = detached.remove(fd); }
        ShadowTunDescriptor shadow = Shadow.extract(pfd);
        shadow.adopted = true;
        shadow.adoptedFile = file;
        return pfd;
    }

    /** An adopted descriptor closes its file; the real close would need libcore calls the JVM lacks. */
    @Implementation
    protected void close() throws IOException {
        if (!adopted) {
            super.close();
            return;
        }
        markClosed();
        if (adoptedFile != null) adoptedFile.close();
        adoptedFile = null;
    }

    /** Closed for this object, as the real close would leave it, without touching the file. */
    private void markClosed() {
        ReflectionHelpers.setField(ShadowParcelFileDescriptor.class, this, "closed", true);
        Object real = ReflectionHelpers.getField(this, "realObject");
        Object guard = ReflectionHelpers.getField(real, "mGuard");
        if (guard != null) ReflectionHelpers.callInstanceMethod(guard, "close");
    }

    /** The number under which this process holds the file open, or -1. */
    private static int descriptorOf(File file) {
        File[] fds = new File("/proc/self/fd").listFiles();
        if (file == null || fds == null) return -1;
        try {
            Path target = file.toPath().toRealPath();
            for (File fd : fds) {
                try {
                    if (Files.readSymbolicLink(fd.toPath()).equals(target)) return Integer.parseInt(fd.getName());
                } catch (Exception ignored) {
                    // the entry vanished or is no link
                }
            }
        } catch (Exception ignored) {
            // the file is gone
        }
        return -1;
    }
}
