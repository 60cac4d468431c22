package jp.gartenia.android.optimization;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import androidx.core.app.NotificationCompat;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    NotificationCompat.Builder builder;

    /**
     * Posts the message on channel my_channel_id_03 as notification 6521, which stays after the
     * service stops; NotifiService uses the same channel and id, so one notification replaces the
     * other.
     */
    private void showNotification(String str, String str2) {
        Intent intent = new Intent(this, Optimization.class);
        // 67108864 is FLAG_ACTIVITY_CLEAR_TOP; 1073741824 below is PendingIntent.FLAG_ONE_SHOT, so
        // the tap intent can fire once.
        intent.addFlags(67108864);
        PendingIntent activity = PendingIntent.getActivity(this, 0, intent, 1073741824);
        Uri defaultUri = RingtoneManager.getDefaultUri(2);
        this.builder = new NotificationCompat.Builder(this, "my_channel_id_03");
        this.builder.setSmallIcon(R.drawable.store_v);
        this.builder.setContentTitle(str);
        this.builder.setContentText(str2);
        this.builder.setAutoCancel(true);
        this.builder.setSound(defaultUri);
        this.builder.setContentIntent(activity);
        NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
        if (Build.VERSION.SDK_INT >= 26) {
            // Channels exist only from API 26 on; importance 3 is IMPORTANCE_DEFAULT.
            notificationManager.createNotificationChannel(new NotificationChannel("my_channel_id_03", "message", 3));
        }
        notificationManager.notify(6521, this.builder.build());
    }

    private void handleToken(String str) {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());
        // Only messages carrying data and a notification part are shown, with title and body read
        // from the notification part.
        if (remoteMessage.getData().size() > 0 && remoteMessage.getNotification() != null) {
            showNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
        }
        remoteMessage.getNotification();
    }

    @Override
    public void onNewToken(String str) {
        handleToken(str);
    }
}
