/*
 * Runs a bound and started Android service that streams a queue of songs through one MediaPlayer
 * and keeps the foreground notification, the lock-screen RemoteControlClient and a single
 * OnPlaybackListener in step with it. Control arrives either as direct calls through the binder or
 * as intents from notification buttons and media keys, which onStartCommand routes to the same
 * transport methods. Play, next, prev, queue removal and track completion all go through playSong,
 * which resets the player and prepares it asynchronously; onPrepared then takes audio focus and
 * starts output. The playlist, currentIndex and the isPlaying/isPaused flags are shared by the
 * transport methods and the player callbacks. Play mode and the last queue are persisted through
 * PreferenceHelper, the queue as JSON written in onDestroy and read back by restorePlaybackState.
 */
package com.vellaren.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;

import com.vellaren.R;
import com.vellaren.api.SubsonicApi;
import com.vellaren.model.Song;
import com.vellaren.ui.MainActivity;
import com.vellaren.util.Constants;
import com.vellaren.util.PreferenceHelper;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 音乐播放服务 - 基于Android原生MediaPlayer实现
 * 支持后台播放、锁屏控制等功能
 */
public class MusicService extends Service implements
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = "MusicService";

    // 原生MediaPlayer播放器实例
    private MediaPlayer mediaPlayer;

    // 音频管理器
    private AudioManager audioManager;

    // 远程控制客户端
    private RemoteControlClient remoteControlClient;

    // 播放列表
    private List<Song> playlist = new ArrayList<>();

    // 当前播放索引
    private int currentIndex = -1;

    // 当前是否正在播放
    private boolean isPlaying = false;

    // 当前是否暂停
    private boolean isPaused = false;

    // Handler用于进度更新
    private Handler handler = new Handler(Looper.getMainLooper());

    // 播放监听器
    private OnPlaybackListener playbackListener;

    // 音频焦点状态
    private boolean hasAudioFocus = false;

    // Set when a focus loss paused playback; a pause from the controls clears it
    private boolean pausedByFocusLoss = false;

    // 播放模式
    private PlayMode playMode = PlayMode.SEQUENTIAL;

    // 随机播放用的随机数生成器
    private Random random = new Random();

    /**
     * togglePlayMode cycles these in declaration order, and name() is the string stored in
     * preferences, so renaming a constant makes loadPlayMode fall back to SEQUENTIAL for values
     * saved earlier.
     */
    public enum PlayMode {
        SEQUENTIAL,   // 顺序播放
        SHUFFLE,      // 随机播放
        REPEAT_ONE    // 单曲循环
    }

    private final IBinder binder = new MusicBinder();

    /**
     * Hands bound clients the service object itself, so they call its public methods directly
     * rather than through intents.
     */
    public class MusicBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    /**
     * Only one listener is held at a time. onSongChanged is sent from updatePlaybackState together
     * with onPlaybackStateChanged, so it fires on pause, resume and stop as well, not only when
     * the track changes; onProgressChanged arrives about every 500 ms while playing.
     */
    public interface OnPlaybackListener {
        void onSongChanged(Song song, int index);
        void onPlaybackStateChanged(boolean isPlaying);
        void onProgressChanged(int position, int duration);
        void onPlaylistChanged();
        void onError(String message);
        void onPlayModeChanged(PlayMode mode);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // audioManager has to be set before setupRemoteControlClient registers with it and before
        // any focus request made by the playback methods.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        initMediaPlayer();
        setupRemoteControlClient();
        createNotificationChannel();
        loadPlayMode();
    }

    /**
     * valueOf throws for an unknown or null name; both cases are caught and the mode falls back to
     * SEQUENTIAL.
     */
    private void loadPlayMode() {
        PreferenceHelper prefs = new PreferenceHelper(this);
        String modeStr = prefs.getPlayMode();
        try {
            playMode = PlayMode.valueOf(modeStr);
        } catch (Exception e) {
            playMode = PlayMode.SEQUENTIAL;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A START_STICKY restart can deliver a null intent, which this check ignores.
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case Constants.ACTION_PLAY:
                    resume();
                    break;
                case Constants.ACTION_PAUSE:
                    pause();
                    break;
                case Constants.ACTION_NEXT:
                    next();
                    break;
                case Constants.ACTION_PREV:
                    prev();
                    break;
                case Constants.ACTION_STOP:
                    stopPlayback();
                    break;
                case Constants.ACTION_TOGGLE_PLAY_PAUSE:
                    togglePlayPause();
                    break;
                case Intent.ACTION_MEDIA_BUTTON:
                    if (intent.hasExtra(Intent.EXTRA_KEY_EVENT)) {
                        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                        // Only the ACTION_DOWN half of a key press is acted on, so a press and
                        // release pair triggers one action rather than two.
                        if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                            switch (keyEvent.getKeyCode()) {
                                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                    togglePlayPause();
                                    break;
                                case KeyEvent.KEYCODE_MEDIA_PLAY:
                                    resume();
                                    break;
                                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                                    pause();
                                    break;
                                case KeyEvent.KEYCODE_MEDIA_NEXT:
                                    next();
                                    break;
                                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                    prev();
                                    break;
                            }
                        }
                    }
                    break;
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, without
        // redelivering the last intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Must run before stopPlayback, which clears isPlaying; savePlaybackState records the
        // position only while isPlaying is true, so calling it afterwards would always store 0.
        savePlaybackState();
        stopPlayback();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        handler.removeCallbacksAndMessages(null);
        if (remoteControlClient != null) {
            audioManager.unregisterRemoteControlClient(remoteControlClient);
            // Built the same way as in setupRemoteControlClient, so it unregisters the same
            // receiver that was registered.
            ComponentName eventReceiver = new ComponentName(getPackageName(), "com.vellaren.receiver.MediaButtonReceiver");
            audioManager.unregisterMediaButtonEventReceiver(eventReceiver);
            remoteControlClient = null;
        }
    }

    /**
     * 初始化原生MediaPlayer
     */
    private void initMediaPlayer() {
        // The service is listener for completion, error and prepare; playSong calls this again
        // when the player has been released and set to null.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    /**
     * Media button broadcasts are routed to the named receiver component, and the flags advertise
     * the five transport keys the lock screen may show.
     */
    private void setupRemoteControlClient() {
        ComponentName eventReceiver = new ComponentName(getPackageName(), "com.vellaren.receiver.MediaButtonReceiver");
        audioManager.registerMediaButtonEventReceiver(eventReceiver);
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(eventReceiver);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);
        remoteControlClient = new RemoteControlClient(pendingIntent);
        remoteControlClient.setTransportControlFlags(
                RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
                RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
        );
        audioManager.registerRemoteControlClient(remoteControlClient);
    }

    private void updateRemoteControlClient(Song song) {
        if (remoteControlClient == null) return;
        // Passing true clears earlier metadata, so fields from the previous song never carry over;
        // a null song shows empty strings.
        remoteControlClient.editMetadata(true)
                .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, song != null ? song.getTitle() : "")
                .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, song != null ? song.getArtist() : "")
                .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, song != null ? song.getAlbum() : "")
                .apply();
        // The state follows isPlaying only, so a stopped player is reported as paused.
        if (isPlaying) {
            remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        } else {
            remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
        }
    }

    /**
     * 播放指定歌曲
     */
    public void playSong(Song song) {
        // Without a configured API the call returns silently, with no error reported to the
        // listener.
        if (!SubsonicApi.getInstance().isConfigured()) return;
        try {
            if (mediaPlayer == null) {
                initMediaPlayer();
            }
            // reset returns the player to the idle state, which is the only state where
            // setDataSource is allowed, whatever state the previous song left it in.
            mediaPlayer.reset();

            // 获取流地址
            PreferenceHelper prefs = new PreferenceHelper(this);
            int maxBitrate = prefs.getMaxBitrate();
            String streamUrl = SubsonicApi.getInstance().getStreamUrl(song.getId(), maxBitrate);

            // 设置数据源并异步准备
            mediaPlayer.setDataSource(streamUrl);
            mediaPlayer.prepareAsync();

            // Both flags stay false until onPrepared starts the player, so the UI shows
            // not-playing while the stream buffers.
            isPlaying = false;
            isPaused = false;

            // 上报播放
            SubsonicApi.getInstance().scrobble(song.getId());

            // 加载封面
            loadCoverBitmap(song);
        } catch (IOException e) {
            // Only the synchronous setDataSource failure lands here; failures during asynchronous
            // preparation are reported through onError.
            Log.e(TAG, "Error playing song", e);
            if (playbackListener != null) {
                playbackListener.onError("播放失败: " + e.getMessage());
            }
        }
    }

    private Bitmap coverBitmap;

    /**
     * Always leaves coverBitmap null, so showNotification never sets a large icon.
     */
    private void loadCoverBitmap(Song song) {
        // 暂不加载封面，仅清空
        coverBitmap = null;
    }

    /**
     * 播放列表中指定位置的歌曲
     */
    public void play(int position) {
        // Out-of-range positions are ignored; with three songs, position 3 or -1 does nothing.
        if (position < 0 || position >= playlist.size()) return;
        currentIndex = position;
        playSong(playlist.get(position));
    }

    /**
     * 设置播放列表并开始播放
     */
    public void playAll(List<Song> songs, int startIndex) {
        // The caller must pass a startIndex inside songs, since playlist.get is reached with no
        // range check here.
        playlist.clear();
        playlist.addAll(songs);
        currentIndex = startIndex;
        playSong(playlist.get(startIndex));
        if (playbackListener != null) {
            playbackListener.onPlaylistChanged();
        }
    }

    /**
     * 添加歌曲到播放队列
     */
    public void addToQueue(List<Song> songs) {
        // Appends without touching currentIndex or the current playback.
        playlist.addAll(songs);
        if (playbackListener != null) {
            playbackListener.onPlaylistChanged();
        }
    }

    /**
     * 从队列移除歌曲
     */
    public void removeFromQueue(int position) {
        if (position < 0 || position >= playlist.size()) return;
        // The last remaining song is never removed, so currentIndex always has a song to point at.
        if (playlist.size() <= 1) return;
        playlist.remove(position);
        // Removing the playing song plays its successor, or the new last song when it was at the
        // end; with [A,B,C] playing C at index 2, removing 2 clamps the index to 1 and plays B.
        // Removing an earlier entry shifts the index down so it still points at the same song.
        if (position == currentIndex) {
            if (currentIndex >= playlist.size()) {
                currentIndex = playlist.size() - 1;
            }
            playSong(playlist.get(currentIndex));
        } else if (position < currentIndex) {
            currentIndex--;
        }
        if (playbackListener != null) {
            playbackListener.onPlaylistChanged();
        }
    }

    public void pause() {
        // Acts only when the player is really playing. pausedByFocusLoss is cleared here, so
        // onAudioFocusChange must set it after calling pause, not before.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            isPaused = true;
            isPlaying = false;
            pausedByFocusLoss = false;
            updatePlaybackState();
            showNotification(getCurrentSong());
        }
    }

    public void resume() {
        // Focus is asked for again, since another app may have taken it while paused.
        if (mediaPlayer != null && isPaused && requestAudioFocus()) {
            mediaPlayer.start();
            isPaused = false;
            isPlaying = true;
            updatePlaybackState();
            showNotification(getCurrentSong());
            startProgressUpdate();
        }
    }

    public void togglePlayPause() {
        if (isPlaying) {
            pause();
        } else {
            resume();
        }
    }

    /**
     * Outside SHUFFLE this advances by one, REPEAT_ONE included, and does nothing at the last song
     * rather than wrapping to the first.
     */
    public void next() {
        if (playlist.isEmpty()) return;
        if (playMode == PlayMode.SHUFFLE) {
            playShuffle();
        } else if (currentIndex < playlist.size() - 1) {
            currentIndex++;
            playSong(playlist.get(currentIndex));
        }
    }

    public void prev() {
        // More than 3000 ms into a track restarts it; otherwise the previous song plays, and at
        // index 0 within the first three seconds nothing happens. Play mode is not consulted.
        if (mediaPlayer != null && mediaPlayer.getCurrentPosition() > 3000) {
            mediaPlayer.seekTo(0);
        } else if (currentIndex > 0) {
            currentIndex--;
            playSong(playlist.get(currentIndex));
        }
    }

    private void playShuffle() {
        // With one song nothing is played. The loop redraws until the index differs from the
        // current one, so with two songs it always picks the other; with currentIndex at -1 any
        // index is accepted.
        if (playlist.size() <= 1) return;
        int newIndex;
        do {
            newIndex = random.nextInt(playlist.size());
        } while (newIndex == currentIndex);
        currentIndex = newIndex;
        playSong(playlist.get(currentIndex));
    }

    /**
     * Position is in milliseconds and is passed straight to the player.
     */
    public void seekTo(int position) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(position);
        }
    }

    public void stopPlayback() {
        if (mediaPlayer != null) {
            // stop leaves the player in the stopped state; the next playSong resets it before
            // setting a new source.
            mediaPlayer.stop();
        }
        isPlaying = false;
        isPaused = false;
        // Removes the notification, cancels progress ticks and gives up audio focus, so a later
        // start must ask for focus again, which onPrepared and resume both do.
        stopForeground(true);
        handler.removeCallbacks(progressRunnable);
        updatePlaybackState();
        audioManager.abandonAudioFocus(this);
    }

    public PlayMode getPlayMode() {
        return playMode;
    }

    public void togglePlayMode() {
        // Cycles SEQUENTIAL to SHUFFLE to REPEAT_ONE and back, saving the new mode at once so it
        // survives a restart.
        switch (playMode) {
            case SEQUENTIAL:
                playMode = PlayMode.SHUFFLE;
                break;
            case SHUFFLE:
                playMode = PlayMode.REPEAT_ONE;
                break;
            case REPEAT_ONE:
                playMode = PlayMode.SEQUENTIAL;
                break;
        }
        savePlayMode();
        if (playbackListener != null) {
            playbackListener.onPlayModeChanged(playMode);
        }
    }

    private void savePlayMode() {
        PreferenceHelper prefs = new PreferenceHelper(this);
        prefs.savePlayMode(playMode.name());
    }

    // MediaPlayer回调

    @Override
    public void onPrepared(MediaPlayer mp) {
        // If focus is refused the track is left prepared but not started, and the flags stay
        // false.
        if (requestAudioFocus()) {
            mp.start();
            isPlaying = true;
            isPaused = false;
            Song song = getCurrentSong();
            showNotification(song);
            updatePlaybackState();
            startProgressUpdate();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        isPlaying = false;
        isPaused = false;
        // REPEAT_ONE replays through playSong, so the stream is prepared again and scrobble is
        // called again, rather than seeking to 0. SEQUENTIAL at the last song removes the
        // notification and reports the stopped state.
        switch (playMode) {
            case SHUFFLE:
                playShuffle();
                break;
            case REPEAT_ONE:
                if (currentIndex >= 0 && currentIndex < playlist.size()) {
                    playSong(playlist.get(currentIndex));
                }
                break;
            case SEQUENTIAL:
            default:
                if (currentIndex < playlist.size() - 1) {
                    currentIndex++;
                    playSong(playlist.get(currentIndex));
                } else {
                    stopForeground(true);
                    updatePlaybackState();
                }
                break;
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "MediaPlayer error: what=" + what + " extra=" + extra);
        isPlaying = false;
        isPaused = false;
        stopForeground(true);
        updatePlaybackState();
        if (playbackListener != null) {
            playbackListener.onError("播放错误");
        }
        return true;
    }

    // 音频焦点

    @Override
    public void onAudioFocusChange(int focusChange) {
        // GAIN restores full volume after ducking and resumes only a pause that focus loss caused.
        // Both LOSS kinds pause, and ducking lowers the volume to 0.3 without pausing.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Only a pause made by a focus loss is resumed when focus comes back; a pause from
                // the controls stays.
                if (isPaused && pausedByFocusLoss) {
                    resume();
                }
                if (mediaPlayer != null) {
                    mediaPlayer.setVolume(1.0f, 1.0f);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (isPlaying) {
                    pause();
                    pausedByFocusLoss = true;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mediaPlayer != null) {
                    mediaPlayer.setVolume(0.3f, 0.3f);
                }
                break;
        }
    }

    /**
     * Requests long-lived focus on the music stream and records whether it was granted; onPrepared
     * and resume start output only on a grant.
     */
    private boolean requestAudioFocus() {
        int result = audioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        hasAudioFocus = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        return hasAudioFocus;
    }

    // 进度更新

    private void startProgressUpdate() {
        // Removing first keeps one chain of ticks even when start is called several times in a
        // row.
        handler.removeCallbacks(progressRunnable);
        handler.post(progressRunnable);
    }

    /**
     * Reposts itself every 500 ms and ends the chain on the first run after isPlaying goes false,
     * so pause needs no explicit removal; resume and onPrepared start a new chain.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && isPlaying) {
                int position = mediaPlayer.getCurrentPosition();
                int duration = mediaPlayer.getDuration();
                if (playbackListener != null) {
                    playbackListener.onProgressChanged(position, duration);
                }
                // 每500ms更新一次
                handler.postDelayed(this, 500);
            }
        }
    };

    // 通知

    private void createNotificationChannel() {
        // Builds a low-importance channel through reflection on Android O and later; any failure
        // is logged and not rethrown. It must exist before showNotification, because the O builder
        // refers to the channel by Constants.CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Class<?> channelClass = Class.forName("android.app.NotificationChannel");
                Object channel = channelClass.getConstructor(String.class, CharSequence.class, int.class)
                        .newInstance(Constants.CHANNEL_ID, "音乐播放", NotificationManager.IMPORTANCE_LOW);
                Method setDescription = channelClass.getMethod("setDescription", String.class);
                setDescription.invoke(channel, "音乐播放控制");

                NotificationManager nm = getSystemService(NotificationManager.class);
                if (nm != null) {
                    Method createChannel = nm.getClass()
                            .getMethod("createNotificationChannel", channelClass);
                    createChannel.invoke(nm, channel);
                }
            } catch (Exception e) {
                Log.w(TAG, "Failed to create notification channel", e);
            }
        }
    }

    /**
     * The middle button sends ACTION_PAUSE while playing and ACTION_PLAY otherwise, so the
     * notification is rebuilt on each state change; pause, resume and onPrepared all call this.
     * Each button is a service intent that comes back through onStartCommand.
     */
    private void showNotification(Song song) {
        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, Constants.CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }

        String title = song != null ? song.getTitle() : "未知歌曲";
        String artist = song != null ? song.getArtist() : "未知艺术家";

        builder.setSmallIcon(R.drawable.ic_equalizer)
                .setContentTitle(title)
                .setContentText(artist)
                .setContentIntent(pi)
                .setOngoing(true);

        if (coverBitmap != null) {
            builder.setLargeIcon(coverBitmap);
        }

        // 添加控制按钮
        Intent prevIntent = new Intent(this, MusicService.class);
        prevIntent.setAction(Constants.ACTION_PREV);
        PendingIntent prevPi = PendingIntent.getService(this, 1, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(android.R.drawable.ic_media_previous, "上一首", prevPi);

        if (isPlaying) {
            Intent pauseIntent = new Intent(this, MusicService.class);
            pauseIntent.setAction(Constants.ACTION_PAUSE);
            PendingIntent pausePi = PendingIntent.getService(this, 2, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(android.R.drawable.ic_media_pause, "暂停", pausePi);
        } else {
            Intent playIntent = new Intent(this, MusicService.class);
            playIntent.setAction(Constants.ACTION_PLAY);
            PendingIntent playPi = PendingIntent.getService(this, 2, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(android.R.drawable.ic_media_play, "播放", playPi);
        }

        Intent nextIntent = new Intent(this, MusicService.class);
        nextIntent.setAction(Constants.ACTION_NEXT);
        PendingIntent nextPi = PendingIntent.getService(this, 3, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(android.R.drawable.ic_media_next, "下一首", nextPi);

        Intent stopIntent = new Intent(this, MusicService.class);
        stopIntent.setAction(Constants.ACTION_STOP);
        PendingIntent stopPi = PendingIntent.getService(this, 4, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "关闭", stopPi);

        // 设置低优先级
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Channels set importance from Android O on; this priority applies on older versions.
            builder.setPriority(Notification.PRIORITY_LOW);
        }

        // Keeps the lock-screen metadata and play state in step with the notification on every
        // rebuild.
        updateRemoteControlClient(song);

        // Each call replaces the same notification by id. After a pause the service stays in the
        // foreground; only stop, end-of-queue and a player error remove it.
        startForeground(Constants.NOTIFICATION_ID, builder.build());
    }

    // Getters

    public Song getCurrentSong() {
        // Returns null when nothing was chosen yet (index -1), so callers must handle null.
        if (currentIndex >= 0 && currentIndex < playlist.size()) {
            return playlist.get(currentIndex);
        }
        return null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Returns the live list; changes made through it skip the currentIndex adjustments and
     * onPlaylistChanged calls that the queue methods perform.
     */
    public List<Song> getPlaylist() {
        return playlist;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public boolean isPaused() {
        return isPaused;
    }

    public int getCurrentPosition() {
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    public int getDuration() {
        if (mediaPlayer != null) {
            return mediaPlayer.getDuration();
        }
        return 0;
    }

    public void setPlaybackListener(OnPlaybackListener listener) {
        this.playbackListener = listener;
    }

    /**
     * Sends the play state first, then the current song when there is one.
     */
    private void updatePlaybackState() {
        if (playbackListener != null) {
            playbackListener.onPlaybackStateChanged(isPlaying);
            Song song = getCurrentSong();
            if (song != null) {
                playbackListener.onSongChanged(song, currentIndex);
            }
        }
    }

    // 播放状态持久化

    private void savePlaybackState() {
        // Nothing is written for an empty queue or unset index, so the previously saved state
        // stays.
        if (playlist.isEmpty() || currentIndex < 0) return;
        try {
            PreferenceHelper prefs = new PreferenceHelper(this);

            Song current = getCurrentSong();
            if (current != null) {
                prefs.saveLastSongId(current.getId());
            }

            // A paused or stopped track saves position 0, so only a track playing at destroy time
            // resumes mid-song.
            if (mediaPlayer != null && isPlaying) {
                prefs.saveLastPosition(mediaPlayer.getCurrentPosition());
            } else {
                prefs.saveLastPosition(0);
            }

            prefs.saveLastIndex(currentIndex);

            // Each song is written as an object with 17 keys; null strings become "" so every key
            // is always present.
            JSONArray arr = new JSONArray();
            for (Song song : playlist) {
                JSONObject obj = new JSONObject();
                obj.put("id", song.getId());
                obj.put("parent", song.getParent() != null ? song.getParent() : "");
                obj.put("title", song.getTitle() != null ? song.getTitle() : "");
                obj.put("album", song.getAlbum() != null ? song.getAlbum() : "");
                obj.put("albumId", song.getAlbumId() != null ? song.getAlbumId() : "");
                obj.put("artist", song.getArtist() != null ? song.getArtist() : "");
                obj.put("artistId", song.getArtistId() != null ? song.getArtistId() : "");
                obj.put("coverArt", song.getCoverArt() != null ? song.getCoverArt() : "");
                obj.put("duration", song.getDuration());
                obj.put("track", song.getTrack());
                obj.put("year", song.getYear());
                obj.put("genre", song.getGenre() != null ? song.getGenre() : "");
                obj.put("path", song.getPath() != null ? song.getPath() : "");
                obj.put("size", song.getSize());
                obj.put("contentType", song.getContentType() != null ? song.getContentType() : "");
                obj.put("suffix", song.getSuffix() != null ? song.getSuffix() : "");
                obj.put("bitRate", song.getBitRate());
                arr.put(obj);
            }
            prefs.saveLastPlaylist(arr.toString());
        } catch (Exception e) {
            Log.e(TAG, "Error saving playback state", e);
        }
    }

    /**
     * Succeeds only when a song id, a non-empty playlist JSON and a non-negative index were saved;
     * the song id is checked for emptiness only and not matched to the list.
     */
    public boolean restorePlaybackState() {
        PreferenceHelper prefs = new PreferenceHelper(this);
        String lastSongId = prefs.getLastSongId();
        if (lastSongId.isEmpty()) return false;

        String playlistJson = prefs.getLastPlaylist();
        int lastIndex = prefs.getLastIndex();
        if (playlistJson.isEmpty() || lastIndex < 0) return false;

        try {
            JSONArray arr = new JSONArray(playlistJson);
            List<Song> restoredPlaylist = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                Song song = new Song();
                // parent and coverArt fall back to null only when the key is absent; values saved
                // as "" come back as "".
                song.setId(obj.optString("id", ""));
                song.setParent(obj.optString("parent", null));
                song.setTitle(obj.optString("title", ""));
                song.setAlbum(obj.optString("album", ""));
                song.setAlbumId(obj.optString("albumId", ""));
                song.setArtist(obj.optString("artist", ""));
                song.setArtistId(obj.optString("artistId", ""));
                song.setCoverArt(obj.optString("coverArt", null));
                song.setDuration(obj.optInt("duration", 0));
                song.setTrack(obj.optInt("track", 0));
                song.setYear(obj.optInt("year", 0));
                song.setGenre(obj.optString("genre", ""));
                song.setPath(obj.optString("path", ""));
                song.setSize(obj.optLong("size", 0));
                song.setContentType(obj.optString("contentType", ""));
                song.setSuffix(obj.optString("suffix", ""));
                song.setBitRate(obj.optInt("bitRate", 0));
                restoredPlaylist.add(song);
            }

            if (restoredPlaylist.isEmpty()) return false;

            playlist.clear();
            playlist.addAll(restoredPlaylist);
            // An index past the restored list resets to 0; a saved index 5 with three songs
            // selects the first song. Nothing starts playing and the listener is not told, so the
            // caller must start playback, using getSavedPosition for the offset.
            currentIndex = lastIndex < playlist.size() ? lastIndex : 0;
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error restoring playback state", e);
            return false;
        }
    }

    /**
     * Milliseconds saved by the last savePlaybackState, which is 0 when the track was not playing
     * at that time.
     */
    public int getSavedPosition() {
        PreferenceHelper prefs = new PreferenceHelper(this);
        return prefs.getLastPosition();
    }
}
