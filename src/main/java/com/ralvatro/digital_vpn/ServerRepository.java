/*
 * Fetches text over HTTP and turns server-list JSON into TunnelConfig objects. download is the
 * only network path. parseServers works on text already fetched, and loadConfig is download
 * applied to a server's configFileUrl. All methods are static and blocking, so Android requires
 * callers to run them off the main thread. The context field is the only instance state.
 */
package com.ralvatro.digital_vpn;

import android.content.Context;

import app.vpn.core.TunnelConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server repository: the server list and each server's WireGuard config come from the server
 * list host. The list's cache lives in the shared preferences of context.
 */
public final class ServerRepository {
    public final Context context;

    public ServerRepository(Context context) {
        this.context = context;
    }

    /**
     * GETs the URL and returns the body as UTF-8. A failed request or a status outside 2xx throws
     * IOException.
     */
    public static String download(String url) throws IOException {
        // openConnection does not send anything yet; getResponseCode below sends the GET, reads
        // the status line and throws IOException if the connection fails.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = connection.getResponseCode();
            // A 404, for example, throws "HTTP 404 for " plus the URL, and MainActivityTest finds
            // that text in the Failed event's error.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            // try-with-resources closes the stream before the finally block disconnects the
            // connection.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // Chunks of up to 8192 bytes are appended until read returns -1. A 20000-byte body
                // takes at least three reads (8192, 8192, 3616), and more if the stream returns
                // less per read.
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
                // Decoding happens once on the whole byte array, so a multi-byte UTF-8 character
                // split across two chunks still decodes correctly.
                return new String(body.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on every exit, including when the status check above throws.
            connection.disconnect();
        }
    }

    /**
     * Reads the server list: a JSON array of objects with the keys of MainActivity.serverToMap.
     * As in connect, a missing field or one that is not a string becomes "", and the name becomes
     * "VPN Server". Anything else throws JSONException.
     */
    public static ArrayList parseServers(String json) throws JSONException {
        // The text must be a top-level array. An object such as {"servers": []} makes this
        // constructor throw, and aFailedFetchKeepsTheCache serves exactly that and expects
        // FETCH_FAILED.
        JSONArray array = new JSONArray(json);
        ArrayList servers = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            // getJSONObject throws when an element is not an object, so one bad entry fails the
            // whole list instead of being skipped.
            JSONObject server = array.getJSONObject(i);
            servers.add(new TunnelConfig(
                    text(server, "id", ""),
                    text(server, "name", "VPN Server"),
                    text(server, "country", ""),
                    text(server, "city", ""),
                    text(server, "configFileUrl", ""),
                    text(server, "ip", ""),
                    true,
                    text(server, "address", ""),
                    text(server, "endpoint", ""),
                    text(server, "publicKey", "")));
        }
        return servers;
    }

    /**
     * The server's WireGuard config text, loaded from its configFileUrl.
     */
    public static String loadConfig(TunnelConfig server) throws IOException {
        // The body is returned exactly as downloaded; any checks on the config text happen in the
        // caller.
        return download(server.configFileUrl);
    }

    private static String text(JSONObject object, String key, String fallback) {
        // opt returns null for a missing key. A missing key, JSON null, a number or a nested
        // object all fail the instanceof test and give the fallback, so "id": 7 becomes "".
        Object value = object.opt(key);
        return value instanceof String ? (String) value : fallback;
    }
}
