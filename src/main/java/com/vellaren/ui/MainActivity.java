/*
 * Runs the app's single screen. A login form gives way to the main panel once the server answers
 * or a saved login exists. Navigation buttons fetch lists from the server and open them in
 * ContentFragment, and a now-playing bar is driven by MusicService. Server calls go through
 * SubsonicApi with UiCallback, which moves replies to the main thread and turns failed replies
 * into toasts. The service is started and bound in onCreate, and until onServiceConnected sets
 * musicService every playback action is ignored; as the service's listener, the activity mirrors
 * song, state, progress and play mode into the views.
 */
package com.vellaren.ui;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.vellaren.R;
import com.vellaren.api.SubsonicApi;
import com.vellaren.api.SubsonicResponse;
import com.vellaren.model.Artist;
import com.vellaren.model.Playlist;
import com.vellaren.model.Song;
import com.vellaren.service.MusicService;
import com.vellaren.ui.fragment.ContentFragment;
import com.vellaren.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 主界面：登录表单、导航、内容区（ContentFragment）和正在播放栏，绑定 MusicService
 */
public class MainActivity extends FragmentActivity implements MusicService.OnPlaybackListener {

    private PreferenceHelper prefs;
    private ContentFragment contentFragment;
    /**
     * Null until the binding connects and again after the service disconnects, so every use checks
     * it first.
     */
    private MusicService musicService;

    private View loginForm, mainPanel;
    private EditText serverInput, usernameInput, passwordInput, searchInput;
    private CheckBox savePasswordBox;
    private TextView loginError, nowPlayingText;
    private Button playPauseButton, playModeButton;

    // The queue was restored and its song is not prepared yet; the first play starts it and then
    // seeks to the saved position.
    private boolean restored = false;
    /**
     * Set when a press plays the restored song, so that the first report of playing can seek to
     * the saved position once.
     */
    private boolean seekAfterRestore = false;
    /**
     * The song last shown. onSongChanged compares it by identity to tell a new song from a
     * repeated report.
     */
    private Song currentSong;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            musicService = ((MusicService.MusicBinder) binder).getService();
            musicService.setPlaybackListener(MainActivity.this);
            // A restore happens only into an empty queue, so a service that kept playing while the
            // activity was gone keeps its queue.
            if (musicService.getPlaylist().isEmpty()) {
                restored = musicService.restorePlaybackState();
            }
            // The listener methods are called directly here so the service's current mode, state
            // and song appear in the views at once.
            onPlayModeChanged(musicService.getPlayMode());
            onPlaybackStateChanged(musicService.isPlaying());
            Song song = musicService.getCurrentSong();
            if (song != null) onSongChanged(song, musicService.getCurrentIndex());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            musicService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        prefs = new PreferenceHelper(this);

        loginForm = findViewById(R.id.login_form);
        mainPanel = findViewById(R.id.main_panel);
        serverInput = findViewById(R.id.et_server_url);
        usernameInput = findViewById(R.id.et_username);
        passwordInput = findViewById(R.id.et_password);
        savePasswordBox = findViewById(R.id.cb_save_password);
        loginError = findViewById(R.id.tv_login_error);
        searchInput = findViewById(R.id.et_search);
        nowPlayingText = findViewById(R.id.tv_now_playing);
        playPauseButton = findViewById(R.id.btn_play_pause);
        playModeButton = findViewById(R.id.btn_play_mode);

        // After a recreation the fragment manager already holds the fragment, so a new one is
        // added only when none is found; adding another would stack two fragments.
        contentFragment = (ContentFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (contentFragment == null) {
            contentFragment = new ContentFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, contentFragment).commit();
        }
        // Picking a song replaces the queue with the shown list. restored is therefore cleared, so
        // the next play/pause press toggles instead of replaying the restored song.
        contentFragment.setOnSongPlayListener((song, songs, position) -> {
            if (musicService == null) return;
            restored = false;
            musicService.playAll(songs, position);
        });
        contentFragment.setOnGestureTrackListener(new ContentFragment.OnGestureTrackListener() {
            @Override
            public void onNextTrack() {
                if (musicService != null) musicService.next();
            }

            @Override
            public void onPrevTrack() {
                if (musicService != null) musicService.prev();
            }
        });
        contentFragment.setOnAddToPlaylistListener(this::addToPlaylist);

