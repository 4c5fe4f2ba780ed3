/*
 * Passes hardware media button presses on to the playback service.
 */
package com.vellaren.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vellaren.service.MusicService;

/**
 * Hands each MEDIA_BUTTON broadcast, with its key event, to MusicService, whose onStartCommand
 * acts on it.
 */
public class MediaButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Copying the intent keeps its action and key event extra, and setClass only changes the
        // target. startService creates the service if it is not running.
        context.startService(new Intent(intent).setClass(context, MusicService.class));
    }
}
