package wireguard;

/**
 * The WireGuard tunnel manager that ACVpnService.createWireGuardManager hands out; this version
 * of the app has none (its start always reports failure).
 */
public class WireGuardManager {
}