        findViewById(R.id.btn_login).setOnClickListener(v -> login());
        findViewById(R.id.btn_logout).setOnClickListener(v -> logout());
        findViewById(R.id.btn_home).setOnClickListener(v -> contentFragment.showHome());
        findViewById(R.id.btn_playlists).setOnClickListener(v -> choosePlaylist(contentFragment::showPlaylistDetail));
        findViewById(R.id.btn_artists).setOnClickListener(v -> showArtists());
        findViewById(R.id.btn_search).setOnClickListener(v -> search());
        // Tapping the now-playing text opens or closes the now-playing view for the current song
        // at its current position.
        nowPlayingText.setOnClickListener(v -> {
            if (musicService != null) {
                contentFragment.toggleNowPlaying(musicService.getCurrentSong(), musicService.getCurrentPosition());
            }
        });
        findViewById(R.id.btn_prev).setOnClickListener(v -> {
            if (musicService != null) musicService.prev();
        });
        findViewById(R.id.btn_next).setOnClickListener(v -> {
            if (musicService != null) musicService.next();
        });
        playPauseButton.setOnClickListener(v -> playPause());
        playModeButton.setOnClickListener(v -> {
            if (musicService != null) musicService.togglePlayMode();
        });

        serverInput.setText(prefs.getServerUrl());
        usernameInput.setText(prefs.getUsername());
        passwordInput.setText(prefs.getPassword());
        savePasswordBox.setChecked(prefs.shouldSavePassword());
        // A saved login goes straight to home, without asking the server again.
        if (prefs.isLoggedIn() && prefs.shouldSavePassword() && !prefs.getPassword().isEmpty()) {
            // Reached only with a saved password that is not empty; otherwise the form stays,
            // filled with the saved values.
            SubsonicApi.getInstance().configure(prefs.getServerUrl(), prefs.getUsername(), prefs.getPassword());
            showMain();
        }

        Intent service = new Intent(this, MusicService.class);
        // Starting as well as binding keeps the service running after onDestroy unbinds, so
        // playback can continue without the activity.
        startService(service);
        bindService(service, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // The listener is cleared before unbinding, so the service keeps no reference to a
        // destroyed activity.
        if (musicService != null) musicService.setPlaybackListener(null);
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The lyrics panel closes first, bringing back the view behind it.
        if (contentFragment.isShowingLyrics()) {
            contentFragment.hideLyrics();
        } else {
            super.onBackPressed();
        }
    }

    // ==================== 登录 ====================

    private void login() {
        // The inputs are read on the main thread before the worker starts. The url and username
        // are trimmed, but the password is kept exactly as typed.
        final String url = serverInput.getText().toString().trim();
        final String username = usernameInput.getText().toString().trim();
        final String password = passwordInput.getText().toString();
        final boolean savePassword = savePasswordBox.isChecked();
        loginError.setText("");
        // pingSync blocks, so it runs off the main thread.
        new Thread(() -> {
            try {
                SubsonicApi api = SubsonicApi.getInstance();
                api.configure(url, username, password);
                api.pingSync();
                // Settings are saved only after the ping has succeeded, and the password only when
                // the box is ticked, so a failed login changes nothing stored.
                runOnUiThread(() -> {
                    prefs.saveServerUrl(url);
                    prefs.saveUsername(username);
                    prefs.setSavePassword(savePassword);
                    if (savePassword) prefs.savePassword(password);
                    prefs.setLoggedIn(true);
                    showMain();
                });
            } catch (Exception e) {
                // Any failure from configure or pingSync shows its message under the form, and the
                // form stays visible.
                runOnUiThread(() -> loginError.setText(e.getMessage()));
            }
        }).start();
    }

    private void showMain() {
        loginForm.setVisibility(View.GONE);
        mainPanel.setVisibility(View.VISIBLE);
        contentFragment.showHome();
        // The starred song ids are fetched each time the main panel is entered, so song rows can
        // show their star state.
        SubsonicApi.getInstance().getStarred2(new UiCallback() {
            @Override
            void onOk(String json) {
                Set<String> ids = new HashSet<>();
                for (Song song : SubsonicResponse.parseStarred2(json)) {
                    ids.add(song.getId());
                }
                contentFragment.setStarredIds(ids);
            }
        });
    }

    private void logout() {
        // Only the stored credentials and the visible panels change; the music service is not
        // touched.
        prefs.clearCredentials();
        mainPanel.setVisibility(View.GONE);
        loginForm.setVisibility(View.VISIBLE);
    }

    // ==================== 导航 ====================

    private interface OnPlaylistChosen {
        void onPlaylistChosen(Playlist playlist);
    }

    /**
     * Shared by the Playlists button and addToPlaylist: it loads the playlists, shows their names
     * and passes the picked one to chosen. Names are built in list order, so the dialog index
     * picks the matching Playlist.
     */
    private void choosePlaylist(final OnPlaylistChosen chosen) {
        SubsonicApi.getInstance().getPlaylists(new UiCallback() {
            @Override
            void onOk(String json) {
                final List<Playlist> playlists = SubsonicResponse.parsePlaylists(json);
                List<String> names = new ArrayList<>();
                for (Playlist pl : playlists) names.add(pl.getName());
                choose(R.string.playlists, names, which -> chosen.onPlaylistChosen(playlists.get(which)));
            }
        });
    }

