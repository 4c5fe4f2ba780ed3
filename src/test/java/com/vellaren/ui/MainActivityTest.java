/*
 * Drives MainActivity through its login form and navigation buttons against the shared mock
 * server. It checks what lands in preferences and which API methods each screen calls. Dialog
 * choices go through pick, which waits for the latest alert dialog, clicks an item and resets the
 * shadow so the next pick cannot reuse a stale dialog. Replies arrive asynchronously, so results
 * are waited for with until rather than asserted right after a click.
 */
package com.vellaren.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.vellaren.AppTest;
import com.vellaren.R;
import com.vellaren.util.PreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {

    private static final String PLAYLISTS = "\"playlists\":{\"playlist\":[{\"id\":\"p1\",\"name\":\"Mix\"}]}";

    /**
     * Sets every field, including the save-password box, so each call fully defines one login
     * attempt.
     */
    private void logIn(String password, boolean savePassword) {
        ((TextView) view(R.id.et_server_url)).setText(server.url("/").toString());
        ((TextView) view(R.id.et_username)).setText("alice");
        ((TextView) view(R.id.et_password)).setText(password);
        ((android.widget.CheckBox) view(R.id.cb_save_password)).setChecked(savePassword);
        view(R.id.btn_login).performClick();
    }

    private void pick(int item) {
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowAlertDialog.reset();
    }

    @Test
    public void logInSavesTheLoginAndLogOutForgetsIt() {
        PreferenceHelper prefs = new PreferenceHelper(app);
        startApp(false);
        replies.put("ping", failed("Wrong username or password."));
        // A failed ping keeps the main panel hidden and shows the server's message after the Ping
        // failed: prefix.
        logIn("wrong", true);
        until(() -> text(R.id.tv_login_error).equals("Ping failed: Wrong username or password."));
        assertEquals(View.GONE, view(R.id.main_panel).getVisibility());

        reply("ping", "");
        // Without saving the password, the username and the logged-in flag are stored but the
        // password stays empty, and a new activity shows the login form again.
        logIn("sesam", false);
        until(() -> view(R.id.main_panel).getVisibility() == View.VISIBLE);
        assertEquals("alice  true", prefs.getUsername() + " " + prefs.getPassword() + " " + prefs.isLoggedIn());
        until(() -> requests.stream().anyMatch(r -> method(r).equals("getStarred2")));
        until(() -> requests.stream().anyMatch(r -> method(r).equals("getAlbumList2")));
        assertEquals(View.VISIBLE, Robolectric.setupActivity(MainActivity.class).findViewById(R.id.login_form).getVisibility());

        logIn("sesam", true);
        // Once the password is saved, a fresh activity opens straight on the main panel and loads
        // data without another ping.
        until(() -> prefs.getPassword().equals("sesam"));
        requests.clear();
        activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(View.VISIBLE, view(R.id.main_panel).getVisibility());
        until(() -> requests.stream().anyMatch(r -> method(r).equals("getStarred2")));
        assertTrue(requests.stream().noneMatch(r -> method(r).equals("ping")));

        // Logging out clears both the logged-in flag and the saved password.
        view(R.id.btn_logout).performClick();
        assertEquals(View.VISIBLE, view(R.id.login_form).getVisibility());
        assertEquals(false, prefs.isLoggedIn());
        assertEquals("", prefs.getPassword());
    }

    @Test
    public void navigationReachesHomePlaylistsAndArtists() {
        reply("getPlaylists", PLAYLISTS);
        reply("getPlaylist", "\"playlist\":{\"id\":\"p1\",\"name\":\"Mix\",\"entry\":" + songs(2) + "}");
        reply("getArtists", "\"artists\":{\"index\":[{\"name\":\"A\",\"artist\":[{\"id\":\"a1\",\"name\":\"Ann\"}]}]}");
        reply("getArtist", "\"artist\":{\"id\":\"a1\",\"name\":\"Ann\",\"album\":[{\"id\":\"al1\"}]}");
        startApp(true);
        RecyclerView list = view(R.id.recycler_view);

        // Each button opens a chooser dialog, and item 0 is the only playlist or artist. Choosing
        // the artist leads to getArtist and then getAlbum for its first album.
        view(R.id.btn_playlists).performClick();
        pick(0);
        until(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("p1", q(last("getPlaylist"), "id"));

        view(R.id.btn_artists).performClick();
        pick(0);
        until(() -> requests.stream().anyMatch(r -> method(r).equals("getAlbum")));
        assertEquals("a1 al1", q(last("getArtist"), "id") + " " + q(last("getAlbum"), "id"));

        // Clearing first means the count covers only the home reload, which must issue exactly
        // four requests.
        requests.clear();
        view(R.id.btn_home).performClick();
        assertEquals(View.VISIBLE, view(R.id.home_content_include).getVisibility());
        until(() -> requests.size() == 4);
    }

    @Test
    public void longPressAddsTheSongToAChosenPlaylist() {
        reply("getPlaylists", PLAYLISTS);
        startApp(true);
        reply("search3", "\"searchResult3\":{\"song\":" + songs(1) + "}");
        view(R.id.btn_search).performClick();
        RecyclerView list = view(R.id.recycler_view);
        until(() -> list.getAdapter().getItemCount() == 1);
        // The long press opens the playlist chooser. Picking the only playlist sends
        // updatePlaylist with the song's id and shows a toast naming that playlist.
        row(list, 0).performLongClick();
        pick(0);
        until(() -> "已添加到 Mix".equals(ShadowToast.getTextOfLatestToast()));
        okhttp3.HttpUrl update = last("updatePlaylist").getRequestUrl();
        assertEquals("p1 [s0]", update.queryParameter("playlistId") + " " + update.queryParameterValues("songIdToAdd"));
    }
}
