package f1;

/**
 * Stand-in: one peer's traffic counters in a WireGuard backend's statistics.
 */
public final class d_2 {
    /** Bytes received. */
    public long a;
    /** Bytes sent. */
    public long b;
}
