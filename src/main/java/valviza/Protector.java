package valviza;

/**
 * Protector protects the tunnel transport socket.
 */
public interface Protector {
    /**
     * Receives the raw socket descriptor as a long and returns whether protecting it succeeded.
     */
    boolean protect(long fd);
}
