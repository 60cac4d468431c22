package jp.gartenia.android.optimization;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.Random;

/**
 * Foreground service showing an ongoing reminder with one of four random texts; a tap opens
 * Optimization with click_action set, which Optimization turns into a store page.
 */
public class NotifiService extends Service {
    private static SharedPreferences prefs;
    String channelId = "my_channel_id_03";
    Intent clickIntent = null;
    NotificationCompat.Builder notificationBuilder = null;
    NotificationManager notificationManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int i, int i2) {
        Intent intent2 = new Intent(getApplicationContext(), Optimization.class);
        this.clickIntent = intent2;
        intent2.putExtra("click_action", "jp.gartenia.android.autooptimization.trial");
        // 33554432 is PendingIntent.FLAG_MUTABLE.
        PendingIntent activity = PendingIntent.getActivity(getApplicationContext(), 0, this.clickIntent, 33554432);
        this.notificationManager = (NotificationManager) getSystemService("notification");
        if (Build.VERSION.SDK_INT >= 26) {
            // Importance 4 is IMPORTANCE_HIGH; lights and vibration are configured below but then
            // switched off.
            NotificationChannel notificationChannel = new NotificationChannel(this.channelId, "message", 4);
            notificationChannel.setDescription("message");
            notificationChannel.enableLights(false);
            notificationChannel.setLightColor(-65536);
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(false);
            notificationChannel.setShowBadge(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // The builder is kept across starts, so each start overwrites its fields on the same
        // builder.
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), this.channelId);
        }
        this.notificationBuilder.setSmallIcon(R.drawable.store_v);
        this.notificationBuilder.setContentTitle(getString(R.string.notifi1));
        // nextInt(4) yields 0 to 3; the final else covers 3.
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
        this.notificationBuilder.setOngoing(true);
        this.notificationBuilder.setWhen(0L);
        this.notificationBuilder.setContentIntent(activity);
        this.notificationBuilder.setAutoCancel(false);
        this.notificationBuilder.setGroup("notification");
        // Uses the same id 6521 as MyFirebaseMessagingService.
        startForeground(6521, this.notificationBuilder.build());
        // Mode 4 is MODE_MULTI_PROCESS, the same mode Optimization opens "app" with.
        prefs = getSharedPreferences("app", 4);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("notifi_zumi", true);
        edit.apply();
        // 2 is START_NOT_STICKY: the system does not recreate the service after killing it.
        return 2;
    }
}
