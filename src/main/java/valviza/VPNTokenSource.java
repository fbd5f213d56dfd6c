package valviza;

/**
 * VPNTokenSource hands the core the account token that its VPN reports carry.
 */
public interface VPNTokenSource {
    String vpnToken();
}
