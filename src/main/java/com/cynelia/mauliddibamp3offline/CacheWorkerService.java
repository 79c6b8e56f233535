package com.cynelia.mauliddibamp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the services that work for AudioCacheService one intent at a time: each reports through
 * local broadcasts named after the service, and counts as cancelled once it is destroyed.
 */
abstract class CacheWorkerService extends IntentService {
    static final String EXTRA_PREFIX = "com.cynelia.mauliddibamp3offline.extra.";

    private final String broadcastPrefix;
    private final boolean foreground;
    volatile boolean cancelled;

    CacheWorkerService(String name, boolean foreground) {
        super(name);
        this.broadcastPrefix = "com.cynelia.mauliddibamp3offline." + name + ".broadcast.";
        this.foreground = foreground;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must enter the foreground at once.
        if (foreground) {
            startForeground(R.id.audio_cache_notification,
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.audio_manager_notification_channel))
                            .setSmallIcon(android.R.drawable.stat_notify_sync)
                            .setOngoing(true)
                            .build());
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (foreground) {
            stopForeground(true);
        }
        super.onDestroy();
    }

    Intent newBroadcast(String name) {
        Intent intent = new Intent(broadcastPrefix + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
