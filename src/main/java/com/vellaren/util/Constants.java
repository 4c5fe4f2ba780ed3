/*
 * Holds the app's shared constants: SharedPreferences keys read and written by PreferenceHelper,
 * the playback notification's channel and id, broadcast action names, a minimum touch size in dp,
 * and fixed Subsonic request values.
 */
package com.vellaren.util;

/**
 * 全局常量定义
 */
public class Constants {

    // 偏好设置键
    public static final String PREF_SERVER_URL = "pref_server_url";
    /**
     * Renaming any key leaves values already saved under the old name unreadable through
     * PreferenceHelper.
     */
    public static final String PREF_USERNAME = "pref_username";
    public static final String PREF_PASSWORD = "pref_password";
    public static final String PREF_SAVE_PASSWORD = "pref_save_password";
    public static final String PREF_IS_LOGGED_IN = "pref_is_logged_in";
    public static final String PREF_PLAY_MODE = "pref_play_mode";
    public static final String PREF_LAST_SONG_ID = "pref_last_song_id";
    public static final String PREF_LAST_POSITION = "pref_last_position";
    /**
     * Holds a JSON string, as written by PreferenceHelper.saveLastPlaylist.
     */
    public static final String PREF_LAST_PLAYLIST = "pref_last_playlist";
    public static final String PREF_LAST_INDEX = "pref_last_index";
    /**
     * PreferenceHelper reads this with a default of 0 when unset.
     */
    public static final String PREF_MAX_BITRATE = "pref_max_bitrate";

    // 通知
    public static final String CHANNEL_ID = "vellaren_playback";
    public static final int NOTIFICATION_ID = 1001;

    // 广播Action
    public static final String ACTION_PLAY = "com.vellaren.action.PLAY";
    /**
     * Intent actions match by exact string, so the full package-qualified text is the contract.
     */
    public static final String ACTION_PAUSE = "com.vellaren.action.PAUSE";
    public static final String ACTION_TOGGLE_PLAY_PAUSE = "com.vellaren.action.TOGGLE_PLAY_PAUSE";
    public static final String ACTION_NEXT = "com.vellaren.action.NEXT";
    public static final String ACTION_PREV = "com.vellaren.action.PREV";
    public static final String ACTION_STOP = "com.vellaren.action.STOP";

    // 触摸目标最小尺寸（dp）
    public static final int MIN_TOUCH_TARGET_DP = 48;

    // Subsonic API 常量
    public static final String SUBSONIC_API_VERSION = "1.16.1";
    public static final String SUBSONIC_CLIENT_ID = "VellaRen";
    public static final String RESPONSE_FORMAT = "json";
}
