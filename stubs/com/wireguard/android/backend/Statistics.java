package com.wireguard.android.backend;

import f1.d_2;

import java.util.HashMap;

/**
 * Stand-in: a tunnel's statistics from the WireGuard backend, its peers' counters by public key.
 */
public final class Statistics {
    public final HashMap<String, d_2> a = new HashMap<>();
}
