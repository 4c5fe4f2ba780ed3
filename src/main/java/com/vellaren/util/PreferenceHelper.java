/*
 * Wraps one app-private SharedPreferences file with typed getters and setters for login details,
 * playback resume state and settings, each stored under a key from Constants. Every setter writes
 * one value with apply(), which updates memory at once and saves to disk in the background.
 * Getters return a fixed default when a key is absent. The two clear methods remove a group of
 * keys in one edit and leave the rest in place.
 */
package com.vellaren.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 偏好设置辅助类
 */
public class PreferenceHelper {

    private static final String PREF_NAME = "vellaren_prefs";
    private SharedPreferences prefs;

    public PreferenceHelper(Context context) {
        // Any Context works, and every instance reads and writes the same vellaren_prefs file.
        prefs = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    // 服务器地址
    public void saveServerUrl(String url) {
        prefs.edit().putString(Constants.PREF_SERVER_URL, url).apply();
    }

    public String getServerUrl() {
        // Empty string, not null, when nothing is saved; the username, password, last song and
        // playlist getters do the same.
        return prefs.getString(Constants.PREF_SERVER_URL, "");
    }

    // 用户名
    public void saveUsername(String username) {
        prefs.edit().putString(Constants.PREF_USERNAME, username).apply();
    }

    public String getUsername() {
        return prefs.getString(Constants.PREF_USERNAME, "");
    }

    // 密码
    public void savePassword(String password) {
        prefs.edit().putString(Constants.PREF_PASSWORD, password).apply();
    }

    public String getPassword() {
        return prefs.getString(Constants.PREF_PASSWORD, "");
    }

    // 是否保存密码
    public void setSavePassword(boolean save) {
        prefs.edit().putBoolean(Constants.PREF_SAVE_PASSWORD, save).apply();
    }

    public boolean shouldSavePassword() {
        // Defaults to false, as does isLoggedIn.
        return prefs.getBoolean(Constants.PREF_SAVE_PASSWORD, false);
    }

    // 是否已登录
    public void setLoggedIn(boolean isLoggedIn) {
        prefs.edit().putBoolean(Constants.PREF_IS_LOGGED_IN, isLoggedIn).apply();
    }

    public boolean isLoggedIn() {
        return prefs.getBoolean(Constants.PREF_IS_LOGGED_IN, false);
    }

    // 清除所有凭证
    public void clearCredentials() {
        // The save-password flag, play mode, bitrate and playback state are left in place.
        prefs.edit()
                .remove(Constants.PREF_SERVER_URL)
                .remove(Constants.PREF_USERNAME)
                .remove(Constants.PREF_PASSWORD)
                .remove(Constants.PREF_IS_LOGGED_IN)
                .apply();
    }

    // 播放模式
    public void savePlayMode(String mode) {
        prefs.edit().putString(Constants.PREF_PLAY_MODE, mode).apply();
    }

    public String getPlayMode() {
        // Falls back to "SEQUENTIAL" when no mode is saved.
        return prefs.getString(Constants.PREF_PLAY_MODE, "SEQUENTIAL");
    }

    // 最后播放的歌曲ID
    public void saveLastSongId(String songId) {
        prefs.edit().putString(Constants.PREF_LAST_SONG_ID, songId).apply();
    }

    public String getLastSongId() {
        return prefs.getString(Constants.PREF_LAST_SONG_ID, "");
    }

    // 播放位置
    public void saveLastPosition(int position) {
        prefs.edit().putInt(Constants.PREF_LAST_POSITION, position).apply();
    }

    public int getLastPosition() {
        return prefs.getInt(Constants.PREF_LAST_POSITION, 0);
    }

    // 保存播放列表（JSON格式）
    public void saveLastPlaylist(String playlistJson) {
        prefs.edit().putString(Constants.PREF_LAST_PLAYLIST, playlistJson).apply();
    }

    public String getLastPlaylist() {
        return prefs.getString(Constants.PREF_LAST_PLAYLIST, "");
    }

    // 保存播放索引
    public void saveLastIndex(int index) {
        prefs.edit().putInt(Constants.PREF_LAST_INDEX, index).apply();
    }

    public int getLastIndex() {
        // Returns -1 when no index is saved, unlike the 0 default for position.
        return prefs.getInt(Constants.PREF_LAST_INDEX, -1);
    }

    // 清除播放状态
    public void clearPlaybackState() {
        // Credentials, play mode and bitrate are left in place.
        prefs.edit()
                .remove(Constants.PREF_LAST_SONG_ID)
                .remove(Constants.PREF_LAST_POSITION)
                .remove(Constants.PREF_LAST_PLAYLIST)
                .remove(Constants.PREF_LAST_INDEX)
                .apply();
    }

    // 最大比特率
    public void saveMaxBitrate(int bitrate) {
        prefs.edit().putInt(Constants.PREF_MAX_BITRATE, bitrate).apply();
    }

    public int getMaxBitrate() {
        // Returns 0 when unset.
        return prefs.getInt(Constants.PREF_MAX_BITRATE, 0);
    }
}
