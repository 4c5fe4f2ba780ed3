/*
 * Builds the query parameters that authenticate every request: the user name, the password in hex,
 * the protocol version, the client id and the response format. Each instance keeps the credentials
 * it was constructed with and builds a fresh map from them on every call.
 */
package com.vellaren.api;

import com.vellaren.util.Constants;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Credentials sent with every Subsonic request. The password goes hex-encoded as "p=enc:...",
 * the form every Subsonic server accepts.
 */
public class SubsonicAuth {

    private final String username;
    private final String password;

    public SubsonicAuth(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * A new map on each call, because buildUrl adds the request's own parameters to it. The
     * values are ready for the query string.
     */
    public Map<String, String> getAuthParams() {
        Map<String, String> params = new HashMap<>();
        // A null username or password also ends up in the catch below, where its
        // NullPointerException is rethrown as an IllegalStateException.
        try {
            params.put("u", URLEncoder.encode(username, "UTF-8"));
            StringBuilder hex = new StringBuilder("enc:");
            // Each byte becomes two lowercase hex digits, high bytes included, so "é" (UTF-8 c3
            // a9) adds "c3a9". The result needs no further URL encoding.
            for (byte b : password.getBytes("UTF-8")) {
                hex.append(String.format("%02x", b));
            }
            params.put("p", hex.toString());
        } catch (Exception e) {
            // UTF-8 is supported on every Java platform.
            throw new IllegalStateException(e);
        }
        params.put("v", Constants.SUBSONIC_API_VERSION);
        params.put("c", Constants.SUBSONIC_CLIENT_ID);
        params.put("f", Constants.RESPONSE_FORMAT);
        return params;
    }
}
