/*
 * Builds Subsonic REST request URLs and sends them with OkHttp, either asynchronously to an
 * ApiCallback or synchronously for ping. One shared instance holds the server URL and credentials,
 * so configure must run before any request method, because buildUrl and updatePlaylist read
 * serverUrl and auth directly. Most endpoint methods put their query values in a map, and buildUrl
 * merges them with the credential pairs from auth and URL-encodes the caller's values.
 * enqueueRequest or executeSync then performs the GET. The stream and cover-art methods only
 * return the built URL, and the proxy methods build URLs against a separate base with a fixed key
 * instead of the Subsonic credentials.
 */
package com.vellaren.api;

import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SubsonicApi {
    private static final String TAG = "SubsonicApi";

    // Runs and tests point the proxy at this machine with -Dvellaren.proxy=http://host:port
    private static final String PROXY_BASE = System.getProperty("vellaren.proxy", "http://music-proxy.example");
    /**
     * Sent as the key query parameter on every proxy URL, in place of the Subsonic credential
     * pairs that buildUrl adds.
     */
    private static final String PROXY_KEY = "YOUR_PROXY_KEY";

    /**
     * Created lazily by getInstance and shared by all callers, so a single configure call applies
     * to every later request.
     */
    private static SubsonicApi instance;

    private SubsonicAuth auth;
    private String serverUrl;
    /**
     * One client is reused for every call, so OkHttp can share its connection pool and dispatcher
     * across requests.
     */
    private OkHttpClient client;

    private SubsonicApi() {
        // Connects and writes give up after 15 seconds and reads after 30, so a stalled server
        // surfaces as onFailure or as an IOException from executeSync.
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Synchronized so that two threads calling this for the first time cannot each create an
     * instance.
     */
    public static synchronized SubsonicApi getInstance() {
        if (instance == null) {
            instance = new SubsonicApi();
        }
        return instance;
    }

    /**
     * Replaces both settings together. URLs built earlier keep the old values, since each one is a
     * finished string. serverUrl must not be null, because normalizeUrl calls endsWith on it.
     */
    public void configure(String serverUrl, String username, String password) {
        this.serverUrl = normalizeUrl(serverUrl);
        this.auth = new SubsonicAuth(username, password);
    }

    /**
     * Drops a single trailing slash so that the "/rest/" join in buildUrl does not double it:
     * "host/" becomes "host", while "host//" loses only one slash and becomes "host/".
     */
    private String normalizeUrl(String url) {
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * An empty URL string counts as not configured even when auth is set.
     */
    public boolean isConfigured() {
        return serverUrl != null && !serverUrl.isEmpty() && auth != null;
    }

    /**
     * Produces serverUrl + "/rest/" + method + ".view?" followed by key=value pairs joined by '&',
     * in the map's iteration order. Values from getAuthParams are appended exactly as returned. A
     * caller key equal to an auth key replaces the auth value. For example, getAlbum with id "a b"
     * yields a URL containing "id=a+b".
     */
    private String buildUrl(String method, Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        sb.append(serverUrl).append("/rest/").append(method).append(".view");

        Map<String, String> allParams = auth.getAuthParams();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Keys are not encoded. Every key passed in by this class is plain ASCII letters.
                allParams.put(entry.getKey(), encodeParam(entry.getValue()));
            }
        }

        // The '?' is always written, even with no pairs. Because first starts true, the loop never
        // emits a leading '&'.
        sb.append("?");
        boolean first = true;
        for (Map.Entry<String, String> entry : allParams.entrySet()) {
            if (!first) sb.append("&");
            sb.append(entry.getKey()).append("=").append(entry.getValue());
            first = false;
        }
        return sb.toString();
    }

    // URL-encodes a query value so characters like '&' or '#' cannot break the query string
    private static String encodeParam(String value) {
        // A null value stays null, and StringBuilder later appends it as the text "null".
        if (value == null) return null;
        try {
            // UTF-8 must be supported on every Java platform, so the fallback that returns the raw
            // value is not expected to run.
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    // Strips the query string so auth parameters are not written to the log
    private static String stripQuery(String url) {
        // For example, "a/rest/ping.view?u=x" becomes "a/rest/ping.view", and a URL without '?' is
        // returned unchanged.
        int queryStart = url.indexOf('?');
        return queryStart >= 0 ? url.substring(0, queryStart) : url;
    }

    /**
     * OkHttp runs the call on its own dispatcher thread, and both callback methods are invoked
     * there, not on the Android main thread, so UI updates must be posted by the caller. A null
     * callback makes the request fire-and-forget, with only the log showing the result.
     */
    private void enqueueRequest(String url, final ApiCallback callback) {
        Log.d(TAG, "Request: " + stripQuery(url));
        Request request = new Request.Builder().url(url).get().build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Request failed", e);
                if (callback != null) callback.onError(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read fully for both success and error, and reading it with string()
                // closes it. A missing body is treated as the empty string.
                String body = response.body() != null ? response.body().string() : "";
                Log.d(TAG, "Response length: " + body.length());
                if (callback != null) {
                    // Success here means an HTTP 2xx status only. A body whose Subsonic status is
                    // "failed" still goes to onSuccess, so callers apply the SubsonicResponse.isOk
                    // check that pingSync shows.
                    if (response.isSuccessful()) {
                        callback.onSuccess(body);
                    } else {
                        callback.onError("HTTP " + response.code());
                    }
                }
            }
        });
    }

    /**
     * Blocks the calling thread, so it cannot run on the Android main thread. It returns the body
     * text on a 2xx response with a body. Otherwise it closes the response and throws an
     * IOException such as "HTTP 404", and a 2xx response without a body also throws.
     */
    private String executeSync(String url) throws IOException {
        Log.d(TAG, "Sync Request: " + stripQuery(url));
        Request request = new Request.Builder().url(url).get().build();
        Response response = client.newCall(request).execute();
        if (response.isSuccessful() && response.body() != null) {
            return response.body().string();
        }
        response.close();
        throw new IOException("HTTP " + response.code());
    }

    public void ping(ApiCallback callback) {
        enqueueRequest(buildUrl("ping", null), callback);
    }

    /**
     * Fails at two layers: transport or HTTP errors come from executeSync, and a Subsonic-level
     * failure is found by isOk and carries the server's message from getError.
     */
    public void pingSync() throws IOException {
        String url = buildUrl("ping", null);
        String response = executeSync(url);
        if (!SubsonicResponse.isOk(response)) {
            throw new IOException("Ping failed: " + SubsonicResponse.getError(response));
        }
    }

    // === Music Library ===

    public void getMusicFolders(ApiCallback callback) {
        enqueueRequest(buildUrl("getMusicFolders", null), callback);
    }

    /**
     * A null or empty folder id leaves the parameter out entirely rather than sending an empty
     * value.
     */
    public void getIndexes(String musicFolderId, ApiCallback callback) {
        Map<String, String> params = new HashMap<>();
        if (musicFolderId != null && !musicFolderId.isEmpty()) {
            params.put("musicFolderId", musicFolderId);
        }
        enqueueRequest(buildUrl("getIndexes", params), callback);
    }

    public void getArtists(String musicFolderId, ApiCallback callback) {
        Map<String, String> params = new HashMap<>();
        if (musicFolderId != null && !musicFolderId.isEmpty()) {
            params.put("musicFolderId", musicFolderId);
        }
        enqueueRequest(buildUrl("getArtists", params), callback);
    }

    public void getMusicDirectory(String id, ApiCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("id", id);
        enqueueRequest(buildUrl("getMusicDirectory", params), callback);
    }

    public void getArtist(String id, ApiCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("id", id);
        enqueueRequest(buildUrl("getArtist", params), callback);
    }

    public void getAlbum(String id, ApiCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("id", id);
        enqueueRequest(buildUrl("getAlbum", params), callback);
    }

    // === Streaming ===

    public String getStreamUrl(String songId) {
        Map<String, String> params = new HashMap<>();
        params.put("id", songId);
        return buildUrl("stream", params);
    }

    /**
     * A maxBitRate of 0 or less leaves the parameter out, giving the same URL as the one-argument
     * overload.
     */
    public String getStreamUrl(String songId, int maxBitRate) {
        Map<String, String> params = new HashMap<>();
        params.put("id", songId);
        if (maxBitRate > 0) {
            params.put("maxBitRate", String.valueOf(maxBitRate));
        }
        return buildUrl("stream", params);
    }

    /**
     * A size of 0 or less leaves size out of the query.
     */
    public String getCoverArtUrl(String id, int size) {
        Map<String, String> params = new HashMap<>();
        params.put("id", id);
        if (size > 0) {
            params.put("size", String.valueOf(size));
        }
        return buildUrl("getCoverArt", params);
    }

    // === Proxy API ===

    public String getProxyCoverUrl(String coverArtId) {
        // Returns null for a null or empty id, so callers must handle null before loading. The id
        // is URL-encoded, while the base and key are appended as they are.
        if (coverArtId == null || coverArtId.length() == 0) return null;
        try {
            return PROXY_BASE + "/cover?key=" + PROXY_KEY + "&id=" + URLEncoder.encode(coverArtId, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Follows the same null and encoding rules as getProxyCoverUrl, but uses the plcover path with
     * a playlist id.
     */
    public String getProxyPlaylistCoverUrl(String playlistId) {
        if (playlistId == null || playlistId.length() == 0) return null;
        try {
            return PROXY_BASE + "/plcover?key=" + PROXY_KEY + "&id=" + URLEncoder.encode(playlistId, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null artist or title is sent as an empty value. Errors from building the request, such as
     * a malformed proxy base, are caught and reported through onError on the calling thread.
     * Network and HTTP errors arrive on OkHttp's thread with a "proxy lyrics" prefix. A 2xx
     * response without a body is also reported as an error.
     */
    public void getLyricsViaProxy(String artist, String title, final ApiCallback callback) {
        try {
            String url = PROXY_BASE + "/lyrics?key=" + PROXY_KEY
                    + "&artist=" + URLEncoder.encode(artist != null ? artist : "", "UTF-8")
                    + "&title=" + URLEncoder.encode(title != null ? title : "", "UTF-8");
            Request request = new Request.Builder().url(url).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (callback != null) callback.onError("proxy lyrics: " + e.getMessage());
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String body = response.body() != null ? response.body().string() : null;
                    if (response.isSuccessful() && body != null) {
                        if (callback != null) callback.onSuccess(body);
                    } else {
                        if (callback != null) callback.onError("proxy lyrics http " + response.code());
                    }
                }
            });
        } catch (Exception e) {
            if (callback != null) callback.onError("proxy lyrics: " + e.getMessage());
        }
    }

    // === Search ===

    public void search3(String query, ApiCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("query", query);
        params.put("songCount", "20");
        params.put("albumCount", "20");
        params.put("artistCount", "20");
        enqueueRequest(buildUrl("search3", params), callback);
    }

    // === Playlists ===

    public void getPlaylists(ApiCallback callback) {
        enqueueRequest(buildUrl("getPlaylists", null), callback);
    }

    public void getPlaylist(String id, ApiCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("id", id);
        enqueueRequest(buildUrl("getPlaylist", params), callback);
    }

    // === Album List ===

    public void getAlbumList2(String type, int size, int offset, ApiCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("type", type);
        params.put("size", String.valueOf(size));
        params.put("offset", String.valueOf(offset));
        enqueueRequest(buildUrl("getAlbumList2", params), callback);
    }

    // === Scrobble (Play count tracking) ===

    public void scrobble(String id, ApiCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("id", id);
        params.put("submission", "true");
        enqueueRequest(buildUrl("scrobble", params), callback);
    }

    /**
     * Same request without a callback, so its outcome is visible only in the log.
     */
    public void scrobble(String id) {
        Map<String, String> params = new HashMap<>();
        params.put("id", id);
        params.put("submission", "true");
        enqueueRequest(buildUrl("scrobble", params), null);
    }

    // === Lyrics ===

    public void getLyrics(String artist, String title, ApiCallback callback) {
        Map<String, String> params = new HashMap<>();
        if (artist != null && !artist.isEmpty()) params.put("artist", artist);
        if (title != null && !title.isEmpty()) params.put("title", title);
        enqueueRequest(buildUrl("getLyrics", params), callback);
    }

    // === Star (Favorites) ===

    public void star(String songId, ApiCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("id", songId);
        enqueueRequest(buildUrl("star", params), callback);
    }

    public void unstar(String songId, ApiCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("id", songId);
        enqueueRequest(buildUrl("unstar", params), callback);
    }

    public void getStarred2(ApiCallback callback) {
        enqueueRequest(buildUrl("getStarred2", null), callback);
    }

    // === Playlist management ===

    public void createPlaylist(String name, ApiCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("name", name);
        enqueueRequest(buildUrl("createPlaylist", params), callback);
    }

    /**
     * Values are appended exactly as given, with no URL encoding, so ids and indexes must already
     * be valid in a query string.
     */
    public void updatePlaylist(String playlistId, List<String> songIdsToAdd,
                               List<String> songIndexesToRemove, ApiCallback callback) {
        // Built by hand because songIdToAdd and songIndexToRemove repeat once per value, and a Map
        // cannot hold repeated keys. Adding ["1", "2"] yields "&songIdToAdd=1&songIdToAdd=2".
        // Removals are the positions of the entries in the playlist, 0 for the first. A null list
        // adds nothing.
        StringBuilder paramBuilder = new StringBuilder();
        // Credential pairs are written first with no leading '&'. playlistId is then added with a
        // leading '&', which assumes at least one auth pair was written.
        Map<String, String> authParams = auth.getAuthParams();
        for (Map.Entry<String, String> entry : authParams.entrySet()) {
            if (paramBuilder.length() > 0) paramBuilder.append("&");
            paramBuilder.append(entry.getKey()).append("=").append(entry.getValue());
        }
        paramBuilder.append("&playlistId=").append(playlistId);
        if (songIdsToAdd != null) {
            for (String songId : songIdsToAdd) {
                paramBuilder.append("&songIdToAdd=").append(songId);
            }
        }
        if (songIndexesToRemove != null) {
            for (String songIndex : songIndexesToRemove) {
                paramBuilder.append("&songIndexToRemove=").append(songIndex);
            }
        }
        // Joins serverUrl the same way buildUrl does, so configure must have run before this call.
        String url = serverUrl + "/rest/updatePlaylist.view?" + paramBuilder.toString();
        enqueueRequest(url, callback);
    }

    public void deletePlaylist(String playlistId, ApiCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("id", playlistId);
        enqueueRequest(buildUrl("deletePlaylist", params), callback);
    }

    /**
     * onSuccess receives the raw response body. onError receives short text such as "HTTP 500", or
     * an exception message, which can be null when the IOException has none.
     */
    public interface ApiCallback {
        void onSuccess(String json);
        void onError(String error);
    }
}
