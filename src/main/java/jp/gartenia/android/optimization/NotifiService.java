/*
 * Runs as a started service that, on each start, moves itself to the foreground with an ongoing
 * notification on channel my_channel_id_03 with id 6521. The notification text is picked at random
 * from four strings. Tapping the notification opens Optimization with a click_action extra, which
 * Optimization reads to open that package's store page and stop this service. After posting, the
 * service records notifi_zumi as true in the shared "app" preferences. It returns
 * START_NOT_STICKY, so the system does not recreate it after killing it.
 */
package jp.gartenia.android.optimization;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.Random;

public class NotifiService extends Service {
    /**
     * Static, and reassigned on every start, so it holds whatever handle the last start opened.
     */
    private static SharedPreferences prefs;
    String channelId = "my_channel_id_03";
    Intent clickIntent = null;
    /**
     * Kept across starts: the first start creates it, and later starts reset its fields on the
     * same builder.
     */
    NotificationCompat.Builder notificationBuilder = null;
    NotificationManager notificationManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it only runs through startService.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.clickIntent = new Intent(getApplicationContext(), Optimization.class);
        // Optimization.onCreate reads this extra and, when it is present, opens the store page and
        // skips the memory pass.
        this.clickIntent.putExtra("click_action", "jp.gartenia.android.autooptimization.trial");
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, this.clickIntent, PendingIntent.FLAG_MUTABLE);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            // Lights and vibration are configured below but then switched off.
            NotificationChannel notificationChannel = new NotificationChannel(this.channelId, "message", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("message");
            notificationChannel.enableLights(false);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(false);
            notificationChannel.setShowBadge(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), this.channelId);
        }
        this.notificationBuilder.setSmallIcon(R.drawable.store_v);
        this.notificationBuilder.setContentTitle(getString(R.string.notifi1));
        // nextInt(4) yields 0 to 3, and 3 falls to the last branch, so each of notifi2 to notifi5
        // has a one-in-four chance.
        int nextInt = new Random().nextInt(4);
        if (nextInt == 0) {
            this.notificationBuilder.setContentText(getString(R.string.notifi2));
        } else if (nextInt == 1) {
            this.notificationBuilder.setContentText(getString(R.string.notifi3));
        } else if (nextInt == 2) {
            this.notificationBuilder.setContentText(getString(R.string.notifi4));
        } else {
            this.notificationBuilder.setContentText(getString(R.string.notifi5));
        }
        // Ongoing keeps the notification from being swiped away, and auto-cancel false keeps it
        // after a tap; setWhen(0) gives it a fixed timestamp.
        this.notificationBuilder.setOngoing(true);
        this.notificationBuilder.setWhen(0L);
        this.notificationBuilder.setContentIntent(pendingIntent);
        this.notificationBuilder.setAutoCancel(false);
        this.notificationBuilder.setGroup("notification");
        // Id 6521 is also the id MyFirebaseMessagingService posts with, so a message notification
        // and this one replace each other.
        startForeground(6521, this.notificationBuilder.build());
        // The same mode Optimization opens "app" with.
        prefs = getSharedPreferences("app", MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("notifi_zumi", true);
        edit.apply();
        // Because of START_NOT_STICKY, the notification only comes back when Optimization starts
        // the service again.
        return START_NOT_STICKY;
    }
}
