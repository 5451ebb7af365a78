/*
 * Immutable server entry whose parse method reads WireGuard-style text and returns a copy merged
 * with the parsed values. parse sorts key=value lines into an Interface map and one combined Peer
 * map, looks up Address, Endpoint and PublicKey through findIgnoreCase, and picks each final value
 * with firstNonBlank; extractHost turns the endpoint into a bare host for the ip fallback.
 */
package app.vpn.core;

import java.util.LinkedHashMap;
import java.util.Map;

public final class TunnelConfig {
  public final String ip;
  public final String publicKey;

  public TunnelConfig(
    String id,
    String name,
    String country,
    String city,
    String configFileUrl,
    String ip,
    boolean enabled,
    String address,
    String endpoint,
    String publicKey
  ) {
    this.id = id;
    this.name = name;
    this.country = country;
    this.city = city;
    this.configFileUrl = configFileUrl;
    this.ip = ip;
    this.enabled = enabled;
    this.address = address;
    this.endpoint = endpoint;
    this.publicKey = publicKey;
  }

  public static String extractHost(String endpoint) {
    if (endpoint == null) {
      return "";
    }
    String value = endpoint.trim();
    if (value.startsWith("[") && value.contains("]")) {
      return value.substring(1, value.indexOf(']'));
    }
    int colon = value.lastIndexOf(':');
    return colon > 0 ? value.substring(0, colon) : value;
  }

  /**
   * Returns the first argument that is non-null and not all whitespace, trimmed, or "" when none
   * qualifies; argument order sets precedence.
   */
  public static String firstNonBlank(String... values) {
    for (String value : values) {
      if (value != null && !value.trim().isEmpty()) {
        return value.trim();
      }
    }
    return "";
  }

  /**
   * Keys match case-insensitively in insertion order, so if a section holds both "endpoint" and
   * "Endpoint" the one written first wins; returns "" when absent.
   */
  public static String findIgnoreCase(LinkedHashMap<String, String> values, String wanted) {
    for (Map.Entry<String, String> entry : values.entrySet()) {
      if (entry.getKey().equalsIgnoreCase(wanted)) {
        return entry.getValue();
      }
    }
    return "";
  }
  public final String id;
  public final String name;
  public final String country;
  public final String city;
  public final String configFileUrl;
  public final boolean enabled;
  public final String address;
  public final String endpoint;

  /**
   * text and name must be non-null.
   */
  public final TunnelConfig parse(String text) {
    LinkedHashMap<String, String> interfaceVals = new LinkedHashMap<String, String>();
    LinkedHashMap<String, String>  peers = new LinkedHashMap<String, String> ();
    LinkedHashMap<String, String> target = null;
    // Splits on LF or CRLF; blank lines, lines starting with '#', and lines before the first
    // section header are skipped. Headers match case-insensitively, and any other bracketed line
    // without '=' is ignored and leaves the current section unchanged.
    for (String rawLine : text.split("\\r?\\n")) {
      String line = rawLine.trim();
      if (!line.isEmpty() && !line.startsWith("#")) {
        if ("[Interface]".equalsIgnoreCase(line)) {
          target = interfaceVals;
          continue;
        }
        if ("[Peer]".equalsIgnoreCase(line)) {
          target = peers;
          continue;
        }
        // Only the first '=' splits, so base64 keys keep their padding: "PublicKey = abc=" stores
        // "abc=". A line starting with '=' is dropped. All Peer sections share one map, so a
        // repeated key keeps its first position but takes the last value.
        int separator = line.indexOf('=');
        if (target != null && separator > 0) {
          target.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
        }
      }
    }
    String peerEndpoint = findIgnoreCase(peers, "Endpoint");
    // Builds a display name from name as if it were a file name; the result is not used.
    int lastSlash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
    String fileName = lastSlash >= 0 && lastSlash + 1 < name.length() ? name.substring(lastSlash + 1) : name;
    if (fileName.endsWith(".conf")) {
      fileName = fileName.substring(0, fileName.length() - 5);
    }
    if (fileName.endsWith(".txt")) {
      fileName = fileName.substring(0, fileName.length() - 4);
    }
    StringBuilder result = new StringBuilder();
    for (String part : fileName.trim().replace('-', ' ').replace('_', ' ').split("\\s+")) {
      if (part.isEmpty()) {
        continue;
      }
      if (result.length() > 0) {
        result.append(' ');
      }
      result.append(Character.toUpperCase(part.charAt(0)));
      if (part.length() > 1) {
        result.append(part.substring(1));
      }
    }
    if (result.toString().isEmpty()) {
      peerEndpoint.isEmpty();
    }
    extractHost(peerEndpoint);
    // id, name, country, city and configFileUrl carry over unchanged. Parsed Address, Endpoint
    // and PublicKey win over the current values. The current ip wins over the parsed host.
    return new TunnelConfig(
      id,
      name,
      country,
      city,
      configFileUrl,
      firstNonBlank(ip, extractHost(peerEndpoint)),
      enabled,
      firstNonBlank(findIgnoreCase(interfaceVals, "Address"), address),
      firstNonBlank(peerEndpoint, endpoint),
      firstNonBlank(findIgnoreCase(peers, "PublicKey"), publicKey)
    );
  }
}
