package jp.gartenia.android.optimization;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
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
    private void showNotification(String title, String body) {
        Intent intent = new Intent(this, Optimization.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        this.builder = new NotificationCompat.Builder(this, "my_channel_id_03");
        this.builder.setSmallIcon(R.drawable.store_v);
        this.builder.setContentTitle(title);
        this.builder.setContentText(body);
        this.builder.setAutoCancel(true);
        this.builder.setSound(defaultUri);
        this.builder.setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            // Channels exist only from API 26 on.
            notificationManager.createNotificationChannel(new NotificationChannel("my_channel_id_03", "message", NotificationManager.IMPORTANCE_DEFAULT));
        }
        notificationManager.notify(6521, this.builder.build());
    }

    private void handleToken(String token) {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());
        // Only messages carrying data and a notification part are shown, with title and body read
        // from the notification part.
        if (remoteMessage.getData().size() > 0 && remoteMessage.getNotification() != null) {
            showNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String token) {
        handleToken(token);
    }
}
