/*
 * Base class for Robolectric tests that drive the app against a scripted local HTTP server. Each
 * test gets a server started in @Before, sets per-method replies in replies, and can read back
 * every request from requests; startApp builds MusicService and MainActivity with the binding
 * wired between them. Helpers build Subsonic JSON replies, find the last request for a method, and
 * run the main looper until a condition holds or a callback completes.
 */
package com.vellaren;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.vellaren.api.SubsonicApi;
import com.vellaren.model.Song;
import com.vellaren.service.MusicService;
import com.vellaren.ui.MainActivity;
import com.vellaren.ui.fragment.ContentFragment;
import com.vellaren.util.PreferenceHelper;

import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * One MockWebServer on the proxy's port (-Dvellaren.proxy) is both the Subsonic server (/rest/X.view)
 * and the proxy (/cover, /lyrics). Replies are keyed by method name; the default is an ok reply.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final MockWebServer server = new MockWebServer();
    /**
     * Keyed by method name as method() gives it. It is read on the server's thread, hence a
     * concurrent map.
     */
    protected final Map<String, MockResponse> replies = new ConcurrentHashMap<>();
    /**
     * Filled from the server's thread while the tests read it, hence the copy-on-write list.
     */
    protected final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final SubsonicApi api = SubsonicApi.getInstance();
    protected MainActivity activity;
    protected MusicService service;
    protected ServiceController<MusicService> serviceController;
    protected ContentFragment fragment;

    @Before
    public void startServer() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every request is recorded before its reply is chosen, including those that get
                // the default ok reply.
                requests.add(request);
                MockResponse reply = replies.get(method(request));
                return reply != null ? reply : ok("");
            }
        });
        // The port comes from the vellaren.proxy system property, which must be set to a URL with
        // a port; this same server then also answers the proxy paths.
        server.start(InetAddress.getByName("127.0.0.1"), URI.create(System.getProperty("vellaren.proxy")).getPort());
        // The API is configured directly, so tests of SubsonicApi need no login.
        api.configure(server.url("/").toString(), "alice", "sesam");
        // the audio device: every stream "plays" for a minute
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    protected static String method(RecordedRequest r) {
        // Strips a leading "/" or "/rest/" and a trailing ".view": "/rest/getStarred2.view" gives
        // "getStarred2", and "/cover" gives "cover".
        return r.getRequestUrl().encodedPath().replaceAll("^/(rest/)?|\\.view$", "");
    }

    protected static MockResponse ok(String inner) {
        // A non-empty inner joins the envelope after a comma, so inner "x":1 yields
        // {"subsonic-response":{"status":"ok","version":"1.10.2","x":1}}.
        return new MockResponse().setBody("{\"subsonic-response\":{\"status\":\"ok\",\"version\":\"1.10.2\""
                + (inner.isEmpty() ? "" : "," + inner) + "}}");
    }

    protected static MockResponse failed(String message) {
        // The message is inserted without escaping, so it must contain no quote or backslash.
        return new MockResponse().setBody("{\"subsonic-response\":{\"status\":\"failed\",\"error\":{\"code\":40,\"message\":\""
                + message + "\"}}}");
    }

    protected void reply(String method, String inner) {
        replies.put(method, ok(inner));
    }

    /** Song objects as the server sends them: ids s0, s1, ... titled "Song 0", "Song 1", ... */
    protected static String songs(int count) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < count; i++) {
            // songs(2) gives [{"id":"s0","title":"Song 0",...},{"id":"s1","title":"Song 1",...}],
            // each with artist Ann, album First, cover c0 or c1, and duration 60.
            sb.append(i > 0 ? "," : "").append("{\"id\":\"s").append(i).append("\",\"title\":\"Song ").append(i)
                    .append("\",\"artist\":\"Ann\",\"album\":\"First\",\"coverArt\":\"c").append(i).append("\",\"duration\":60}");
        }
        return sb.append("]").toString();
    }

    /** Song objects as the app holds them: ids s0, s1, ... titled "Song 0", "Song 1", ... by Ann */
    protected static List<Song> songList(int count) {
        // Sets only id, title and artist; the other fields keep their defaults, unlike the JSON
        // from songs().
        List<Song> songs = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Song song = new Song();
            song.setId("s" + i);
            song.setTitle("Song " + i);
            song.setArtist("Ann");
            songs.add(song);
        }
        return songs;
    }

    /** The last request for this method. */
    protected RecordedRequest last(String method) {
        // Searched newest first. With no match, the AssertionError lists all recorded requests.
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (method(requests.get(i)).equals(method)) return requests.get(i);
        }
        throw new AssertionError("no request for " + method + " in " + requests);
    }

    protected static String q(RecordedRequest r, String name) {
        // The decoded value of the first parameter with that name, or null if there is none.
        return r.getRequestUrl().queryParameter(name);
    }

    /** Runs the main looper until the condition holds, as the app's threads post back to it. */
    protected static void until(BooleanSupplier condition) {
        // Up to 500 rounds of 10 ms, about five seconds, each first running any posted main-thread
        // work. The final assert fails with a message if the condition never holds.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** The JSON of an API call, or "error: ..." */
    protected static String await(Consumer<SubsonicApi.ApiCallback> call) throws Exception {
        final CompletableFuture<String> result = new CompletableFuture<>();
        call.accept(new SubsonicApi.ApiCallback() {
            @Override
            public void onSuccess(String json) {
                result.complete(json);
            }

            @Override
            public void onError(String error) {
                result.complete("error: " + error);
            }
        });
        // Waits five seconds at most; a callback that never fires ends in a TimeoutException.
        return result.get(5, TimeUnit.SECONDS);
    }

    /** Starts the app as a person would, with MusicService bound; loggedIn puts a saved login in place. */
    protected void startApp(boolean loggedIn) {
        serviceController = Robolectric.buildService(MusicService.class).create();
        service = serviceController.get();
        // Registers this service's binder, so the activity's bindService connects to the same
        // instance the test holds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), service.onBind(null));
        if (loggedIn) {
            // Written before the activity is built, so onCreate finds a saved login and opens the
            // main panel directly.
            PreferenceHelper prefs = new PreferenceHelper(app);
            prefs.saveServerUrl(server.url("/").toString());
            prefs.saveUsername("alice");
            prefs.savePassword("sesam");
            prefs.setSavePassword(true);
            prefs.setLoggedIn(true);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        fragment = (ContentFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Runs the work posted during setup, such as delivering the service connection.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    protected String text(int id) {
        return ((android.widget.TextView) view(id)).getText().toString();
    }

    /** Row i of a list, laid out. */
    protected static View row(RecyclerView rv, int i) {
        rv.scrollToPosition(i);
        // Measuring at an exact 1000 by 2000 and then laying out makes the RecyclerView create
        // holders; a row that was not laid out would give a null holder and a
        // NullPointerException.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 2000);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }
}
