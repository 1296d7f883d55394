/*
 * Saves a registered cache map in the background. Each start request is queued, and the service
 * enters the foreground as soon as the request arrives. onHandleIntent then finds the map by file
 * name, writes it with AudioCacheMap.writeFile and announces the result by local broadcast. The
 * saver never reads the file, so the map must already be registered under the same name, as
 * AudioCacheLoader does.
 */
package com.pelvitix.mclan.elyna.app;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.findCacheMap) to that private app
 * file and broadcasts ...AudioCacheSaver.broadcast.SAVED; or ERROR (no name, no registered map,
 * write failed), CANCELLED (the service was stopped first). Each carries FILENAME.
 * Started with startForegroundService, so it goes to the foreground as each request arrives and
 * leaves it when the request is done.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.pelvitix.mclan.elyna.app.extra.FILENAME";
    private static final String BROADCAST = "com.pelvitix.mclan.elyna.app.AudioCacheSaver.broadcast.";
    /** The channel AudioCacheService also uses for its download notification. */
    static final String CHANNEL_ID = "audio_cache";

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts service in the foreground with a small silent notification on the "audio_cache"
     * channel (created here when missing). Shared with AudioCacheUpdater.
     */
    @SuppressWarnings("deprecation")
    static void startForegroundNotice(final Service service, final int notificationId, final int titleResId) {
        // Notification channels exist only from Android O on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager manager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
            // The channel is created only when missing, so later calls leave the existing channel
            // and its settings as they are.
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                final NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }
        }
        // Ongoing and without a timestamp. Each call passes the same id, so it updates one
        // notification instead of adding more.
        final Notification notification = new NotificationCompat.Builder(service.getApplicationContext(), CHANNEL_ID)
                .setContentTitle(service.getString(titleResId))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
        service.startForeground(notificationId, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Here rather than in onHandleIntent: a request queued behind another must still go to
        // the foreground soon after startForegroundService.
        startForegroundNotice(this, R.id.audio_cache_saver_notification, R.string.audio_cache_saving);
        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onHandleIntent(final Intent intent) {
        try {
            if (intent == null) {
                return;
            }
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            final AudioCacheMap map = AudioCacheService.findCacheMap(fileName);
            if (map == null) {
                broadcast("ERROR", fileName);
            } else if (stopped) {
                broadcast("CANCELLED", fileName);
            } else {
                try {
                    map.writeFile(this, fileName);
                    broadcast("SAVED", fileName);
                } catch (final IOException e) {
                    broadcast("ERROR", fileName);
                }
            }
        } finally {
            // In finally so every request, including the early return on a null intent, leaves the
            // foreground; true also removes the notification.
            stopForeground(true);
        }
    }

    private void broadcast(final String what, final String fileName) {
        final Intent broadcast = new Intent(BROADCAST + what);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }
}