    private void showArtists() {
        // The artist names are shown in a dialog, and the picked index opens that artist in the
        // content area.
        SubsonicApi.getInstance().getArtists(null, new UiCallback() {
            @Override
            void onOk(String json) {
                final List<Artist> artists = SubsonicResponse.parseIndexes(json);
                List<String> names = new ArrayList<>();
                for (Artist artist : artists) names.add(artist.getName());
                choose(R.string.artists, names, which -> contentFragment.showArtistDetail(artists.get(which)));
            }
        });
    }

    private void search() {
        // The query is trimmed but not checked, so an empty box still sends a search.
        SubsonicApi.getInstance().search3(searchInput.getText().toString().trim(), new UiCallback() {
            @Override
            void onOk(String json) {
                // Lyrics are closed first, so the results are not left behind the lyrics panel.
                closeLyrics();
                contentFragment.showSearchResults(SubsonicResponse.parseSearchResult3(json));
            }
        });
    }

    private void addToPlaylist(final Song song) {
        // Picks a playlist, then sends this one song id to updatePlaylist for it and confirms with
        // a toast naming the playlist.
        choosePlaylist(pl -> SubsonicApi.getInstance().updatePlaylist(pl.getId(),
                Collections.singletonList(song.getId()), null, new UiCallback() {
                    @Override
                    void onOk(String json) {
                        toast("已添加到 " + pl.getName());
                    }
                }));
    }

    private interface OnChoice {
        void onChoice(int which);
    }

    private void choose(int titleRes, List<String> names, final OnChoice choice) {
        new AlertDialog.Builder(this)
                .setTitle(titleRes)
                .setItems(names.toArray(new String[0]), (dialog, which) -> {
                    // Every dialog built here closes the lyrics before its choice runs.
                    closeLyrics();
                    choice.onChoice(which);
                })
                .show();
    }

    private void closeLyrics() {
        if (contentFragment.isShowingLyrics()) contentFragment.hideLyrics();
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs on the main thread; a reply whose status is not "ok" shows the server's message.
     */
    private abstract class UiCallback implements SubsonicApi.ApiCallback {
        abstract void onOk(String json);

        @Override
        public void onSuccess(final String json) {
            runOnUiThread(() -> {
                if (SubsonicResponse.isOk(json)) {
                    onOk(json);
                } else {
                    toast(SubsonicResponse.getError(json));
                }
            });
        }

        @Override
        public void onError(final String error) {
            // Transport errors are toasted too, and onOk never runs for them.
            runOnUiThread(() -> toast(error));
        }
    }

    // ==================== 播放 ====================

    private void playPause() {
        if (musicService == null) return;
        // A restored queue has no prepared song. So the first press plays the current index and
        // leaves the seek to onPlaybackStateChanged: if the saved index is 3, play(3) starts that
        // song from the beginning, and the first playing report then seeks to getSavedPosition().
        if (restored) {
            restored = false;
            seekAfterRestore = true;
            musicService.play(musicService.getCurrentIndex());
        } else {
            musicService.togglePlayPause();
        }
    }

    @Override
    public void onSongChanged(Song song, int index) {
        nowPlayingText.setText(song.getTitle() + " - " + song.getArtist());
        // The index highlights the matching row in the shown song list.
        contentFragment.setCurrentPlayingIndex(index);
        // An open now-playing panel follows a new song; state changes re-send the same one.
        if (song != currentSong && contentFragment.isShowingLyrics()) {
            contentFragment.showNowPlaying(song, 0);
        }
        currentSong = song;
    }

    @Override
    public void onPlaybackStateChanged(boolean isPlaying) {
        playPauseButton.setText(isPlaying ? R.string.pause : R.string.play);
        if (isPlaying) {
            // Any start of playback, from this activity or elsewhere, ends the restored state, so
            // a later press toggles.
            restored = false;
            // Runs once: the flag is cleared before seeking, so later playing reports do not seek
            // again.
            if (seekAfterRestore) {
                seekAfterRestore = false;
                musicService.seekTo(musicService.getSavedPosition());
            }
        }
    }

    @Override
    public void onProgressChanged(int position, int duration) {
        // Only the position is used, to move the lyrics; the duration is ignored.
        contentFragment.updateLyricsProgress(position);
    }

    @Override
    public void onPlaylistChanged() {
    }

    @Override
    public void onError(String message) {
        toast(message);
    }

    @Override
    public void onPlayModeChanged(MusicService.PlayMode mode) {
        // The mode's ordinal indexes the play_modes array, so that array must hold one label per
        // PlayMode constant, in declaration order.
        playModeButton.setText(getResources().getStringArray(R.array.play_modes)[mode.ordinal()]);
    }
}
