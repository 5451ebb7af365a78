package f1;

/**
 * Stand-in: the type of a WireGuard backend, as SecureVpnService.backend holds it. GoBackend is
 * the one there is.
 */
public interface a_2 {
}
