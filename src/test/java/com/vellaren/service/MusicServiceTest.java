/*
 * Exercises the playback service end to end under Robolectric. ShadowMediaPlayer stands in for
 * real decoding, and play() advances the main looper so prepare, progress and completion callbacks
 * fire on simulated time. The service's private mediaPlayer and remoteControlClient are read by
 * reflection, and notifications come from the shadow service's last foreground notification. Each
 * test first calls startApp or startPlaying, so a logged-in app and a bound service exist. It then
 * drives the service directly, through start intents, through media-button broadcasts or through
 * on-screen controls.
 */
package com.vellaren.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;

import com.vellaren.AppTest;
import com.vellaren.R;
import com.vellaren.receiver.MediaButtonReceiver;
import com.vellaren.util.Constants;
import com.vellaren.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class MusicServiceTest extends AppTest {

    // a little past the one minute that every stream lasts
    private static final long SONG_MS = 60500;

    private MediaPlayer player() {
        // Reading the private field by name ties these tests to it; a rename fails here only at
        // run time.
        return ReflectionHelpers.getField(service, "mediaPlayer");
    }

    private ShadowMediaPlayer shadowPlayer() {
        return shadowOf(player());
    }

    private static void play(long ms) {
        // Runs everything due on the main looper within ms of simulated time; play(0) drains only
        // tasks already due, such as a pending prepare.
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private void startPlaying(int count, int index) {
        startApp(true);
        // The play(0) right after playAll lets the prepare complete, so the track is already
        // playing when the helper returns.
        service.playAll(songList(count), index);
        play(0);
    }

    private Notification notification() {
        return shadowOf(service).getLastForegroundNotification();
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Notification.Action action : notification().actions) {
            // Each action becomes its intent action without the package prefix, a colon and its
            // title, so the whole set compares as one list.
            actions.add(shadowOf(action.actionIntent).getSavedIntent().getAction().replace("com.vellaren.action.", "")
                    + ":" + action.title);
        }
        return actions;
    }

    @Test
    public void playedListStreamsScrobblesAndReports() {
        startApp(true);
        new PreferenceHelper(app).saveMaxBitrate(128);
        replies.put("lyrics", new MockResponse().setBody("{\"status\":\"ok\",\"syncedLyrics\":\"[00:00.00]one\\n[00:05.00]two\"}"));
        fragment.showSearchResults(songList(3));
        row((RecyclerView) view(R.id.recycler_view), 0).performClick();
        // The data source carries the 128 saved above as maxBitRate, while playback has not
        // started yet because prepare is still pending.
        assertEquals(DataSource.toDataSource(api.getStreamUrl("s0", 128)), shadowPlayer().getDataSource());
        assertFalse(service.isPlaying());
        play(0);
        assertTrue(player().isPlaying());
        assertEquals("暂停", text(R.id.btn_play_pause));
        assertEquals("Song 0 - Ann", text(R.id.tv_now_playing));
        // Playback asks for lasting focus, not a transient kind.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().durationHint);
        assertEquals("Song 0 Ann", notification().extras.getString(Notification.EXTRA_TITLE) + " "
                + notification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Arrays.asList("PREV:上一首", "PAUSE:暂停", "NEXT:下一首", "STOP:关闭"), actions());
        // The scrobble request is sent asynchronously, so it is waited for rather than expected
        // right away.
        until(() -> requests.stream().anyMatch(r -> method(r).equals("scrobble")));
        assertEquals("s0", q(last("scrobble"), "id"));

        // progress reaches the lyrics panel
        view(R.id.tv_now_playing).performClick();
        until(() -> text(R.id.tv_lyrics_text).startsWith("one"));
        // 5.5 seconds of simulated playback passes the 00:05 timestamp, so both lines are shown,
        // separated by a blank line.
        play(5500);
        assertEquals("one\n\ntwo", text(R.id.tv_lyrics_text));

        service.next();
        play(0);
        assertEquals("Song 1 - Ann", text(R.id.tv_now_playing));
        assertEquals("Song 1", text(R.id.tv_lyrics_song));
        until(() -> "Song 1".equals(q(last("lyrics"), "title")));
        // Four seconds into song 1, prev restarts it: the index stays 1 and the position falls
        // under 3 seconds. The immediate second prev, near position 0, steps back to index 0.
        play(4000);
        service.prev();
        play(0);
        assertEquals(1, service.getCurrentIndex());
        assertTrue(service.getCurrentPosition() < 3000);
        service.prev();
        play(0);
        assertEquals(0, service.getCurrentIndex());
        service.seekTo(30000);
        play(0);
        // The position is read back at or past 30000 ms only after the looper has run the seek.
        assertTrue(service.getCurrentPosition() >= 30000);

        view(R.id.btn_play_pause).performClick();
        assertFalse(player().isPlaying());
        assertEquals("播放", text(R.id.btn_play_pause));
        assertTrue(actions().contains("PLAY:播放"));
        view(R.id.btn_play_pause).performClick();
        assertTrue(player().isPlaying());
        service.stopPlayback();
        assertFalse(service.isPlaying());
        // stopPlayback also takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void queueAddsAndRemoves() {
        startPlaying(3, 2);
        // The two added songs are appended after the three queued ones, giving five.
        service.addToQueue(songList(2));
        assertEquals(5, service.getPlaylist().size());
        // Removing an entry before the current one shifts the current index down, so 2 becomes 1.
        service.removeFromQueue(0);
        assertEquals(1, service.getCurrentIndex());
        // The queue is s1, s2, s0, s1 with index 1 on s2. Removing that current entry keeps index
        // 1, which now holds s0, and s0's URL is loaded without a bitrate because this test saves
        // none.
        service.removeFromQueue(1);
        assertEquals(1, service.getCurrentIndex());
        assertEquals(DataSource.toDataSource(api.getStreamUrl("s0", 0)), shadowPlayer().getDataSource());
        play(0);
        assertEquals("Song 0 - Ann", text(R.id.tv_now_playing));
    }

    @Test
    public void playModesCycleAreSavedAndRuleCompletion() {
        startPlaying(2, 0);
        assertEquals("顺序播放", text(R.id.btn_play_mode));
        // In sequential mode, completing the last track stops: the index stays 1, playback ends
        // and the foreground state is dropped.
        play(SONG_MS);
        assertEquals(1, service.getCurrentIndex());
        play(SONG_MS);
        assertEquals(1, service.getCurrentIndex());
        assertFalse(service.isPlaying());
        assertTrue(shadowOf(service).isForegroundStopped());

        view(R.id.btn_play_mode).performClick();
        assertEquals("随机播放", text(R.id.btn_play_mode));
        // With two songs the expected indexes are 1, 0, 1, 0, so a random pick must never repeat
        // the current track.
        service.play(0);
        for (int i = 1; i <= 4; i++) {
            play(SONG_MS);
            assertEquals(i % 2, service.getCurrentIndex());
        }

        view(R.id.btn_play_mode).performClick();
        // A freshly built service reads the mode back, which proves the click stored repeat-one in
        // preferences and not just in this instance.
        assertEquals(MusicService.PlayMode.REPEAT_ONE,
                Robolectric.buildService(MusicService.class).create().get().getPlayMode());
        // The count taken before completion lets the wait below confirm that finishing under
        // repeat-one sends a further request.
        int scrobbles = server.getRequestCount();
        play(SONG_MS);
        assertEquals(0, service.getCurrentIndex());
        assertTrue(player().isPlaying());
        until(() -> server.getRequestCount() > scrobbles);
        view(R.id.btn_play_mode).performClick();
        // A fourth click wraps the cycle back to sequential, stored as the enum name.
        assertEquals("SEQUENTIAL", new PreferenceHelper(app).getPlayMode());
    }

    private void command(Intent intent) {
        // Feeds the intent straight to onStartCommand, then runs whatever the command posted to
        // the looper.
        service.onStartCommand(intent, 0, 1);
        play(0);
    }

    @Test
    public void notificationActionsAndMediaKeys() {
        startPlaying(3, 1);
        // The title pushed to the remote control client sits in its private metadata bundle, keyed
        // by the retriever's numeric key turned into a string.
        Bundle metadata = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "remoteControlClient"), "mMetadata");
        assertEquals("Song 1", metadata.getString(String.valueOf(MediaMetadataRetriever.METADATA_KEY_TITLE)));
        for (Notification.Action action : notification().actions) {
            // Only the pause action's saved intent is replayed, the same intent its PendingIntent
            // would deliver.
            if (action.title.equals("暂停")) command(shadowOf(action.actionIntent).getSavedIntent());
        }
        assertFalse(player().isPlaying());
        command(new Intent(Constants.ACTION_PLAY));
        assertTrue(player().isPlaying());
        command(new Intent(Constants.ACTION_TOGGLE_PLAY_PAUSE));
        assertFalse(player().isPlaying());
        command(new Intent(Constants.ACTION_NEXT));
        assertEquals(2, service.getCurrentIndex());
        command(new Intent(Constants.ACTION_PREV));
        assertEquals(1, service.getCurrentIndex());

        // Each key goes through the receiver, which starts the service, and the started intent is
        // then delivered by hand. Clearing started services first makes getNextStartedService
        // return this key's intent.
        for (int key : new int[]{KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE}) {
            shadowOf(app).clearStartedServices();
            new MediaButtonReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
            command(shadowOf(app).getNextStartedService());
        }
        assertEquals(2, service.getCurrentIndex());
        assertFalse(player().isPlaying());
        command(new Intent(Constants.ACTION_STOP));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void audioFocusPausesResumesAndDucks() {
        startPlaying(1, 0);
        // Ducking lowers the volume to 0.3 instead of pausing; a later full gain resumes at 1.0.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.3f, shadowPlayer().getLeftVolume(), 0.001);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(player().isPlaying());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player().isPlaying());
        assertEquals(1.0f, shadowPlayer().getLeftVolume(), 0.001);

        // play after another app took focus asks for it again
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        // After a lasting loss, pressing play must issue a fresh focus request, so the recorded
        // request object has to change.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        Object request = audio.getLastAudioFocusRequest();
        view(R.id.btn_play_pause).performClick();
        assertTrue(player().isPlaying());
        assertNotSame(request, audio.getLastAudioFocusRequest());
        // a pause from the controls outlasts a short loss of focus
        view(R.id.btn_play_pause).performClick();
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(player().isPlaying());
        service.stopPlayback();
        // Stopping gives focus back with the service itself as the listener.
        assertSame(service, audio.getLastAbandonedAudioFocusListener());
    }

    @Test
    public void stateIsSavedOnDestroyAndRestoredOnNextStart() {
        // Destroys the service five seconds into the second song. The next start must show it
        // paused and, once play is pressed, resume at index 1 at or after 5000 ms.
        startPlaying(3, 1);
        play(5000);
        serviceController.destroy();
        startApp(true);
        assertEquals("Song 1 - Ann", text(R.id.tv_now_playing));
        assertFalse(service.isPlaying());
        view(R.id.btn_play_pause).performClick();
        play(0);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getCurrentIndex());
        assertTrue(service.getCurrentPosition() >= 5000);
    }
}
