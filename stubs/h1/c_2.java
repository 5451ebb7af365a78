package h1;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the WireGuard backend's config: it parses the text form ([Interface] and [Peer]
 * sections of "Key = Value" lines, "#" comments) and keeps the peers' public keys.
 */
public final class c_2 {
    public final List<String> peers = new ArrayList<>();

    /**
     * Throws IOException on text that is not a WireGuard config: a line outside a section, a line
     * that is no "Key = Value", an unknown section, no [Interface] with a PrivateKey, or a [Peer]
     * without a PublicKey.
     */
    public static c_2 a(InputStream stream) throws IOException {
        c_2 config = new c_2();
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        String section = null;
        String privateKey = null;
        String peerKey = null;
        String line;
        while ((line = reader.readLine()) != null) {
            int comment = line.indexOf('#');
            line = (comment >= 0 ? line.substring(0, comment) : line).trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("[")) {
                config.endPeer(section, peerKey);
                peerKey = null;
                if ("[Interface]".equalsIgnoreCase(line)) {
                    section = "Interface";
                } else if ("[Peer]".equalsIgnoreCase(line)) {
                    section = "Peer";
                } else {
                    // Errors come as IOException here; WireGuard's Config.parse reports bad
                    // sections and lines as BadConfigException.
                    throw new IOException("Unknown section " + line);
                }
                continue;
            }
            int separator = line.indexOf('=');
            if (section == null || separator <= 0) {
                throw new IOException("Not a WireGuard config line: " + line);
            }
            String key = line.substring(0, separator).trim();
            String value = line.substring(separator + 1).trim();
            // Only PrivateKey and PublicKey are read, and other keys and all values go unchecked,
            // unlike WireGuard's Config.parse, which rejects unknown attributes and malformed
            // keys.
            if (section.equals("Interface") && key.equalsIgnoreCase("PrivateKey")) {
                privateKey = value;
            } else if (section.equals("Peer") && key.equalsIgnoreCase("PublicKey")) {
                peerKey = value;
            }
        }
        config.endPeer(section, peerKey);
        if (privateKey == null || privateKey.isEmpty()) {
            throw new IOException("No [Interface] with a PrivateKey");
        }
        return config;
    }

    private void endPeer(String section, String peerKey) throws IOException {
        if ("Peer".equals(section)) {
            if (peerKey == null || peerKey.isEmpty()) {
                throw new IOException("A [Peer] without a PublicKey");
            }
            peers.add(peerKey);
        }
    }
}
